/*
 * Why the performance summary of one evaluation object failed: the object id and the message.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

public class PerfSumCalErrorInfo {

    private final Long evalObjId;

    private final String errorMsg;

    public PerfSumCalErrorInfo(Long evalObjId, String errorMsg) {
        this.evalObjId = evalObjId;
        this.errorMsg = errorMsg;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
