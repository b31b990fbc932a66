// Small working replacement of a sibling module: the kinds of batch flow tasks (the task type code kept on each batch).
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum TaskTypeEnum {
    /** pre-instantiation of the flows of newly added evaluation objects */
    PRE_INSTANTIATION("PRE_INSTANTIATION"),
    ;

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
