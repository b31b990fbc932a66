// Small working replacement of a sibling module: the states of a running flow role ("rolestatus").
// The codes are this stand-in's own: the project's code leaves them open.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuRoleStatusEnum {
    NOT_ACTIVE("10", "未激活"),
    PENDING("20", "待处理"),
    RUNNING("30", "进行中");

    private final String code;
    private final String text;

    FlowRuRoleStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        for (FlowRuRoleStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
