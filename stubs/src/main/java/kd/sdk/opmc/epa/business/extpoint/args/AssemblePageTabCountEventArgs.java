// Small working replacement of a sibling module: the event asking for the join-in count per tab of an activity.
package kd.sdk.opmc.epa.business.extpoint.args;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AssemblePageTabCountEventArgs {

    private final Long activityId;
    private final DynamicObjectCollection entryEntity;
    private Map<String, Integer> joinInCountMap;

    public AssemblePageTabCountEventArgs(Long activityId, DynamicObjectCollection entryEntity) {
        this.activityId = activityId;
        this.entryEntity = entryEntity;
    }

    public Long getActivityId() {
        return activityId;
    }

    public DynamicObjectCollection getEntryEntity() {
        return entryEntity;
    }

    public void setJoinInCountMap(Map<String, Integer> joinInCountMap) {
        this.joinInCountMap = joinInCountMap;
    }

    public Map<String, Integer> getJoinInCountMap() {
        return joinInCountMap;
    }
}
