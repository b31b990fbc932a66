/*
 * Area pages (area registrations) the dynamic permission is set per: employee info, normal
 * indicators, plus/minus, attachment, sum and custom. getValue gives the area registration id.
 *
 * Values: the employee-info page is 1 (AssessActivityDomainService EMP_CONFAREA = 1L); the others
 * are the ids of AssessRuleConstants.
 */
package kd.opmc.epa.common.enums.per;

import kd.opmc.epa.common.constants.AssessRuleConstants;

public enum AreaEnum {
    EMPINFO(1L),
    NORMINDCTR(AssessRuleConstants.NORM_INDCTR_AREA_PK),
    PLUSMINUS(AssessRuleConstants.PLUS_MINUS_AREA_PK),
    ATTACH(AssessRuleConstants.ATTACH_AREA_PK),
    SUM(AssessRuleConstants.SUM_AREA_PK),
    CUSTOM(AssessRuleConstants.CUSTOM_AREA_PK),
    ;

    private final Long value;

    AreaEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
