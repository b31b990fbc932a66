/*
 * The four areas of an assessment form's areaconfentry with, per area, the entity of its
 * configuration and the entity of its per-task evaluation record. get looks an area up by its
 * registration id and gives null for any other id.
 *
 * Values: the registration ids are those of AssessRuleConstants and the configuration entities the
 * ones the form copy uses (AssessActivityDomainService). The normal and attachment record entities
 * are the record forms ObjEvaluationUtils names; the code leaves the plus/minus and custom record
 * entities open, and epa_addsubarearecord and epa_customarearecord are chosen (the same names as
 * AreaRegEnum's evaluation pages).
 */
package kd.opmc.epa.common.enums.assessrule;

import kd.opmc.epa.common.constants.AssessRuleConstants;

public enum AreaConfEnum {
    NORM_INDCTR_AREA(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_normalconf", "epa_genarearecord"),
    PLUS_MINUS_AREA(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_plusminusconf", "epa_addsubarearecord"),
    ATTACH_AREA(AssessRuleConstants.ATTACH_AREA_PK, "epa_attachconf", "epa_attacharearecord"),
    CUSTOM_AREA(AssessRuleConstants.CUSTOM_AREA_PK, "epa_customareaconf", "epa_customarearecord"),
    ;

    private final Long areaRegId;

    private final String areaConfEntity;

    private final String areaRecordEntity;

    AreaConfEnum(Long areaRegId, String areaConfEntity, String areaRecordEntity) {
        this.areaRegId = areaRegId;
        this.areaConfEntity = areaConfEntity;
        this.areaRecordEntity = areaRecordEntity;
    }

    public String getAreaConfEntity() {
        return areaConfEntity;
    }

    public String getAreaRecordEntity() {
        return areaRecordEntity;
    }

    /**
     * Area of the given registration id, or null when the id is none of the four areas.
     */
    public static AreaConfEnum get(Long areaRegId) {
        for (AreaConfEnum areaConf : values()) {
            if (areaConf.areaRegId.equals(areaRegId)) {
                return areaConf;
            }
        }
        return null;
    }
}
