/*
 * The three indicator areas seen from the indicator import: per area its registration id and the
 * entities of its configuration, its indicators and its area instances, both on the area level
 * (indicator group) and on the evaluation-object level (the *_assign entities). get looks an area
 * up by registration id and gives null for any other id.
 *
 * Values: the registration ids are those of AssessRuleConstants; the entity names are the ones the
 * import code compares with (CallSingleOperationTask, IndicatorNameValidator, TemplateValidator,
 * SubmitBatchEvalObjTask and the area-instance entity services).
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.AssessRuleConstants;

public enum IndAreaRegEnum {
    GEN_AREA_IND(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_normalconf", "epa_genareaindicator",
            "epa_genareaind_assign", "epa_genareainstance", "epa_genareains_assign"),
    ADDSUB_AREA_IND(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_plusminusconf", "epa_addsubareaind",
            "epa_addsubareaind_assign", "epa_addsubareains", "epa_addsubareains_assign"),
    ATTACH_AREA_IND(AssessRuleConstants.ATTACH_AREA_PK, "epa_attachconf", "epa_attachareaind",
            "epa_attachareaind_assign", "epa_attachareains", "epa_attachareains_assign"),
    ;

    private final Long areaRegId;

    private final String areaConfEntity;

    private final String areaIndEntity;

    private final String objAreaIndEntity;

    private final String areaInsEntity;

    private final String objAreaInsEntity;

    IndAreaRegEnum(Long areaRegId, String areaConfEntity, String areaIndEntity, String objAreaIndEntity,
            String areaInsEntity, String objAreaInsEntity) {
        this.areaRegId = areaRegId;
        this.areaConfEntity = areaConfEntity;
        this.areaIndEntity = areaIndEntity;
        this.objAreaIndEntity = objAreaIndEntity;
        this.areaInsEntity = areaInsEntity;
        this.objAreaInsEntity = objAreaInsEntity;
    }

    public Long getAreaRegId() {
        return areaRegId;
    }

    public String getAreaConfEntity() {
        return areaConfEntity;
    }

    public String getAreaIndEntity() {
        return areaIndEntity;
    }

    public String getObjAreaIndEntity() {
        return objAreaIndEntity;
    }

    public String getAreaInsEntity() {
        return areaInsEntity;
    }

    public String getObjAreaInsEntity() {
        return objAreaInsEntity;
    }

    /**
     * Area of the given registration id, or null when the id is none of the three indicator areas.
     */
    public static IndAreaRegEnum get(Long areaRegId) {
        for (IndAreaRegEnum indAreaReg : values()) {
            if (indAreaReg.areaRegId.equals(areaRegId)) {
                return indAreaReg;
            }
        }
        return null;
    }
}
