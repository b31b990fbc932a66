/*
 * Result of a service call: whether it succeeded, a status code, a message and a data map. fail
 * builds a failed result with a message or with data, success a successful one with data.
 *
 * Values: the code gives failures the code 200 (AssessEvaluatedDomainService), so the code does
 * not tell success from failure; the success flag does. The code leaves the code of a success
 * open; 200 is chosen as well. The getters let the caller read the result back.
 */
package kd.opmc.epa.common.vo;

import java.util.Map;

public class ResponseResult {

    private static final int SUCCESS_CODE = 200;

    private final boolean success;

    private final int code;

    private final String message;

    private final Map<String, Object> data;

    private ResponseResult(boolean success, int code, String message, Map<String, Object> data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static ResponseResult fail(int code, String message) {
        return new ResponseResult(false, code, message, null);
    }

    public static ResponseResult fail(int code, Map<String, Object> data) {
        return new ResponseResult(false, code, null, data);
    }

    public static ResponseResult success(Map<String, Object> data) {
        return new ResponseResult(true, SUCCESS_CODE, null, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
