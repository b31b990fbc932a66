/*
 * Gives the base class's new rows and saves for the activity confirmation area instances of
 * interview objects, entity "epa_actins" (the name the interview object task also uses), through
 * one static HRBaseServiceHelper. It has no queries of its own.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ActInsEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actins");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
