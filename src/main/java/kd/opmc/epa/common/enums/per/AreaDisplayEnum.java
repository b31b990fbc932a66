/*
 * Preset setting of an area page in the dynamic permission (areadisplay, areaupdate): open and
 * locked, or open and closable by the user. Both count as shown.
 *
 * Values: the code leaves the codes open; "1" and "2" are chosen, the same codes as the field
 * settings (FieldDisplayEnum and its siblings).
 */
package kd.opmc.epa.common.enums.per;

public enum AreaDisplayEnum {
    OPEN_AND_DISABLED("1"),
    OPEN_CAN_CLOSE("2"),
    ;

    private final String value;

    AreaDisplayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
