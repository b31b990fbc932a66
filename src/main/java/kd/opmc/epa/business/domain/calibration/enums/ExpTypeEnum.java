/*
 * Lists how an expectation requirement can be linked (default, unrestricted or range), each with
 * its string code.
 */
package kd.opmc.epa.business.domain.calibration.enums;

import java.util.Arrays;

/**
 * 期望要求关联
 *
 */
public enum  ExpTypeEnum {
    /**
     * 默认值
     */
    DEFAULT_OPT("0"),
    /**
     * 无限制选项
     */
    NO_LIMIT_OPT("1"),
    /**
     * 范围
     */
    RANGE_OPT("2");

    private final String value;

    ExpTypeEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the matching constant, or null when the code is unknown or null, so callers must
     * handle the null.
     */
    public static ExpTypeEnum getExtTypeEnum(String value){
        return Arrays.stream(values()).filter(typeEnum -> typeEnum.getValue().equals(value)).findFirst().orElse(null);
    }
}
