/*
 * Tally of the evaluation objects of one activity by assessment status (the AssessStausEnum codes
 * of their assessstaus field). countActObj adds one object and returns this tally, so a caller can
 * create and count in one expression; getJoined reads the count of joined objects.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.HashMap;
import java.util.Map;

import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;

public class ActObjStatBo {

    /**
     * Status code -> number of objects counted with it.
     */
    private final Map<String, Integer> statusCountMap = new HashMap<>(16);

    public ActObjStatBo countActObj(String assessStatus) {
        statusCountMap.merge(assessStatus, 1, Integer::sum);
        return this;
    }

    public int getJoined() {
        return statusCountMap.getOrDefault(AssessStausEnum.JOINED.getStatus(), 0);
    }
}
