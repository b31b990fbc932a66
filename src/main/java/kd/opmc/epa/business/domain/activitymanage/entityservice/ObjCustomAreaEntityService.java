/*
 * Gives access to the epa_objcustomarea entity and has no queries of its own: callers get the
 * instance from getInstance and use the inherited BaseOpmcEntityService operations, which run
 * against the helper returned by getServiceHelper.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjCustomAreaEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objcustomarea");

    public static ObjCustomAreaEntityService getInstance() {
        return ServiceFactory.getService(ObjCustomAreaEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

}
