/*
 * Maps six target person choices to the codes "10" to "60", and maps a code back to its constant.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;

public enum TargetPersonEnum {
    /**
     * 被考核人自己 , 直接上级, 间接上级
     * 责任人, 事件管理员, 编制人
     */
    EMPLOYEE_HIMSELF("10"),
    DIRECT_SUPERIOR("20"),
    INDIRECT_SUPERIOR("30"),
    PERSON_IN_CHARGE("40"),
    EVENT_MANAGEMENT("50"),
    PREPARED_BY("60");

     private final String employee;

    TargetPersonEnum(String employee) {
        this.employee = employee;
    }

    public String getPerson() {
        return employee;
    }

    /**
     * Scans the constants in declaration order for one whose code equals the argument. The codes
     * are distinct, so at most one matches, and an unknown code such as "70" gives null.
     */
    public static TargetPersonEnum getTargetPerson(String employee) {
        return Arrays.stream(values()).filter(typeEnum -> HRStringUtils.equals(typeEnum.getPerson(), employee)).findFirst().orElse(null);
    }
}
