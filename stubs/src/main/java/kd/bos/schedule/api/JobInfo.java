// Plain stand-in of the host platform: the job behind a background task (a plain bean).
package kd.bos.schedule.api;

public class JobInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
