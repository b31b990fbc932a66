/*
 * Gives the base class's new rows and saves for the interview confirmation area instances of
 * interview objects, entity "epa_interins" (the name the interview object task also uses),
 * through one static HRBaseServiceHelper. It has no queries of its own.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class InterInsEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interins");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
