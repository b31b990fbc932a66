// Small working replacement of a sibling module: the arguments of the average-weight extension point, the evaluation object or the indicator group to weight.
package kd.sdk.opmc.epa.business.extpoint.args;

public class AvgWeightCommonEventArgs {

    private Long actEvalObjId;

    private Long indicatorGroupId;

    public Long getActEvalObjId() {
        return actEvalObjId;
    }

    public void setActEvalObjId(Long actEvalObjId) {
        this.actEvalObjId = actEvalObjId;
    }

    public Long getIndicatorGroupId() {
        return indicatorGroupId;
    }

    public void setIndicatorGroupId(Long indicatorGroupId) {
        this.indicatorGroupId = indicatorGroupId;
    }
}
