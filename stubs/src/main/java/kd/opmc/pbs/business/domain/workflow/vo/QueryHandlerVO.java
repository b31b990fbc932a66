// Small working replacement of a sibling module: the cross-evaluation role settings of one indicator.
package kd.opmc.pbs.business.domain.workflow.vo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QueryHandlerVO {

    private final List<DynamicObject> crossRoleSets;

    public QueryHandlerVO(List<DynamicObject> crossRoleSets) {
        this.crossRoleSets = crossRoleSets;
    }

    public List<DynamicObject> getCrossRoleSets() {
        return crossRoleSets;
    }
}
