/*
 * Status of an evaluation object within one assessment node: each constant pairs a node id (the
 * object's assessnode, as in PassNodeConstants) with the node status code (nodestatus) and with the
 * label its count is reported under on the process page. Within a node "10" is the to-do status,
 * "20" the in-progress one and "30" the completed one; getNodeStatusList gives these statuses of a
 * node in that order, and getLastNodeStatus the completed one.
 *
 * Values: "30" as the completed status is fixed by the code (the counters test nodestatus "30" as
 * done), as are MPING "20" / MPED "30" on the summary node and CALIBRATING "20" on the
 * calibration node (CalibActObjDomainService writes "20" where the other paths use CALIBRATING).
 * The code leaves the two statuses outside the to-do/in-progress/completed cycle open: target
 * changing and terminated confirmation take "40" and are not in any node's list. The code also
 * leaves the labels open: they are the process page's tab keys (ProcessManageApEnum) where such a
 * tab exists, and the status name in lower case where none does.
 */
package kd.opmc.epa.common.enums.activitymanage;

import java.util.ArrayList;
import java.util.List;

import kd.opmc.epa.common.constants.PassNodeConstants;

public enum AssessNodeStatusEnum {
    TO_BE_FORMULATED(PassNodeConstants.SET_INDICATOR, "10", "tobeformulatedap"),
    TARGET_FORMULATING(PassNodeConstants.SET_INDICATOR, "20", "formulatingap"),
    TARGET_FORMULATED(PassNodeConstants.SET_INDICATOR, "30", "formulatedap"),
    TARGET_CHANGING(PassNodeConstants.SET_INDICATOR, "40", "targetchanging"),

    TO_BE_EVALUATED(PassNodeConstants.EVALUATE_PERF, "10", "tobeevaluatedap"),
    EVALUATING(PassNodeConstants.EVALUATE_PERF, "20", "evaluatingap"),
    EVALUATED(PassNodeConstants.EVALUATE_PERF, "30", "evaluatedap"),

    MPING(PassNodeConstants.SUMMARY_PERFORMANCE, "20", "toperformsum"),
    MPED(PassNodeConstants.SUMMARY_PERFORMANCE, "30", "performsumed"),

    TO_BE_CALIBRATED(PassNodeConstants.CARLIBRATE_PERFORMANCE, "10", "tobecalibrated"),
    CALIBRATING(PassNodeConstants.CARLIBRATE_PERFORMANCE, "20", "perfcalibrating"),
    CALIBRATED(PassNodeConstants.CARLIBRATE_PERFORMANCE, "30", "perfcalibrated"),

    TO_BE_CONFIRMED(PassNodeConstants.CONFIRM_PERFRESULT, "10", "tobeconfirmedap"),
    CONFIRMING(PassNodeConstants.CONFIRM_PERFRESULT, "20", "confirmingap"),
    CONFIRMED(PassNodeConstants.CONFIRM_PERFRESULT, "30", "confirmedap"),
    END_CONFIRM(PassNodeConstants.CONFIRM_PERFRESULT, "40", "endconfirm"),
    ;

    private static final String FIRST_STATUS = "10";

    private static final String IN_PROGRESS_STATUS = "20";

    private static final String LAST_STATUS = "30";

    private final Long nodeId;

    private final String status;

    private final String labelName;

    AssessNodeStatusEnum(Long nodeId, String status, String labelName) {
        this.nodeId = nodeId;
        this.status = status;
        this.labelName = labelName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getStatus() {
        return status;
    }

    public String getLabelName() {
        return labelName;
    }

    /**
     * True for the to-do status of a node ("10").
     */
    public boolean isFirstStatus() {
        return FIRST_STATUS.equals(status);
    }

    /**
     * True for the completed status of a node ("30").
     */
    public boolean isLastStatus() {
        return LAST_STATUS.equals(status);
    }

    /**
     * The to-do, in-progress and completed statuses of the node, in that order; empty for a node
     * with none of them.
     */
    public static List<AssessNodeStatusEnum> getNodeStatusList(Long nodeId) {
        List<AssessNodeStatusEnum> nodeStatusList = new ArrayList<>(3);
        for (AssessNodeStatusEnum nodeStatus : values()) {
            if (nodeStatus.nodeId.equals(nodeId) && (nodeStatus.isFirstStatus()
                    || IN_PROGRESS_STATUS.equals(nodeStatus.status) || nodeStatus.isLastStatus())) {
                nodeStatusList.add(nodeStatus);
            }
        }
        return nodeStatusList;
    }

    /**
     * The completed status of the node, or null for a node that has none.
     */
    public static AssessNodeStatusEnum getLastNodeStatus(Long nodeId) {
        for (AssessNodeStatusEnum nodeStatus : values()) {
            if (nodeStatus.nodeId.equals(nodeId) && nodeStatus.isLastStatus()) {
                return nodeStatus;
            }
        }
        return null;
    }
}
