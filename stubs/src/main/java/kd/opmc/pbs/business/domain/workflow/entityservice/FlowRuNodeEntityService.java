// Small working replacement of a sibling module: the nodes of running flows ("pbs_flowrunode").
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class FlowRuNodeEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrunode");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryByRuNodeIds(List<Long> ids) {
        return HELPER.loadDynamicObjectArray(ids.toArray());
    }
}
