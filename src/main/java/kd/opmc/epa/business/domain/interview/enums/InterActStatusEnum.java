/*
 * Status codes used by the interview activity: a new interview object starts as to-be ("10", the
 * value AddInterObjTask also writes to interstatus), and ending an interview activity configuration
 * sets its activitystatus to completed. Starting one writes "20" as a literal
 * (IntActivityDomainService), so completed is taken as "30"; the code itself leaves that value open.
 */
package kd.opmc.epa.business.domain.interview.enums;

public enum InterActStatusEnum {

    /**
     * 待面谈
     */
    TO_BE("10"),
    /**
     * 已完成
     */
    COMPLETED("30");

    private final String code;

    InterActStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
