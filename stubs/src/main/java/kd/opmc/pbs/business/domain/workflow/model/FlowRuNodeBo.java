// Small working replacement of a sibling module: a running flow node with its node definition and its roles.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuNodeBo {

    private final DynamicObject flowDefNode;
    private final List<FlowRuRoleBo> flowRuRoleBoList;

    public FlowRuNodeBo(DynamicObject flowDefNode, List<FlowRuRoleBo> flowRuRoleBoList) {
        this.flowDefNode = flowDefNode;
        this.flowRuRoleBoList = flowRuRoleBoList;
    }

    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public List<FlowRuRoleBo> getFlowRuRoleBoList() {
        return flowRuRoleBoList;
    }
}
