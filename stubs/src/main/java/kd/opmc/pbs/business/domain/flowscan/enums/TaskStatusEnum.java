// Small working replacement of a sibling module: the states of a batch flow task ("taskstatus").
// The values are this stand-in's own: the project's code leaves them open.
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum TaskStatusEnum {
    UNPROCESS("0"),
    PUSHED("1"),
    PROCESSING("2"),
    PROCESSED("3");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
