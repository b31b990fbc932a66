// Small working replacement of a sibling module (workflow engine, plain stand-in): deleting running
// process instances deletes their "pbs_flowruproc" rows and the "pbs_flowrutask" rows under them;
// rolling back moves those rows back to the node or task asked for.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

public class FlowRuSecondDomainService {

    public boolean deleteRunProc(List<Long> procIds) {
        new HRBaseServiceHelper("pbs_flowrutask").deleteByFilter(new QFilter[]{new QFilter("flowruproc", "in", procIds)});
        new HRBaseServiceHelper("pbs_flowruproc").deleteByFilter(new QFilter[]{new QFilter("id", "in", procIds)});
        return true;
    }

    /**
     * Rolls processes back to a node: the "pbs_flowruproc" row of each request's process gets the
     * node as currentnode, with the rollback type and reason. A request whose process is missing or
     * belongs to another evaluation object is refused under that object.
     */
    public FlowValidateResultBo rollbackToSpecifiedNode(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            rollbackProc(param, result);
        }
        return result;
    }

    /**
     * Rolls processes back to a task: as rollbackToSpecifiedNode, and the "pbs_flowrutask" row of the
     * request's task becomes pending again. A request whose task is missing is refused.
     */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");
        for (RollbackParamBo param : params) {
            DynamicObject task = param.getRuTaskId() == null ? null : taskHelper.loadSingle(param.getRuTaskId());
            if (task == null) {
                result.getValidateMap().put(param.getActevalobjId(), "task not found");
                continue;
            }
            if (rollbackProc(param, result)) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                task.set("rollbackreason", param.getReason());
                taskHelper.saveOne(task);
            }
        }
        return result;
    }

    private boolean rollbackProc(RollbackParamBo param, FlowValidateResultBo result) {
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        DynamicObject proc = param.getRuProcId() == null ? null : procHelper.loadSingle(param.getRuProcId());
        if (proc == null || proc.getLong("actevalobj") != param.getActevalobjId()) {
            result.getValidateMap().put(param.getActevalobjId(), "process instance not found");
            return false;
        }
        proc.set("currentnode", param.getRuNodeId());
        proc.set("rollbacktype", param.getRollbackType());
        proc.set("rollbackreason", param.getReason());
        procHelper.saveOne(proc);
        return true;
    }
}
