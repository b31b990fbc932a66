// Small working replacement of a sibling module: a workflow with its node definitions.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class WorkflowBo {

    private final List<FlowDefNodeBo> flowdefNodeBoList;

    public WorkflowBo(List<FlowDefNodeBo> flowdefNodeBoList) {
        this.flowdefNodeBoList = flowdefNodeBoList;
    }

    public List<FlowDefNodeBo> getFlowdefNodeBoList() {
        return flowdefNodeBoList;
    }
}
