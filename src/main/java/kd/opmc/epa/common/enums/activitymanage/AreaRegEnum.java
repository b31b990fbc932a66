/*
 * The four indicator and custom areas an evaluation object carries, each with its area
 * registration id and the page (form) ids used for it: the object's indicator-assignment page and
 * the evaluation-record page. get looks an area up by registration id and gives null for any other
 * id (the sum and employee-info areas are not listed).
 *
 * Values: the registration ids are those of AssessRuleConstants. The assignment pages are the ones
 * CopyHisIndicatorTask switches on. The evaluation pages of the normal and attachment areas are the
 * record forms ObjEvaluationUtils names (epa_genarearecord, epa_attacharearecord); the code leaves
 * the plus/minus and custom record pages open, and epa_addsubarearecord and epa_customarearecord
 * are chosen (the same names as AreaConfEnum's record entities).
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.AssessRuleConstants;

public enum AreaRegEnum {
    NORM_INDCTR_AREA(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_genareains_assign", "epa_genarearecord"),
    PLUS_MINUS_AREA(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_addsubareains_assign", "epa_addsubarearecord"),
    ATTACH_AREA(AssessRuleConstants.ATTACH_AREA_PK, "epa_attachareains_assign", "epa_attacharearecord"),
    CUSTOM_AREA(AssessRuleConstants.CUSTOM_AREA_PK, "epa_objcustomarea", "epa_customarearecord"),
    ;

    private final Long areaPkId;

    private final String evalObjAreaPageIdOfAssign;

    private final String evalObjAreaPageIdOfEval;

    AreaRegEnum(Long areaPkId, String evalObjAreaPageIdOfAssign, String evalObjAreaPageIdOfEval) {
        this.areaPkId = areaPkId;
        this.evalObjAreaPageIdOfAssign = evalObjAreaPageIdOfAssign;
        this.evalObjAreaPageIdOfEval = evalObjAreaPageIdOfEval;
    }

    public Long getAreaPkId() {
        return areaPkId;
    }

    public String getEvalObjAreaPageIdOfAssign() {
        return evalObjAreaPageIdOfAssign;
    }

    public String getEvalObjAreaPageIdOfEval() {
        return evalObjAreaPageIdOfEval;
    }

    /**
     * Area of the given registration id, or null when the id is none of the four areas.
     */
    public static AreaRegEnum get(Long areaPkId) {
        for (AreaRegEnum areaReg : values()) {
            if (areaReg.areaPkId.equals(areaPkId)) {
                return areaReg;
            }
        }
        return null;
    }
}
