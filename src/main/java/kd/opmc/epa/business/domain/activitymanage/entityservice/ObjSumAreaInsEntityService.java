/*
 * Exposes the epa_objsumareains entity and has no queries of its own: getInstance gets the
 * instance from ServiceFactory, and the inherited BaseOpmcEntityService operations run against the
 * helper returned by getServiceHelper.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjSumAreaInsEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objsumareains");

    public static ObjSumAreaInsEntityService getInstance() {
        return ServiceFactory.getService(ObjSumAreaInsEntityService.class);
    }


    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
