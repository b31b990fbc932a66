/*
 * Category of a performance-summary calculation item (mpcalcitem.category). Only the
 * comprehensive summary is used.
 *
 * Values: the code leaves the code open; "10" is chosen.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum CategoryEnum {
    COMPREHENSICE_SUM("10"),
    ;

    private final String code;

    CategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
