// Small working replacement of a sibling module: the states of a running flow node ("nodestatus" of
// "pbs_flowrunode"). The codes are this stand-in's own: the project's code leaves them open.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuNodeStatusEnum {
    FINISHED("30");

    private final String code;

    FlowRuNodeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static FlowRuNodeStatusEnum getByCode(String code) {
        for (FlowRuNodeStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
