// Small working replacement of a sibling module.
package kd.sdk.opmc.pbs.business.workflow.model;

public class FlowValidateResultBo {
}
