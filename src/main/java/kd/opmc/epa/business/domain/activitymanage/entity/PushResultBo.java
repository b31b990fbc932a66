/*
 * Outcome of reminding the handlers of a set of evaluation objects: the joined failure reasons,
 * the number of objects and of their pending tasks, and how many tasks were reminded successfully
 * or not. It computes nothing; the pushing service sets every value.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class PushResultBo {

    /**
     * 失败原因
     */
    private String message;

    /**
     * 评估对象数
     */
    private int objCount;

    /**
     * 任务数
     */
    private int taskCount;

    private int successCount;

    private int failCount;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getObjCount() {
        return objCount;
    }

    public void setObjCount(int objCount) {
        this.objCount = objCount;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
