// Small working replacement of a sibling module: the states of a running process ("procstatus" of
// "pbs_flowruproc"). The codes are this stand-in's own ("10" is what a created process gets): the
// project's code leaves them open.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuProcStatusEnum {
    PENDING("10", "进行中"),
    FINISHED("20", "已完成"),
    STOP("30", "已暂停"),
    DEPRECATED("40", "已废弃");

    private final String code;
    private final String text;

    FlowRuProcStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public static FlowRuProcStatusEnum getFlowRuProcStatusByCode(String code) {
        for (FlowRuProcStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
