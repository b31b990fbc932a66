// Small working replacement of a sibling module: a running flow role with its definition role ("pbs_flowdefrole").
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuRoleBo {

    private final DynamicObject flowDefRole;

    public FlowRuRoleBo(DynamicObject flowDefRole) {
        this.flowDefRole = flowDefRole;
    }

    public DynamicObject getFlowDefRole() {
        return flowDefRole;
    }
}
