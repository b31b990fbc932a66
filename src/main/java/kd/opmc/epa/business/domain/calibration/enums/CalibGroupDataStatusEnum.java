/*
 * Models the three document states of a calibration group with their string codes and a localized
 * display text. The activity service filters groups by these codes to decide whether an activity
 * may be deleted or finished.
 */
package kd.opmc.epa.business.domain.calibration.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 校准组 单据状态 枚举
 */
@SdkDeprecated
public enum CalibGroupDataStatusEnum {
    /**
     * 待校准
     */
    TO_BE_CAILB("10"),
    /**
     * 校准中
     */
    CALIBING("20"),
    /**
     * 已完成
     */
    COMPLETED("30");
    private final String value;

    CalibGroupDataStatusEnum(String value){
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }


    /**
     * Runs a linear search over the constants and returns null for a code with no match, including
     * null.
     */
    public static CalibGroupDataStatusEnum getCalibGroupDataStatus(String value){
        return Arrays.stream(CalibGroupDataStatusEnum.values()).filter(typeEnum -> typeEnum.getValue().equals(value)).findFirst().orElse(null);
    }

    /**
     * Each constant loads its own resource key in the opmc-epa-business project, with the Chinese
     * label passed in as the default text.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case TO_BE_CAILB:
                res = ResManager.loadKDString("待校准", "CalibGroupDataStatusEnum_0", "opmc-epa-business");
                break;
            case CALIBING:
                res = ResManager.loadKDString("校准中", "CalibGroupDataStatusEnum_1", "opmc-epa-business");
                break;
            case COMPLETED:
                res = ResManager.loadKDString("已完成", "CalibGroupDataStatusEnum_2", "opmc-epa-business");
                break;
            default:
                break;
        }
        return res;
    }
}
