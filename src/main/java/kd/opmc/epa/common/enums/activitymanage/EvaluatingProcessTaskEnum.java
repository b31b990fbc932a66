/*
 * Status of an evaluation flow task (flowrutask.taskstatus) as the calibration lists read it.
 * PROCESSED takes the code of the workflow's own processed task status, so both name one value.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public enum EvaluatingProcessTaskEnum {
    PROCESSED(FlowRuTaskStatusEnum.PROCESSED.getCode()),
    ;

    private final String code;

    EvaluatingProcessTaskEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
