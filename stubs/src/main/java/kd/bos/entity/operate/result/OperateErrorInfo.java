// Plain stand-in of the host platform: one error an operation reports.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private ErrorLevel level;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return message;
    }
}
