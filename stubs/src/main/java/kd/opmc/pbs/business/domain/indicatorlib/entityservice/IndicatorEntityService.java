// Small working replacement of a sibling module: the indicator library ("pbs_indicator") over the in-memory store.
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class IndicatorEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_indicator");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /** The indicators of the given ids, keyed by id. */
    public Map<Long, DynamicObject> queryByIds(List<Long> ids) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        for (DynamicObject indicator : HELPER.loadDynamicObjectArray(ids.toArray())) {
            result.put(indicator.getLong("id"), indicator);
        }
        return result;
    }
}
