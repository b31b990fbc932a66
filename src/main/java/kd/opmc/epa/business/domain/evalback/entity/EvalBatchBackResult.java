/*
 * Result of a batch rollback or reset: the total, success and failure counts and one
 * EvalBackInfoResult per reported object in a failure list and a success list. Both lists start
 * empty, so callers can add to them directly. The counts are kept separately from the lists; the
 * callers set or add them as they go.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.util.ArrayList;
import java.util.List;

public class EvalBatchBackResult {

    private int totalCount;

    private int successCount;

    private int failureCount;

    private List<EvalBackInfoResult> failureBackInfoList = new ArrayList<>(10);

    private List<EvalBackInfoResult> successBackInfoList = new ArrayList<>(10);

    public static EvalBatchBackResult createResultWithTotalCount(int totalCount) {
        EvalBatchBackResult result = new EvalBatchBackResult();
        result.setTotalCount(totalCount);
        return result;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public void addSuccessCount(int count) {
        this.successCount += count;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public void addFailureCount(int count) {
        this.failureCount += count;
    }

    public List<EvalBackInfoResult> getFailureBackInfoList() {
        return failureBackInfoList;
    }

    public void setFailureBackInfoList(List<EvalBackInfoResult> failureBackInfoList) {
        this.failureBackInfoList = failureBackInfoList;
    }

    /**
     * Adds one failure entry; the failure count is not changed.
     */
    public void addFailureBackInfoList(Long evalObjId, String message) {
        failureBackInfoList.add(new EvalBackInfoResult(evalObjId, message));
    }

    /**
     * The success list (the getter keeps the spelling its callers use).
     */
    public List<EvalBackInfoResult> getSucessBackInfoList() {
        return successBackInfoList;
    }

    public void setSuccessBackInfoList(List<EvalBackInfoResult> successBackInfoList) {
        this.successBackInfoList = successBackInfoList;
    }
}
