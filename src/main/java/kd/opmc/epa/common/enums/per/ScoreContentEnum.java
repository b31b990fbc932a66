/*
 * Score contents (epa_scorecontent) the dynamic permission controls per node: evaluation score and
 * description, summary level and score, summary evaluation, weight and other evaluators' results.
 * getValue gives the score-content id.
 *
 * Values: the code leaves the ids open; 1 to 7 are chosen in the order PermissionShowAreaMap ranks
 * the contents.
 */
package kd.opmc.epa.common.enums.per;

public enum ScoreContentEnum {
    EVALSCORE(1L),
    EVALDESC(2L),
    OLE(3L),
    OSE(4L),
    EVAL(5L),
    WEIGHT(6L),
    OTHER_EVA(7L),
    ;

    private final Long value;

    ScoreContentEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
