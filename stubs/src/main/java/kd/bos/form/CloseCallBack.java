// Plain stand-in of the host platform: which plugin hears that a form closed.
package kd.bos.form;

public class CloseCallBack implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
