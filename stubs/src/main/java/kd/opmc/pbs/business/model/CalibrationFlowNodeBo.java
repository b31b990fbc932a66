// Small working replacement of a sibling module.
package kd.opmc.pbs.business.model;

public class CalibrationFlowNodeBo {
}
