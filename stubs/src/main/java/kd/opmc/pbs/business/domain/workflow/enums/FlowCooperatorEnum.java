// Small working replacement of a sibling module: the kinds of task cooperation.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowCooperatorEnum {
    ADD("1"),
    REMOVE("2");

    private final String code;

    FlowCooperatorEnum(String code) {
        this.code = code;
    }
}
