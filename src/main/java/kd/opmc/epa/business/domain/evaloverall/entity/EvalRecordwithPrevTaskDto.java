/*
 * For one evaluation task, the summary records carried over from the previous role: the one of the
 * last scoring task and the one of the last evaluating task. Either stays null when nothing is
 * carried or no record exists.
 */
package kd.opmc.epa.business.domain.evaloverall.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class EvalRecordwithPrevTaskDto {

    private final Long taskId;

    /**
     * 上一评分任务的汇总记录
     */
    private DynamicObject prevGradeRecord;

    /**
     * 上一评估任务的汇总记录
     */
    private DynamicObject prevEvalRecord;

    public EvalRecordwithPrevTaskDto(Long taskId) {
        this.taskId = taskId;
    }

    public DynamicObject getPrevGradeRecord() {
        return prevGradeRecord;
    }

    public void setPrevGradeRecord(DynamicObject prevGradeRecord) {
        this.prevGradeRecord = prevGradeRecord;
    }

    public DynamicObject getPrevEvalRecord() {
        return prevEvalRecord;
    }

    public void setPrevEvalRecord(DynamicObject prevEvalRecord) {
        this.prevEvalRecord = prevEvalRecord;
    }
}
