/*
 * Preset display setting of a field in the dynamic permission (fielddisplay): open and locked,
 * open and closable, following its area, or open and locked with its area. All four count as
 * shown.
 *
 * Values: the code leaves the codes open; "1" to "4" are chosen in that order, the first three
 * shared with FieldUpdateEnum, FieldRequiredEnum and AreaDisplayEnum.
 */
package kd.opmc.epa.common.enums.per;

public enum FieldDisplayEnum {
    OPEN_AND_DISABLED("1"),
    OPEN_CAN_CLOSE("2"),
    AREA_ABOUT("3"),
    OPEN_AND_DISABLED_AREA("4"),
    ;

    private final String value;

    FieldDisplayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
