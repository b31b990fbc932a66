/*
 * Gives the base class's new rows and saves for the signature confirmation area instances of
 * interview objects, entity "epa_signatureins" (the name the interview object task also uses),
 * through one static HRBaseServiceHelper. It has no queries of its own.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class SignatureInsEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_signatureins");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
