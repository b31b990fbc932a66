/*
 * Status of an interview object (its interstatus field). Only the joined state is used: a reset
 * interview flow puts the object back to it. It is "10", the value new interview objects are
 * created with (AddInterObjTask), in the pattern of AssessStausEnum.
 */
package kd.opmc.epa.business.domain.interview.enums;

public enum InterStatusEnum {

    /**
     * 已加入
     */
    JOINED("10");

    private final String status;

    InterStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
