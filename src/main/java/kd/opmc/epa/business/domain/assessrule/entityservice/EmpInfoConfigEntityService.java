/*
 * Gives access to the employee-info area configurations (epa_empinfoconf) an assessment form points
 * at through its empinfoconf field. It has no queries of its own: callers read, create and save the
 * configuration through the inherited BaseOpmcEntityService operations.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class EmpInfoConfigEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_empinfoconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
