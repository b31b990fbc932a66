// Small working replacement of a sibling module: import/export tasks kept as rows of hies_imexpttask in the store.
package kd.hr.hies.api;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRImExptTaskServiceHelper {

    /** The task rows this stand-in keeps. */
    public static final String TASK_ENTITY = "hies_imexpttask";

    /** Creates a running task of the type with the given fields and returns its id. */
    public static long createTask(String taskType, Map<String, Object> taskInfo) {
        DynamicObject task = new DynamicObject(TASK_ENTITY);
        taskInfo.forEach(task::set);
        task.set("tasktype", taskType);
        task.set("taskstatus", "running");
        task.set("progress", 0);
        task.set("createtime", new Date());
        new HRBaseServiceHelper(TASK_ENTITY).save(task);
        return task.getLong("id");
    }

    public static void feedbackProgress(String taskId, int progress, String taskType) {
        DynamicObject task = load(taskId);
        if (task != null) {
            task.set("progress", progress);
            new HRBaseServiceHelper(TASK_ENTITY).save(task);
        }
    }

    /** Whether the task was stopped (its status is "stopped"). */
    public static boolean isTaskStoped(String taskId, String taskType) {
        DynamicObject task = load(taskId);
        return task != null && "stopped".equals(task.getString("taskstatus"));
    }

    /** Records the task's result: the params given, its end and its status, finished or stopped. */
    public static void dealTaskResult(Long taskPkId, Map<String, Object> params, boolean isStop) {
        DynamicObject task = load(taskPkId);
        if (task == null) {
            return;
        }
        params.forEach((key, value) -> task.set(key.toLowerCase(java.util.Locale.ROOT), value));
        task.set("taskstatus", isStop ? "stopped" : "finished");
        new HRBaseServiceHelper(TASK_ENTITY).save(task);
    }

    /** Records the error files of the task and its system error log. */
    public static void updateFileUrl(Long taskPkId, String errorFileForAllData, String errorFileForErrorData,
            String systemErrLog) {
        DynamicObject task = load(taskPkId);
        if (task == null) {
            return;
        }
        task.set("errorfileforalldata", errorFileForAllData);
        task.set("errorfileforerrordata", errorFileForErrorData);
        task.set("systemerrlog", systemErrLog);
        new HRBaseServiceHelper(TASK_ENTITY).save(task);
    }

    private static DynamicObject load(Object taskId) {
        return taskId == null ? null : new HRBaseServiceHelper(TASK_ENTITY).queryOne(taskId);
    }
}
