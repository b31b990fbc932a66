// Small working replacement of a sibling module: the answer to a rollback of tasks; the tasks' rows record the rollback, the project reads nothing from it.
package kd.opmc.pbs.business.domain.workflow.entity;

public class FlowRollbackResultBo {
}
