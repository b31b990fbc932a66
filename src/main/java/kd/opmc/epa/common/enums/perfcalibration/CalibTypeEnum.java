/*
 * Calibration type of an evaluation object (calibtype): calibrated, with a calibration result, or
 * not calibrated. "10" is the literal the end-of-calibration step writes together with the
 * calibration result (CalibEvalObjApplicationService.endCalibration); the code leaves the other
 * open and "20" is chosen.
 */
package kd.opmc.epa.common.enums.perfcalibration;

public enum CalibTypeEnum {
    CALIBRATION("10"),
    NOT_CALIBRATION("20"),
    ;

    private final String code;

    CalibTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
