/*
 * Gives access to records of the entity "epa_genareaindreq" through one static HRBaseServiceHelper
 * that getServiceHelper gives the base class. getInstance returns the instance held by
 * ServiceFactory, and queryByInstanceId adds a lookup by instance.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class GenAreaIndicatorReqEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genareaindreq");
    public static GenAreaIndicatorReqEntityService getInstance() {
        return ServiceFactory.getService(GenAreaIndicatorReqEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Runs the inherited query over rows whose instanceid equals the argument, selecting only
     * indicatortype, score and scoretype.
     */
    public DynamicObject[] queryByInstanceId(Long instanceId){
        return this.query("indicatortype, score, scoretype", new QFilter[]{new QFilter("instanceid", QCP.equals, instanceId)});
    }
}
