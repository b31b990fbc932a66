/*
 * Defines the two ways an assessment record can be started, each tied to a stored string code.
 * getEnum maps a code back to its constant, and getText returns the localized display label.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p> 考核记录启动
 * <p> 启动方式枚举类
 */
public enum  ActRecordStartTypeEnum {

    /**
     * 自动启动
     */
    AUTO_START("10"),

    /**
     * 手动启动
     */
    MANUAL_START("20");

    private final String code;

    ActRecordStartTypeEnum(String code) {
        this.code = code;
    }

    public String getText(){
        String res= "";
        switch (this){
            case AUTO_START:
                res= ResManager.loadKDString("自动启动", "ActRecordStartTypeEnum_0", "opmc-epa-common");
                break;
            case MANUAL_START:
                res= ResManager.loadKDString("手动启动", "ActRecordStartTypeEnum_1", "opmc-epa-common");
                break;
            default:break;
        }
        return res;

    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the first constant whose code equals the argument. An unknown code gives null, and
     * so does a null code, because equals is called on the constant's code.
     */
    public static ActRecordStartTypeEnum getEnum(String code){
        return Arrays.stream(ActRecordStartTypeEnum.values()).filter(typeEnum ->typeEnum.code.equals(code)).findFirst().orElse(null);
    }
}
