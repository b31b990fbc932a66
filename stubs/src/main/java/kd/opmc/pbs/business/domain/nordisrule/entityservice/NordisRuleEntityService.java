// Small working replacement of a sibling module: the distribution rules ("pbs_nordisrule").
package kd.opmc.pbs.business.domain.nordisrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class NordisRuleEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_nordisrule");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
