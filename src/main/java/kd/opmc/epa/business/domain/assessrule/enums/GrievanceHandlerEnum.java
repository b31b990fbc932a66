/*
 * Lists six grievance handler choices whose names and codes, "10" to "60", match AuditPersonEnum
 * one for one; getPerson returns a constant's code.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

public enum GrievanceHandlerEnum {

    DESIGNEE("10"),
    SCHEME_CREATOR("20"),
    DIRECT_SUPERIOR("30"),
    INDIRECT_SUPERIOR("40"),
    PERSON_IN_CHARGE("50"),
    SUPERIOR_LEADER("60");

    private final String employee;

    public String getPerson() {
        return employee;
    }

    GrievanceHandlerEnum(String employee) {
        this.employee = employee;
    }
}
