/*
 * Evaluation records carried over to a cross-function task from the preceding tasks, by indicator
 * id: the finish records and the score records. Both maps stay null until set.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IndicatorEvalRecordBo {

    /**
     * 指标id -> 完成情况评估记录
     */
    private Map<Long, DynamicObject> finishEvalRecordMap;

    /**
     * 指标id -> 评分评估记录
     */
    private Map<Long, DynamicObject> scoreEvalRecordMap;

    public Map<Long, DynamicObject> getFinishEvalRecordMap() {
        return finishEvalRecordMap;
    }

    public void setFinishEvalRecordMap(Map<Long, DynamicObject> finishEvalRecordMap) {
        this.finishEvalRecordMap = finishEvalRecordMap;
    }

    public Map<Long, DynamicObject> getScoreEvalRecordMap() {
        return scoreEvalRecordMap;
    }

    public void setScoreEvalRecordMap(Map<Long, DynamicObject> scoreEvalRecordMap) {
        this.scoreEvalRecordMap = scoreEvalRecordMap;
    }
}
