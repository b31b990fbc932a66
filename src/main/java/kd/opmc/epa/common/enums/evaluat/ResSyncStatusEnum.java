/*
 * Result sync status of an evaluation object (ressyncstatus). ARCHIVED is "20", the value the
 * activity filing writes and the reset checks treat as archived ("20:已归档").
 */
package kd.opmc.epa.common.enums.evaluat;

public enum ResSyncStatusEnum {
    ARCHIVED("20"),
    ;

    private final String code;

    ResSyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
