// Small working replacement of a sibling module (workflow engine, plain stand-in): before a
// process starts, every "pbs_flowrutask" row of the process must name a handler. The ids asked
// for are process instances ("pbs_flowruproc" ids) or the evaluation objects they belong to; the
// messages are keyed by evaluation object. Handling and submitting a task record its new status
// on its row ("taskstatus", "modifytime", "modifier"); the flow itself does not move on.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

public class FlowRuProcDomainService {

    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> ids) {
        FlowCommonResultBo result = new FlowCommonResultBo();
        QFilter procFilter = new QFilter("id", "in", ids).or(new QFilter("actevalobj", "in", ids));
        HRBaseServiceHelper tasks = new HRBaseServiceHelper("pbs_flowrutask");
        for (DynamicObject proc : new HRBaseServiceHelper("pbs_flowruproc").query("", new QFilter[]{procFilter})) {
            for (DynamicObject task : tasks.query("", new QFilter[]{new QFilter("flowruproc", "=", proc.getLong("id"))})) {
                if (task.getLong("handler.id") == 0L) {
                    Map<Long, String> msg = Collections.singletonMap(task.getLong("flowrunode.id"),
                            "no handler for node " + task.getString("flowrunode.name"));
                    result.getMsgMap().computeIfAbsent(proc.getLong("actevalobj"), k -> new ArrayList<>()).add(msg);
                }
            }
        }
        result.setCode(result.getMsgMap().isEmpty() ? "0" : "-1");
        return result;
    }

    private static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("pbs_flowrutask");
    private static final HRBaseServiceHelper PROC = new HRBaseServiceHelper("pbs_flowruproc");

    public DynamicObject getEvalTask(long taskId) {
        return TASK.loadSingle(taskId);
    }

    public DynamicObject[] getEvalTasks(List<Long> taskIds) {
        return TASK.loadDynamicObjectArray(taskIds.toArray());
    }

    /** The process of the task, or null. */
    public DynamicObject getTaskProcDynamicObj(Long taskId) {
        DynamicObject task = TASK.loadSingle(taskId);
        return task == null ? null : PROC.loadSingle(task.getLong("flowruproc.id"));
    }

    /** The index of the run node, or null. */
    public Integer getIndexByRUNodeId(Long ruNodeId) {
        DynamicObject node = new HRBaseServiceHelper("pbs_flowrunode").loadSingle(ruNodeId);
        return node == null ? null : node.getInt("index");
    }

    /** The process is finished ("procstatus"). */
    public void endProcess(long procId) {
        DynamicObject proc = PROC.loadSingle(procId);
        if (proc != null) {
            proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
            PROC.saveOne(proc);
        }
    }

    /** A pending task is being handled (PROCESSING); false when the task is missing. */
    public boolean processTask(Long taskId) {
        return processTaskAndGetTask(taskId) != null;
    }

    public DynamicObject processTaskAndGetTask(Long taskId) {
        DynamicObject task = TASK.loadSingle(taskId);
        if (task == null) {
            return null;
        }
        if (FlowRuTaskStatusEnum.PENDING.getCode().equals(task.getString("taskstatus"))) {
            mark(task, FlowRuTaskStatusEnum.PROCESSING);
        }
        return task;
    }

    /** The tasks are no longer marked as rolled back ("isrollbacked"). */
    public boolean resetRollBackedMark(List<Long> taskIds) {
        for (DynamicObject task : TASK.loadDynamicObjectArray(taskIds.toArray())) {
            task.set("isrollbacked", Boolean.FALSE);
            TASK.saveOne(task);
        }
        return true;
    }

    /** Each task found is processed (PROCESSED): true per task found, false per task missing. */
    public Map<Long, Boolean> submitTask(List<Long> taskIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (Long taskId : taskIds) {
            DynamicObject task = TASK.loadSingle(taskId);
            if (task != null) {
                mark(task, FlowRuTaskStatusEnum.PROCESSED);
            }
            result.put(taskId, task != null);
        }
        return result;
    }

    private static void mark(DynamicObject task, FlowRuTaskStatusEnum status) {
        task.set("taskstatus", status.getCode());
        task.set("modifytime", new Date());
        task.set("modifier", RequestContext.get().getCurrUserId());
        TASK.saveOne(task);
    }
}
