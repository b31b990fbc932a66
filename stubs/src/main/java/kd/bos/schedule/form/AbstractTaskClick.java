// Plain stand-in of the host platform: what happens when a user clicks a running background task.
// The task's state is the "sch_task" row of the store with the task's id.
package kd.bos.schedule.form;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private String taskId;
    private IFormView mainView;
    private IFormView parentView;
    private JobFormInfo jobFormInfo = new JobFormInfo();
    private String progressPageId;

    public abstract void click(ClickEventArgs e);

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public TaskInfo queryTask() {
        DynamicObject row = Store.get("sch_task", taskId);
        return new TaskInfo(taskId, row == null ? null : row.getString("status"));
    }

    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
