// Plain stand-in of the host platform: the click on a running task in the task bar.
package kd.bos.schedule.form.event;

public class ClickEventArgs {

    private boolean clearTask;

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
