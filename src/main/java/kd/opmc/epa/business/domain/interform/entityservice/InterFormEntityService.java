/*
 * Gives the base class's loads for the interview form entity "epa_interform" (the form an
 * interview activity configuration references as interform, whose areaconfentry rows name the
 * areas of an interview object) through one static HRBaseServiceHelper. The entity name is not
 * written anywhere in the code; it is taken from that reference, in the module's epa_ style.
 */
package kd.opmc.epa.business.domain.interform.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class InterFormEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interform");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
