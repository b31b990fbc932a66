/*
 * Queries records of the epa_objattachareains entity: the static helper backs the inherited query
 * methods through getServiceHelper, getInstance obtains the shared instance from ServiceFactory,
 * and queryAreaEntryById reads the entry rows of one area instance.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjAttachAreaInsEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objattachareains");

    public static ObjAttachAreaInsEntityService getInstance() {
        return ServiceFactory.getService(ObjAttachAreaInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


    /**
     * 查询附加区域的区域实例（明细）
     */
    public DynamicObject[] queryAreaEntryById(Long pk){
        // Equality on id matches only the record with that primary key; entryentity.seq is
        // selected so the entry rows keep their sequence.
        QFilter qFilter = new QFilter("id", "=", pk);
        return super.query("entryentity,entryentity.seq", new QFilter[] { qFilter });
    }
}
