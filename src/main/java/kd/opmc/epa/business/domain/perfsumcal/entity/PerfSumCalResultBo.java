/*
 * Result of one performance summary run: how many evaluation objects were asked for, the
 * operation codes the run records, and one PerfSumCalErrorInfo per object that failed, in the order
 * the failures happened. The summary service only ever passes "0" and "1" to setOperation and no
 * code reads them back, so what the two codes mean is left open; they are kept as given.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.util.ArrayList;
import java.util.List;

public class PerfSumCalResultBo {

    private int totalCount;

    private String operationType;

    private String operationStatus;

    private final List<PerfSumCalErrorInfo> errorInfoList = new ArrayList<>(10);

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setOperation(String operationType, String operationStatus) {
        this.operationType = operationType;
        this.operationStatus = operationStatus;
    }

    /**
     * Records the failure of one evaluation object.
     */
    public void setErrorInfo(Long evalObjId, String errorMsg) {
        errorInfoList.add(new PerfSumCalErrorInfo(evalObjId, errorMsg));
    }

    public List<PerfSumCalErrorInfo> getErrorInfoList() {
        return errorInfoList;
    }
}
