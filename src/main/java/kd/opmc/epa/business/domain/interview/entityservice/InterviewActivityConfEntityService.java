/*
 * Gives the base class's queries, loads and saves for the interview activity configuration
 * entity "epa_interactconf" through one static HRBaseServiceHelper. It has no queries of its own.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class InterviewActivityConfEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interactconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
