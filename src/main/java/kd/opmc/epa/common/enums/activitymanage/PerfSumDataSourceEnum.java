/*
 * Data source of a performance-summary calculation item (mpcalcitem.datasource): taken from an
 * evaluation object or from a result detail.
 *
 * Values: the code leaves the codes open; "10" and "20" are chosen.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum PerfSumDataSourceEnum {
    EVAL_OBJ("10"),
    RESULT_DETAIL("20"),
    ;

    private final String code;

    PerfSumDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
