/*
 * Answer of the indicator import services: a success flag, a payload (template URL, check result
 * or task id) and, on failure, an error code ("999" for a template error, "900" when the import
 * task could not be submitted) with its message.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

public class Result {

    private boolean success;

    private Object data;

    private String code;

    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
