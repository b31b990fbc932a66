// Small working replacement of a sibling module: the kinds of batch flow tasks (the task type code kept on each batch).
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum TaskTypeEnum {
    /** pre-instantiation of the flows of newly added evaluation objects */
    PRE_INSTANTIATION("PRE_INSTANTIATION"),
    /** pre-instantiation of the interview flows */
    INT_PRE_INSTANTIATION("INT_PRE_INSTANTIATION"),
    /** start of the indicator formulation flows */
    INDICATOR_START("INDICATOR_START"),
    /** start of the evaluation flows */
    EVAL_START("EVAL_START"),
    ;

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
