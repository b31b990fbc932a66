// Small working replacement of a sibling module: run processes read from the workflow rows of the store.
package kd.opmc.pbs.business.application.service.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowRuProcApplicationService {

    /** The definition node of the task's run node (pbs_flowrutask.flowrunode.flownodedef). */
    public Long queryDefNodeByTaskId(Long taskId) {
        DynamicObject task = new HRBaseServiceHelper("pbs_flowrutask").queryOne(taskId);
        return task == null ? 0L : task.getLong("flowrunode.flownodedef.id");
    }
}
