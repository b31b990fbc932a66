/*
 * Status of an interview object (its interstatus field). The joined state is the one a reset
 * interview flow puts the object back to. It is "10", the value new interview objects are
 * created with (AddInterObjTask), in the pattern of AssessStausEnum. A finished interview
 * (InterviewObjDomainService.finishIntview) is "30"; the code leaves that value open, and it is
 * taken as the completed code of InterActStatusEnum.
 */
package kd.opmc.epa.business.domain.interview.enums;

public enum InterStatusEnum {

    /**
     * 已加入
     */
    JOINED("10"),
    /**
     * 已完成
     */
    FINISHED("30");

    private final String status;

    InterStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
