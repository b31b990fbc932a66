// Small working replacement of a sibling module: a node definition of a workflow.
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowDefNodeBo {

    private final DynamicObject flowdefNodeDyn;

    public FlowDefNodeBo(DynamicObject flowdefNodeDyn) {
        this.flowdefNodeDyn = flowdefNodeDyn;
    }

    public DynamicObject getFlowdefNodeDyn() {
        return flowdefNodeDyn;
    }
}
