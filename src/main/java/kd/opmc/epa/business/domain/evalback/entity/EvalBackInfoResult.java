/*
 * Outcome for one evaluation object of a rollback or reset: its id and the message shown for it
 * (the failure reason, or the success text).
 */
package kd.opmc.epa.business.domain.evalback.entity;

public class EvalBackInfoResult {

    private Long evalObjId;

    private String message;

    public EvalBackInfoResult(Long evalObjId, String message) {
        this.evalObjId = evalObjId;
        this.message = message;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public String getMessage() {
        return message;
    }
}
