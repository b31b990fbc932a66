/*
 * Area fields (epa_areafieldreg) the dynamic permission maps to score contents: the evaluation
 * score and description of the normal and of the plus/minus area, the weight, and the summary
 * score, level and evaluation. getValue gives the area-field id.
 *
 * Values: OLE is 1539882034862772224, the summary field AssessActivityDomainService drops from a
 * copied sum configuration when the form has no performance level. The code leaves the other ids
 * open; 1001 to 1007 are chosen.
 */
package kd.opmc.epa.common.enums.per;

public enum FieldEnum {
    EVALSCORE(1001L),
    EVALDESC(1002L),
    WEIGHT(1003L),
    PLUSEVALSCORE(1004L),
    PLUSEVALDESC(1005L),
    OSE(1006L),
    OLE(1539882034862772224L),
    EVAL(1007L),
    ;

    private final Long value;

    FieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
