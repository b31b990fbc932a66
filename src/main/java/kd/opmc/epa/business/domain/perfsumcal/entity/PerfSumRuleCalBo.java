/*
 * Request to summarise one evaluation object from caller-chosen calculation items: the object, its
 * activity, the items and the summary mode (average or custom proportion).
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.util.List;

import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

public class PerfSumRuleCalBo {

    private Long evalObjId;

    /**
     * 考核活动id（名称沿用调用方的拼写）
     */
    private Long acticityId;

    private List<MpCalcItemInfo> mpCalcItemList;

    private MpModeEnum mpModeEnum;

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public Long getActicityId() {
        return acticityId;
    }

    public void setActicityId(Long acticityId) {
        this.acticityId = acticityId;
    }

    public List<MpCalcItemInfo> getMpCalcItemList() {
        return mpCalcItemList;
    }

    public void setMpCalcItemList(List<MpCalcItemInfo> mpCalcItemList) {
        this.mpCalcItemList = mpCalcItemList;
    }

    public MpModeEnum getMpModeEnum() {
        return mpModeEnum;
    }

    public void setMpModeEnum(MpModeEnum mpModeEnum) {
        this.mpModeEnum = mpModeEnum;
    }
}
