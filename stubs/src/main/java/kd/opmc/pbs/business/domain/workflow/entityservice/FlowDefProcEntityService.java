// Small working replacement of a sibling module: the workflow definition processes ("pbs_flowdefproc").
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class FlowDefProcEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefproc");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject getFlowDefProcByPkValue(Long pkValue) {
        return HELPER.loadSingle(pkValue);
    }
}
