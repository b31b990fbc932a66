/*
 * Queries plus/minus area instances of evaluation objects in epa_objaddsubareains, the twin of
 * ObjGenAreaInsEntityService for the plus/minus area. An instance belongs to an evaluation object
 * through areaactevalobj, carries its area configuration (areaconf), its score bounds
 * (minareascore, maxareascore), the area scores soz and csoz, and its indicator rows in entryentity.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ObjAddSubAreaInsEntityService extends AbstractAreaInsEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objaddsubareains");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询是否参与及区域得分上下限
     */
    public DynamicObject[] queryAreaInfoByIds(Set<Long> pks) {
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        return super.query("id, areaconf.ispartin, minareascore, maxareascore", new QFilter[]{qFilter});
    }

    /**
     * 评估对象的增减区域得分
     */
    public DynamicObject[] querySozByActObjId(List<Long> actObjIds) {
        // Every plus/minus area instance of the given objects, with the two area scores.
        QFilter qFilter = new QFilter("areaactevalobj", QCP.in, actObjIds);
        return super.query("id, soz, csoz", new QFilter[]{qFilter});
    }

    /**
     * 评估对象的增减区域实例及其非预置指标行
     */
    public DynamicObject[] queryAddSubAreaInsByActObjIds(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("areaactevalobj", QCP.in, actObjIds);
        // Same condition as the general-area twin: instances that hold an indicator row whose
        // ispreinstall flag is not 1.
        qFilter.and("entryentity.ispreinstall", QCP.not_equals, "1");
        return super.query("id, entryentity.id, entryentity.ispreinstall, entryentity.iseditable, entryentity.flowrutask,"
                + " entryentity.flowrutask.flowrunode", new QFilter[]{qFilter});
    }
}
