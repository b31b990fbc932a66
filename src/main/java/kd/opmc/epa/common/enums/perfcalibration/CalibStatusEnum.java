/*
 * Calibration status of an evaluation object (calibstatus): to be calibrated, calibrating,
 * calibrated. "20" for calibrating is the literal CalibActObjDomainService writes where the other
 * paths use ALIBRATING, and "30" for calibrated is the code the calibration finish writes through
 * AssessNodeStatusEnum.CALIBRATED; to be calibrated takes the to-do code "10".
 */
package kd.opmc.epa.common.enums.perfcalibration;

public enum CalibStatusEnum {
    TOBE_CALIBRAT("10"),
    ALIBRATING("20"),
    ALIBRATED("30"),
    ;

    private final String code;

    CalibStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
