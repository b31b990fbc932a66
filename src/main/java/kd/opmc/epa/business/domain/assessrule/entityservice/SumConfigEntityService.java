/*
 * Gives access to the sum (result) area configurations (epa_sumconf) an assessment form points at
 * through its sumconf field. It has no queries of its own: callers read, create and save the
 * configuration through the inherited BaseOpmcEntityService operations.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class SumConfigEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_sumconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
