// Small working replacement of a sibling module: the assessment nodes that have a tab of their own on the workflow plan, with the node ids the project's PassNodeConstants use (1 target formulation, 4 evaluation, 5 summary, 6 calibration).
package kd.opmc.pbs.business.domain.assessnode.enums;

public enum NodeTabMapEnum {
    TARGET_FORMU_LATE(1L),
    EVAL_PROCESS(4L),
    PERF_SUM(5L),
    PERF_CALIBRATION(6L);

    private final long nodeId;

    NodeTabMapEnum(long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return nodeId;
    }
}
