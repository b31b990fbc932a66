/*
 * Lists four cycle kinds, each bound at construction to a number string and a one-letter ref, both
 * exposed by getters; getRef is itself marked deprecated.
 */
package kd.opmc.epa.business.domain.hbss.enums;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 周期类型枚举
 */
@SdkDeprecated
public enum CycleTypeEnum {
    YEAR("1010_S","Y" ),
    HALF_A_YEAR("1020_S","H"),
    QUARTER("1030_S","Q"),
    MONTH("1040_S","M");

    /**
     * 标记
     */
    private final String number;

    /**
     * 参照key
     */
    private final String ref;

    public String getNumber() {
        return number;
    }

    @SdkDeprecated
    public String getRef() {
        return ref;
    }

    CycleTypeEnum(String number, String ref) {
        this.number = number;
        this.ref = ref;
    }

}
