/*
 * Default column order of the fields of a new normal indicator area configuration, looked up by
 * the area field's number. The code fixes neither the set nor the order: the fields below are the
 * normal-area field numbers the code reads (name, type, evaluation type and mode, score, weight,
 * score interval, evaluation score and description), in the order chosen here. A number not
 * listed gets the seq after the last listed one, so unlisted fields follow the listed ones.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

public enum NormalAreaFieldSeqEnum {

    INDCTR_NAME("indctrname", 1),
    INDCTR_TYPE("indctrtype", 2),
    EVAL_TYPE("evaltype", 3),
    EVAL_MODE("evalmode", 4),
    INDCTR_SCORE("indctrscore", 5),
    WEIGHT("weight", 6),
    INTERVAL_SCORE("intervalscore", 7),
    SOE("soe", 8),
    EVAL_DESC("evaldesc", 9);

    private final String fieldNumber;

    private final int seq;

    NormalAreaFieldSeqEnum(String fieldNumber, int seq) {
        this.fieldNumber = fieldNumber;
        this.seq = seq;
    }

    public static int getSeqByFieldNumber(String fieldNumber) {
        for (NormalAreaFieldSeqEnum seqEnum : values()) {
            if (seqEnum.fieldNumber.equals(fieldNumber)) {
                return seqEnum.seq;
            }
        }
        return values().length + 1;
    }
}
