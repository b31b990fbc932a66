/*
 * Gives access to the custom area configurations (epa_customareaconf, the configuration entity
 * AreaConfEnum names for the custom area). It has no queries of its own: callers read, load, create
 * and save configurations through the inherited BaseOpmcEntityService operations.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class CustomConfigEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_customareaconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
