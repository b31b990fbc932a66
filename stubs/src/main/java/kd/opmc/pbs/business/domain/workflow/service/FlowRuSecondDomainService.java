// Small working replacement of a sibling module (workflow engine, plain stand-in): deleting running
// process instances deletes their "pbs_flowruproc" rows and the "pbs_flowrutask" rows under them;
// rolling back moves those rows back to the node or task asked for. Rolling tasks back records
// them as returned with the reason; resetting the process of a kind ("workflowtype") of an
// evaluation object sets it back to its start: pending, no current node, its tasks expired.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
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

    /** Each task found is returned with the reason; a missing task is refused under its id. */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");
        for (Long taskId : taskIds) {
            DynamicObject task = taskHelper.loadSingle(taskId);
            if (task == null) {
                result.getValidateMap().put(taskId, "task not found");
                continue;
            }
            task.set("taskstatus", FlowRuTaskStatusEnum.RETURNED.getCode());
            task.set("rollbackreason", reason);
            taskHelper.saveOne(task);
        }
        return result;
    }

    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        batchRollbackTasks(taskIds, reason);
        return new FlowRollbackResultBo();
    }

    /** Resets the processes of the given kind of the evaluation objects of both groups. */
    public FlowValidateResultBo resetProcs(Map<Boolean, List<Long>> evalObjIdMap, String workflowType) {
        List<Long> evalObjIds = new ArrayList<>();
        for (List<Long> ids : evalObjIdMap.values()) {
            if (ids != null) {
                evalObjIds.addAll(ids);
            }
        }
        return resetProcs(evalObjIds, workflowType);
    }

    /**
     * Resets the process of the given kind of each evaluation object; an object without one is
     * refused under its id.
     */
    public FlowValidateResultBo resetProcs(List<Long> evalObjIds, String workflowType) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");
        for (Long evalObjId : evalObjIds) {
            QFilter filter = new QFilter("actevalobj", "=", evalObjId).and("workflowtype", "=", workflowType);
            DynamicObject proc = procHelper.queryOne("", new QFilter[]{filter}, "id desc");
            if (proc == null) {
                result.getValidateMap().put(evalObjId, "process instance not found");
                continue;
            }
            proc.set("procstatus", FlowRuProcStatusEnum.PENDING.getCode());
            proc.set("currentnode", null);
            procHelper.saveOne(proc);
            for (DynamicObject task : taskHelper.query("", new QFilter[]{new QFilter("flowruproc", "=", proc.getLong("id"))})) {
                task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                taskHelper.saveOne(task);
            }
            result.getRuProcIdMap().put(evalObjId, proc.getLong("id"));
        }
        return result;
    }

    /**
     * The run tasks of a batch flow task ("pbs_batchtaskmap") that pass the filter: taskId,
     * actEvaObjId, taskStatus and handler of each.
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId, QFilter filter) {
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject map : new BatchTaskmapEntityService().queryTaskByBatchTaskIds(Collections.singletonList(batchTaskId))) {
            taskIds.add(map.getLong("rutask.id"));
        }
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        if (filter != null) {
            taskFilter.and(filter);
        }
        List<Map<String, Object>> details = new ArrayList<>();
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        for (DynamicObject task : new HRBaseServiceHelper("pbs_flowrutask").query("", new QFilter[]{taskFilter}, "id")) {
            DynamicObject proc = procHelper.loadSingle(task.getLong("flowruproc.id"));
            Map<String, Object> detail = new HashMap<>(8);
            detail.put("taskId", task.getLong("id"));
            detail.put("actEvaObjId", proc == null ? 0L : proc.getLong("actevalobj"));
            detail.put("taskStatus", task.getString("taskstatus"));
            detail.put("handler", task.getLong("handler.id"));
            details.add(detail);
        }
        return details;
    }

    /** One row per indicator entry of the tasks ("id" and "entryentity.indicatorid"). */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIds) {
        return new HRBaseServiceHelper("pbs_flowrutask").queryOriginalArray("id, entryentity.indicatorid",
                new QFilter[]{new QFilter("id", "in", taskIds)});
    }

    /** As queryTaskIndicators, only the entries of the given area ("entryentity.arearegid"). */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIds, Long areaId) {
        QFilter filter = new QFilter("id", "in", taskIds).and("entryentity.arearegid", "=", areaId);
        return new HRBaseServiceHelper("pbs_flowrutask").queryOriginalArray("id, entryentity.indicatorid, entryentity.arearegid",
                new QFilter[]{filter});
    }
}
