// Small working replacement of a sibling module: the states of a workflow task. The codes are
// this stand-in's own: the project's code leaves them open.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuTaskStatusEnum {
    NOT_ACTIVE("10", "未激活"),
    WAITING("15", "等待中"),
    BE_WAITTING("18", "被等待"),
    PENDING("20", "待处理"),
    PROCESSING("25", "处理中"),
    PROCESSED("30", "已处理"),
    RETURNED("40", "已退回"),
    REJECTED("50", "已驳回"),
    EXPIRED("60", "已失效");

    private final String code;
    private final String text;

    FlowRuTaskStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
