/*
 * Lists three calibration person choices with the codes "10" to "30". SCHEME_CREATOR is "10" here
 * but "20" in AuditPersonEnum.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

public enum CalibrationPersonEnum {
    SCHEME_CREATOR("10"),
    DESIGNEE("20"),
    EVENT_ADMINISTRATOR("30")
    ;
    private final String employee;

    CalibrationPersonEnum(String employee) {
        this.employee = employee;
    }

    public String getPerson() {
        return employee;
    }

}
