// Small working replacement of a sibling module: the indicator entries of running flow tasks
// ("pbs_flowrutaskindentry", each pointing at its task through "rutask"; the entity name is this
// stand-in's own, the project's code leaves it open).
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class FlowRuTaskIndEntryService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutaskindentry");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
