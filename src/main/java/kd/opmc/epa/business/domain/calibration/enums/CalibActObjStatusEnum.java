/*
 * Maps each calibration-object status to the string code it is stored as, and back again.
 */
package kd.opmc.epa.business.domain.calibration.enums;

import java.util.Arrays;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 校准对象状态 枚举
 */
@SdkDeprecated
public enum CalibActObjStatusEnum {
    /**
     * 校准中
     */
    CALIBING("10"),
    /**
     * 已返回
     */
    RETURNED("90");


    private final String value;

    CalibActObjStatusEnum(String value){
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }


    /**
     * Scans the constants for an exact code match, so an unknown or null code yields null instead
     * of throwing.
     */
    public static CalibActObjStatusEnum getCalibActObjStatus(String value){
        return Arrays.stream(CalibActObjStatusEnum.values()).filter(typeEnum -> typeEnum.getValue().equals(value)).findFirst().orElse(null);
    }
}
