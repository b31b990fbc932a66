/*
 * Queries area indicator instances stored in epa_objgenareaind, keyed by instanceid, the area
 * instance they belong to. The full-info lookup first asks AreaFieldEntityService for the preset
 * fields of the indicator area to decide which columns to read. The other two lookups filter
 * instances by evaluation mode, one for marked indicators and one for system-input ones.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.sdk.annotation.SdkDeprecated;

public class ObjGenAreaIndicatorEntityService extends AbstractAreaIndicatorEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objgenareaind");

    /**
     * 仅用作sdk使用，内部一律使用构造方法
     */
    @SdkDeprecated
    public static ObjGenAreaIndicatorEntityService getInstance() {
        return ServiceFactory.getService(ObjGenAreaIndicatorEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryAllIndicatorInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("instanceid", "in", ids);

        //查询字段为区域实例id + 指标区域的系统预置字段
        DynamicObject[] areaFields = new AreaFieldEntityService().querySysPresetFieldsByAreaId(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        String selectFields = Arrays.stream(areaFields).map(field -> field.getString("number")).collect(Collectors.joining(","));
        return query("instanceid," + selectFields, new QFilter[] {qFilter});

    }

    /**
     *  区域指标实例（评分方式为打分）-- iecs, ies, soi
     */
    public DynamicObject[] queryScoreByActObjId(List<Long> areaInsIds){
        QFilter qFilter1 = new QFilter("instanceid", "in", areaInsIds);
        // Both filters in the array must hold, so only indicators whose evalmode is the MARK code
        // are returned.
        QFilter qFilter2 = new QFilter("evalmode", "=", EvalModeEnum.MARK.getCode());
        return super.query("iecs, ies, soi", new QFilter[]{qFilter1, qFilter2});
    }

    /**
     * 查询 导入区域指标分
     */
    public DynamicObject[] queryImportIndByAreaIds(Set<Long> areaIds){
        // This has the same shape as the marked query but uses the SYS_INPUT code, and it also
        // returns id and realweight.
        QFilter qFilter1 = new QFilter("instanceid", QCP.in, areaIds)
                .and("evalmode", "=", EvalModeEnum.SYS_INPUT.getCode());

        return super.query("id, instanceid, iecs, realweight, soi", new QFilter[]{qFilter1});
    }
}
