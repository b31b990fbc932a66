/*
 * One entry of a reset-and-rollback request: the pass node the object is to go back to (its
 * business type, a pass node id such as the indicator-setting or evaluation node) and the object's
 * rollback request.
 */
package kd.opmc.epa.business.domain.evalback.entity;

public class EvalObjResetAndRollBackReqVO {

    /**
     * 目标环节（考核节点id）
     */
    private Long businessType;

    private EvalBatchBackDto evalBatchBackDto;

    public Long getBusinessType() {
        return businessType;
    }

    public void setBusinessType(Long businessType) {
        this.businessType = businessType;
    }

    public EvalBatchBackDto getEvalBatchBackDto() {
        return evalBatchBackDto;
    }

    public void setEvalBatchBackDto(EvalBatchBackDto evalBatchBackDto) {
        this.evalBatchBackDto = evalBatchBackDto;
    }
}
