/*
 * Reads relation records in epa_rutaskindrelation that tie a rutask to an indicator and its area
 * registration, looked up by record id.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class RutaskIndRelationEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_rutaskindrelation");

    public static RutaskIndRelationEntityService getInstance() {
        return ServiceFactory.getService(RutaskIndRelationEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryById(List<Object> ids) {
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        // The rutask fields are read through the reference, so each row also carries that task's
        // status and role without a second query.
        return super.query("rutask.taskstatus, rutask.flowrurole, indicator, areareg", new QFilter[]{qFilter});
    }
}
