/*
 * Type of a performance-summary batch task (epa_batchsumcal.tasktype): a manual run, objects added
 * to the summary, or a reset of the summary rule.
 *
 * Values: the code leaves the codes open; "10", "20" and "30" are chosen.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum PerfSumTaskTypeEnum {
    ARTIF_EXC("10"),
    ADD_SUMEVALOBJ("20"),
    RESET_RULE("30"),
    ;

    private final String code;

    PerfSumTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
