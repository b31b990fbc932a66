/*
 * Tells a match from a mismatch by the string codes 10 and 20.
 */
package kd.opmc.epa.business.domain.calibration.enums;

import java.util.Arrays;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 匹配类型
 *
 */
@SdkDeprecated
public enum  FitTypeEnum {
    /**
     * 匹配
     */
    MATCHES("10"),
    /**
     * 不匹配
     */
    MISMATCH("20");

    private final String value;

    FitTypeEnum(String value){
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    /**
     * Although it has the same name as the lookup in ExpTypeEnum, this searches only FitTypeEnum
     * constants and returns null when none has the given code.
     */
    public static FitTypeEnum getExtTypeEnum(String value){
        return Arrays.stream(values()).filter(typeEnum -> typeEnum.getValue().equals(value)).findFirst().orElse(null);
    }
}
