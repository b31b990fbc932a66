/*
 * Reads the epa_actevalobjind entity, which links evaluation objects to indicators, areas and area
 * registrations. Every method builds one QFilter and passes it with a comma-separated field list
 * to an inherited query method that runs on the helper returned by getServiceHelper. Callers pick
 * a method by the key they hold: evaluation object ids, row ids, indicator ids, an area instance
 * id or a flow node position.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class ObjCrossIndicatorEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobjind");

    public static ObjCrossIndicatorEntityService getInstance() {
        return ServiceFactory.getService(ObjCrossIndicatorEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据考评对象ids，查询考评区域的指标
     */
    public DynamicObject[] queryIndicatorByObjIds(List<Long> evalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", QCP.in, evalObjIds);
        // This lookup uses queryOriginalArray rather than query, with the same actevalobj in
        // filter as queryIndicatorFieldByObjIds.
        return super.queryOriginalArray("indicator, areareg, actevalobj,area", new QFilter[]{qFilter});
    }


    /**
     * 根据考评对象ids，查询考评区域的指标,同时需要选择的字段
     *
     * @param selectField ,逗号分割
     */
    public DynamicObject[] queryIndicatorFieldByObjIds(String selectField, List<Long> evalObjIds) {
        // selectField is passed through unchanged, so callers must supply field names of this
        // entity separated by commas, for example "indicator,area".
        QFilter qFilter = new QFilter("actevalobj", QCP.in, evalObjIds);
        return super.query(selectField, new QFilter[]{qFilter});
    }

    /**
     * 根据id,查询考评区域关联的考评对象id,考评活动id
     */
    public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
        QFilter qFilter = new QFilter("id", "in", pkValues);
        // actevalobj.activity.id goes through the evaluation object reference, so each row also
        // returns its activity id.
        return super.query("indicator, areareg, actevalobj,actevalobj.activity.id, employee, issetted, area", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryNameByIndicatorId(List<Long> indicators) {
        QFilter qFilter = new QFilter("indicator", QCP.in, indicators);
        return super.query("indicator, indctrname", new QFilter[]{qFilter});
    }


    public DynamicObject[] queryIndicator(Long activityId, Object flowId, String nodeStatus, Long nodeId, int index) {
        // flowId is turned into a number with toString and Long.parseLong, so it must render as a
        // decimal such as 1001. A null flowId or non-numeric text throws before any query runs.
        // All five conditions must hold together.
        QFilter qFilter = new QFilter("actevalobj.evalflow", QCP.equals, Long.parseLong(flowId.toString()))
                .and("activity", QCP.equals, activityId)
                .and("actevalobj.nodestatus", QCP.equals, nodeStatus)
                .and("actevalobj.assessnode", QCP.equals, nodeId)
                .and("actevalobj.nodeindex", QCP.equals, index);
        return super.query("indicator", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByFilter(QFilter qFilter) {
        return super.query("indicator, areareg," +
                " actevalobj, employee, issetted, area", new QFilter[]{qFilter});
    }


    public DynamicObject[] queryByIndicatorId(List<Long> indicators) {
        QFilter qFilter = new QFilter("indicator", QCP.in, indicators);
        return super.query("indicator, indctrname, areaname, area, areareg", new QFilter[]{qFilter});
    }

    public DynamicObject queryOneByAreaInstId(long areaInstId){
        QFilter qFilter = new QFilter("area","=", areaInstId);
        // queryOne returns a single record for the area instance, with its modifier, modification
        // time and area name.
        return super.queryOne("modifytime, modifier, areaname", new QFilter[]{qFilter});
    }
}
