// Plain stand-in of the host platform: how a background task was launched from a form (a plain bean).
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String caption;
    private JobInfo jobInfo = new JobInfo();
    private CloseCallBack closeCallBack;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
