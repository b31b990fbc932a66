/*
 * How the evaluation of an evaluation object ended (its evalfinishtype field). "30" is manual
 * entry, as ResetEvalUtil and AssessActivityAggregationInterfaceService compare it literally.
 * "10" is the normal completion: it is the only type the interface rollback accepts, and
 * completeEvaluate writes FINISHED_UPDATE_EVAL, whose results EvalResultCalcDomainService keeps
 * recalculating. The code leaves the other two open; "20" and "40" are chosen for them.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

public enum EvalfinishtypeEnum {

    /**
     * 评估完成（结果仍随评估记录更新）
     */
    FINISHED_UPDATE_EVAL("10"),
    /**
     * 结束评估
     */
    FINISH_EVAL("20"),
    /**
     * 手工录入
     */
    HANDWORK_INPUT("30"),
    /**
     * 不参与评估
     */
    NOPART_EVAL("40");

    private final String type;

    EvalfinishtypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
