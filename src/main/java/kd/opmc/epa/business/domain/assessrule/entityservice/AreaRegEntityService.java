/*
 * Gives access to the area registrations (epa_areareg): the employee-info, normal indicator,
 * plus/minus, attachment, sum and custom areas an assessment form is built from, whose ids are the
 * AssessRuleConstants / AreaEnum values. It has no queries of its own; callers read a registration
 * by primary key through the inherited BaseOpmcEntityService operations.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class AreaRegEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_areareg");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
