/*
 * Queries the indicator rows of plus/minus area instances in epa_objaddsubareaind, the twin of
 * ObjGenAreaIndicatorEntityService for the plus/minus area: each row belongs to an area instance
 * (instanceid) and carries the indicator scores iecs, ies and soi.
 *
 * Values: the code names no entity here; epa_objaddsubareaind is chosen after the general-area
 * epa_objgenareaind.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;

public class ObjAddSubAreaIndicatorEntityService extends AbstractAreaIndicatorEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objaddsubareaind");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询区域实例下指标的系统预置字段
     */
    public DynamicObject[] queryAllIndicatorInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("instanceid", QCP.in, ids);
        //查询字段为区域实例id + 增减区域的系统预置字段
        DynamicObject[] areaFields = new AreaFieldEntityService().querySysPresetFieldsByAreaId(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        String selectFields = Arrays.stream(areaFields).map(field -> field.getString("number")).collect(Collectors.joining(","));
        return query("instanceid," + selectFields, new QFilter[]{qFilter});
    }

    /**
     * 区域指标实例的得分 -- iecs, ies, soi
     */
    public DynamicObject[] queryScoreByActObjId(List<Long> areaInsIds) {
        // Unlike the general area, plus/minus indicators have no imported kind, so every row of
        // the instances is returned.
        QFilter qFilter = new QFilter("instanceid", QCP.in, areaInsIds);
        return super.query("id, iecs, ies, soi", new QFilter[]{qFilter});
    }
}
