// Small working replacement of a sibling module (workflow engine, plain stand-in): handlers and
// progress from the "pbs_flowru*" rows. A role's handlers are its "entryentity" rows (handlerid);
// assigning handlers after the start records a pending task per new handler, a reminder records a
// "pbs_flowreminder" row.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;

public class FlowHandlerDomainService {

    /**
     * Handlers of each role found: the handlerid of its "pbs_flowrurole" entry rows.
     */
    public Map<Long, List<DynamicObject>> queryHandlerByRuleIds(List<Long> roleIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").loadDynamicObjectArray(roleIds.toArray())) {
            List<DynamicObject> handlers = new ArrayList<>();
            DynamicObjectCollection entries = role.getDynamicObjectCollection("entryentity");
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    handlers.add(entry.getDynamicObject("handlerid"));
                }
            }
            result.put(role.getLong("id"), handlers);
        }
        return result;
    }

    /**
     * Progress of each process found, keyed by its evaluation object: the name of its current node.
     */
    public Map<Long, String> getActEvaObjProcessInfo(List<Long> procIds) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject proc : new HRBaseServiceHelper("pbs_flowruproc").loadDynamicObjectArray(procIds.toArray())) {
            String nodeName = proc.getString("currentnode.name");
            result.put(proc.getLong("actevalobj"), nodeName == null ? "" : nodeName);
        }
        return result;
    }

    /**
     * Whether each user is enabled: as OPMCEmployeeServiceImpl, a user counts as enabled unless its
     * "bos_user" row has "enable" false.
     */
    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        for (Long userId : userIds) {
            DynamicObject user = users.loadSingle(userId);
            result.put(userId, user == null || !Boolean.FALSE.equals(user.get("enable")));
        }
        return result;
    }

    private static final HRBaseServiceHelper ROLE = new HRBaseServiceHelper("pbs_flowrurole");
    private static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("pbs_flowrutask");

    /** The roles' handlers become the given users (before the process starts); one result per role. */
    public List<AssignHandlerVO> assignHandlerBeforeStartProcess(List<Long> roleIds, List<Long> userIds) {
        List<AssignHandlerVO> result = new ArrayList<>();
        for (DynamicObject role : ROLE.loadDynamicObjectArray(roleIds.toArray())) {
            setRoleHandlers(role, userIds);
            AssignHandlerVO vo = new AssignHandlerVO();
            vo.setId(role.getLong("id"));
            result.add(vo);
        }
        return result;
    }

    /**
     * The roles' handlers become the given users (after the process started): a user without a
     * task of the role gets a pending one, the tasks of users no longer named expire. One result
     * per new task.
     */
    public List<AssignHandlerVO> assignHandlerAfterStartProcess(List<Long> roleIds, List<Long> userIds) {
        List<AssignHandlerVO> result = new ArrayList<>();
        for (DynamicObject role : ROLE.loadDynamicObjectArray(roleIds.toArray())) {
            setRoleHandlers(role, userIds);
            List<Long> withTask = new ArrayList<>();
            for (DynamicObject task : TASK.query("", new QFilter[]{new QFilter("flowrurole", "=", role.getLong("id"))
                    .and("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())})) {
                if (userIds.contains(task.getLong("handler.id"))) {
                    withTask.add(task.getLong("handler.id"));
                } else {
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    TASK.saveOne(task);
                }
            }
            DynamicObject node = new HRBaseServiceHelper("pbs_flowrunode").loadSingle(role.getLong("flowrunode.id"));
            for (Long userId : userIds) {
                if (withTask.contains(userId)) {
                    continue;
                }
                DynamicObject task = TASK.generateEmptyDynamicObject();
                task.set("flowruproc", node == null ? null : node.getLong("flowruproc.id"));
                task.set("flowrunode", role.getLong("flowrunode.id"));
                task.set("flowrurole", role.getLong("id"));
                task.set("handler", user(userId));
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                TASK.saveOne(task);
                AssignHandlerVO vo = new AssignHandlerVO();
                vo.setId(task.getLong("id"));
                vo.setTaskId(task.getLong("id"));
                result.add(vo);
            }
        }
        return result;
    }

    /**
     * Reminds the handlers of the tasks: a pending or processing task whose handler's user is
     * enabled gets a "pbs_flowreminder" row (task, handler, remindtime).
     */
    public Map<Long, ReminderVO> reminderProcess(List<Long> taskIds) {
        Map<Long, ReminderVO> result = new HashMap<>(16);
        HRBaseServiceHelper reminders = new HRBaseServiceHelper("pbs_flowreminder");
        for (Long taskId : taskIds) {
            DynamicObject task = TASK.loadSingle(taskId);
            String status = task == null ? null : task.getString("taskstatus");
            if (!FlowRuTaskStatusEnum.PENDING.getCode().equals(status) && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                result.put(taskId, new ReminderVO(false, 1));
                continue;
            }
            long handlerId = task.getLong("handler.id");
            if (!batchQueryUserIsEnable(Collections.singletonList(handlerId)).get(handlerId)) {
                result.put(taskId, new ReminderVO(false, 2));
                continue;
            }
            DynamicObject reminder = reminders.generateEmptyDynamicObject();
            reminder.set("task", taskId);
            reminder.set("handler", handlerId);
            reminder.set("remindtime", new Date());
            reminders.saveOne(reminder);
            result.put(taskId, new ReminderVO(true, 0));
        }
        return result;
    }

    /** Reminds the open tasks of the evaluation objects' processes; true when one was reminded. */
    public Map<Long, Boolean> reminderProcessByActevalObj(List<Long> evalObjIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (Long evalObjId : evalObjIds) {
            List<Long> procIds = new ArrayList<>();
            for (DynamicObject proc : new HRBaseServiceHelper("pbs_flowruproc").query("id",
                    new QFilter[]{new QFilter("actevalobj", "=", evalObjId)})) {
                procIds.add(proc.getLong("id"));
            }
            List<Long> taskIds = new ArrayList<>();
            for (DynamicObject task : TASK.query("id", new QFilter[]{new QFilter("flowruproc", "in", procIds)})) {
                taskIds.add(task.getLong("id"));
            }
            result.put(evalObjId, reminderProcess(taskIds).values().stream().anyMatch(ReminderVO::isSuccess));
        }
        return result;
    }

    /** Waiting tasks become pending: true per task that was waiting. */
    public Map<Long, Boolean> startProcessAfterWaiting(List<Long> taskIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (Long taskId : taskIds) {
            DynamicObject task = TASK.loadSingle(taskId);
            boolean waiting = task != null && FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"));
            if (waiting) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                TASK.saveOne(task);
            }
            result.put(taskId, waiting);
        }
        return result;
    }

    private static void setRoleHandlers(DynamicObject role, List<Long> userIds) {
        DynamicObjectCollection entries = role.getDynamicObjectCollection("entryentity");
        entries.clear();
        for (Long userId : userIds) {
            entries.addNew().set("handlerid", user(userId));
        }
        ROLE.saveOne(role);
    }

    private static DynamicObject user(Long userId) {
        DynamicObject user = new DynamicObject("bos_user");
        user.set("id", userId);
        return user;
    }
}
