/*
 * Reads the custom-area records of evaluation tasks (epa_customarearecord): one record per
 * workflow task (flowrutask) and custom area configuration (areaconf), with the evaluation object
 * and activity, the ten custom fields (customfield1 to customfield10) and the edit flag
 * (iscanedit). Besides the inherited BaseOpmcEntityService operations it reads the records of
 * given evaluation objects.
 *
 * Values: the record entity is the one AreaConfEnum names for the custom area.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjCustomAreaInsEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_customarearecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 评估对象的自定义区域记录
     */
    public DynamicObject[] queryByActObjId(List<Long> actObjIds) {
        QFilter filter = new QFilter("actevalobj", QCP.in, actObjIds);
        return query("id, actevalobj, areaconf, flowrutask, customfield1, customfield2, customfield3, customfield4, "
                + "customfield5, customfield6, customfield7, customfield8, customfield9, customfield10",
                new QFilter[]{filter});
    }
}
