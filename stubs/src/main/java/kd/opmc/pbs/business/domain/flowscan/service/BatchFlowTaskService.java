// Small working replacement of a sibling module.
package kd.opmc.pbs.business.domain.flowscan.service;

public class BatchFlowTaskService {
}
