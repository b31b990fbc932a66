// Small working replacement of a sibling module: the states of one entry of a batch flow task
// ("entrytaskstatus"). The value is this stand-in's own: the project's code leaves it open.
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum EntryTaskStatusEnum {
    UNEXECUTE("0");

    private final String value;

    EntryTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
