// Small working replacement of a sibling module: new cross-evaluation role settings of a node
// definition for some indicators ("pbs_crossroleset" rows, see CrossScoreDomainService).
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CrossScoreParamsBo {

    private final Long nodeDefId;
    private final List<Long> indicatorIds;
    private final List<DynamicObject> crossRoleSets;

    public CrossScoreParamsBo(Long nodeDefId, List<Long> indicatorIds, List<DynamicObject> crossRoleSets) {
        this.nodeDefId = nodeDefId;
        this.indicatorIds = indicatorIds;
        this.crossRoleSets = crossRoleSets;
    }

    public Long getNodeDefId() {
        return nodeDefId;
    }

    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public List<DynamicObject> getCrossRoleSets() {
        return crossRoleSets;
    }
}
