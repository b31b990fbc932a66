/*
 * Gives access to records of the entity "epa_scheme": getInstance returns the instance held by
 * ServiceFactory, and the getServiceHelper override gives the base class one static
 * HRBaseServiceHelper for that entity, shared by all instances.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class AssessSchemeEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_scheme");

    public static AssessSchemeEntityService getInstance() {
        return ServiceFactory.getService(AssessSchemeEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


}
