/*
 * Calibration way of a calibration group (calibway). Calibrating by score replaces the final
 * score with the calibrated one; otherwise only the level is taken over.
 *
 * Values: the code leaves the code open; "10" is chosen.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibWayEnum {
    BY_SCORE("10"),
    ;

    private final String value;

    CalibWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
