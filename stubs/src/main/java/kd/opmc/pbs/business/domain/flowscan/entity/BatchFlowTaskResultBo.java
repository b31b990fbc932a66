// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.flowscan.entity;

public class BatchFlowTaskResultBo {
}
