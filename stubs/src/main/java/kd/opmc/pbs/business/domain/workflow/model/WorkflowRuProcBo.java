// Small working replacement of a sibling module: a running process instance, made from its "pbs_flowruproc" row.
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkflowRuProcBo {

    private final DynamicObject proc;

    public WorkflowRuProcBo(DynamicObject proc) {
        this.proc = proc;
    }
}
