// Small working replacement of a sibling module: who evaluates an indicator across nodes. The
// settings are "pbs_crossroleset" rows (flowdefnode: the node definition, indicator,
// turnoversort, defroleid: the definition role, entryentity.handlerid: the users); the entity is
// this stand-in's own, the project's code leaves its name open.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;

public class CrossScoreDomainService {

    private static final HRBaseServiceHelper SETS = new HRBaseServiceHelper("pbs_crossroleset");

    /** The settings of the node definition for the indicators. */
    public List<DynamicObject> queryCrossRoleSetByIndicatorList(Long nodeDefId, List<Long> indicatorIds) {
        QFilter filter = new QFilter("flowdefnode", "=", nodeDefId).and("indicator", "in", indicatorIds);
        return new ArrayList<>(Arrays.asList(SETS.query("", new QFilter[]{filter}, "turnoversort, id")));
    }

    /** The settings of the node definition, one entry per given indicator. */
    public Map<Long, QueryHandlerVO> queryHandlerByCross(Long nodeDefId, List<Long> indicatorIds) {
        Map<Long, List<DynamicObject>> byIndicator = new LinkedHashMap<>(16);
        for (Long indicatorId : indicatorIds) {
            byIndicator.put(indicatorId, new ArrayList<>());
        }
        for (DynamicObject set : queryCrossRoleSetByIndicatorList(nodeDefId, indicatorIds)) {
            byIndicator.get(set.getLong("indicator")).add(set);
        }
        Map<Long, QueryHandlerVO> result = new LinkedHashMap<>(16);
        byIndicator.forEach((indicatorId, sets) -> result.put(indicatorId, new QueryHandlerVO(sets)));
        return result;
    }

    /** The given settings replace those of the node definition for the indicators. */
    public boolean setCrossScore(CrossScoreParamsBo params) {
        SETS.deleteByFilter(new QFilter[]{new QFilter("flowdefnode", "=", params.getNodeDefId())
                .and("indicator", "in", params.getIndicatorIds())});
        SETS.save(params.getCrossRoleSets().toArray(new DynamicObject[0]));
        return true;
    }
}
