/*
 * Preset required setting of a field in the dynamic permission (fieldrequired): open and locked,
 * open and closable, or following its area. All three count as required.
 *
 * Values: the code leaves the codes open; "1" to "3" are chosen, as in FieldDisplayEnum.
 */
package kd.opmc.epa.common.enums.per;

public enum FieldRequiredEnum {
    OPEN_AND_DISABLED("1"),
    OPEN_CAN_CLOSE("2"),
    AREA_ABOUT("3"),
    ;

    private final String value;

    FieldRequiredEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
