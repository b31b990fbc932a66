/*
 * Where the summary level scheme of a performance workflow comes from (its mplevelset field):
 * the same as the assessment form, or a custom one on the workflow. "1" is the form, as
 * ActEvalObjManageDomainService.mplopMapping compares it literally; "2" for custom is chosen here,
 * the code leaves it open.
 */
package kd.opmc.epa.business.domain.mp.enums;

public enum MpLevelSetEnum {

    /**
     * 与考核表一致
     */
    SAME_AS_ASSESSFORM("1"),
    /**
     * 自定义
     */
    CUSTOM("2");

    private final String code;

    MpLevelSetEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
