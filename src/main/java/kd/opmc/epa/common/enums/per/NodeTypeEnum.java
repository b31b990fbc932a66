/*
 * Node types of an evaluation flow that decide which area records a task gets: an evaluation node
 * (indicator, custom and sum areas) or a batch evaluation node (sum area only). getValue gives the
 * node type id; the ids are the workflow's own evaluate-score and batch-evaluation node types
 * (NodeTypeConstants), which EvalResultCalcDomainService tests on the same flow nodes.
 */
package kd.opmc.epa.common.enums.per;

import kd.opmc.pbs.common.constants.NodeTypeConstants;

public enum NodeTypeEnum {
    EVALUATION(NodeTypeConstants.EVALUATE_SCORE),
    BATCH_EVALUATION(NodeTypeConstants.BATCH_EVALUSUMSCORE),
    ;

    private final Long value;

    NodeTypeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
