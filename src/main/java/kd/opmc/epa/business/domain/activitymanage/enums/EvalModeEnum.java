/*
 * Evaluation mode of one indicator row (the evalmode field of the area indicators and their
 * records): marked by the evaluators, or entered from the back end. The codes are the ones the
 * indicator evalmode combo lists in EvaluteDrawEntryEntityUtils: "10" 评分 and "20" 后台录入.
 * This is not the area-configuration evalmode of kd.opmc.epa.common.enums.assessrule.EvalModeEnum.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

public enum EvalModeEnum {

    /**
     * 评分
     */
    MARK("10"),
    /**
     * 后台录入（系统取数）
     */
    SYS_INPUT("20");

    private final String code;

    EvalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
