/*
 * Data source of a performance result (epa_performanceresult.datasource). Results built from an
 * outside integration carry EXT_INTEGRATION.
 *
 * Values: the code leaves the code open; "20" is chosen.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum DataSourceEnum {
    EXT_INTEGRATION("20"),
    ;

    private final String code;

    DataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
