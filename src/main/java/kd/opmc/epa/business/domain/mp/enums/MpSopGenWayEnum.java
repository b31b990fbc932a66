/*
 * How the summary score of an evaluation object was produced (its mpsopgenway field): calculated
 * by the summary rule, set by result modification, or imported. The code fixes no values; "1", "2"
 * and "3" are chosen, in the one-digit style of the other summary codes.
 */
package kd.opmc.epa.business.domain.mp.enums;

public enum MpSopGenWayEnum {

    /**
     * 规则计算生成
     */
    RULE_CALC("1"),
    /**
     * 结果修正生成
     */
    RESULT_MODIFY("2"),
    /**
     * 结果导入生成
     */
    RESULT_IMPORT("3");

    private final String code;

    MpSopGenWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
