/*
 * Maps a second set of six person choices to the codes "10" to "60", and back; the same code names
 * a different person here than in TargetPersonEnum.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;

public enum  TargetPersonNullEnum {

     PREPARED_BY("10"),
     SCHEME_CREATOR("20"),
     DIRECT_SUPERIOR("30"),
     INDIRECT_SUPERIOR("40"),
     DEPARTMENT_HEAD("50"),
     SUPERIOR_DEPARTMENT_HEAD("60");

    private final String employee;

    TargetPersonNullEnum(String employee) {
        this.employee = employee;
    }

    public String getPerson() {
        return employee;
    }

    /**
     * Returns the constant whose code matches, so "30" gives DIRECT_SUPERIOR, or null when none
     * does.
     */
    public static TargetPersonNullEnum getTargetPerson(String employee) {
        return Arrays.stream(values()).filter(typeEnum -> HRStringUtils.equals(typeEnum.getPerson(), employee)).findFirst().orElse(null);
    }
}
