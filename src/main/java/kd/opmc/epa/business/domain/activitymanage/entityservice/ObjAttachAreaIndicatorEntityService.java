/*
 * Queries the indicator rows of attachment area instances in epa_objattachareaind, the twin of
 * ObjGenAreaIndicatorEntityService for the attachment area: each row belongs to an area instance
 * (instanceid).
 *
 * Values: the code names no entity here; epa_objattachareaind is chosen after the general-area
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

public class ObjAttachAreaIndicatorEntityService extends AbstractAreaIndicatorEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objattachareaind");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询区域实例下指标的系统预置字段
     */
    public DynamicObject[] queryAllIndicatorInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("instanceid", QCP.in, ids);
        //查询字段为区域实例id + 附加区域的系统预置字段
        DynamicObject[] areaFields = new AreaFieldEntityService().querySysPresetFieldsByAreaId(AssessRuleConstants.ATTACH_AREA_PK);
        String selectFields = Arrays.stream(areaFields).map(field -> field.getString("number")).collect(Collectors.joining(","));
        return query("instanceid," + selectFields, new QFilter[]{qFilter});
    }
}
