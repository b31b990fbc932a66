/*
 * Holds the three document states of a calibration activity with their string codes, which the
 * calibration activity service reads and writes through the datastatus field.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 校准活动的单据状态
 *
 */
public enum CalibActivityDataStatusEnum {

    /**
     * 待启动
     */
    TO_BE_START("10"),
    /**
     * 已启动
     */
    STARTED("20"),
    /**
     * 已完成
     */
    COMPLETED("30");

    private final String value;

    CalibActivityDataStatusEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
