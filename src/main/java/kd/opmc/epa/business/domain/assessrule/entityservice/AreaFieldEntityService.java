/*
 * Reads the area fields registered per area (epa_areafieldreg): each row belongs to one area
 * registration (area), has a number, a name, a property type, a position (index) and an enable
 * flag. The default-field queries give the fields a new area configuration starts with: the
 * enabled, system-preset fields of that area in index order, narrowed for the normal area by the
 * score calculation way and for the sum area by the level and evaluation-way switches.
 *
 * Values: the code reads enable "1" and index from this entity; it leaves open how a field is
 * marked as preset, and the boolean issyspreset is chosen. Which normal-area fields follow the
 * calculation way is left open too: the indicator score (indctrscore) is kept only for the sum way
 * and the weight only for the two weighting ways, as the configuration defaults clear areascore or
 * weight the same way. The sum-area fields ose (score), ole (level) and eval (comment) are the
 * numbers the summary permissions are keyed by.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

public class AreaFieldEntityService extends BaseOpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_areafieldreg");

    private static final String FIELD_PROPERTIES = "id, number, name, proptype, index, area";

    private static final String INDCTR_SCORE = "indctrscore";

    private static final String WEIGHT = "weight";

    private static final String SUM_SCORE = "ose";

    private static final String SUM_LEVEL = "ole";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询区域的系统预置字段
     */
    public DynamicObject[] querySysPresetFieldsByAreaId(Long areaId) {
        QFilter filter = new QFilter("area", QCP.equals, areaId).and("issyspreset", QCP.equals, Boolean.TRUE);
        return query(FIELD_PROPERTIES, new QFilter[]{filter}, "index asc");
    }

    /**
     * 普通区域的默认字段：计分方式为汇总时不含权重，为加权时不含指标分值
     */
    public DynamicObject[] queryDefaultNormalFields(ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum) {
        QFilter filter = defaultFieldFilter(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        // The evaluation way does not narrow the normal-area fields; only the calculation way does.
        if (ScoreCalcWayEnum.SUM == scoreCalcWayEnum) {
            filter.and("number", QCP.not_equals, WEIGHT);
        } else if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum || ScoreCalcWayEnum.AVG_WEIGHT == scoreCalcWayEnum) {
            filter.and("number", QCP.not_equals, INDCTR_SCORE);
        }
        return query(FIELD_PROPERTIES, new QFilter[]{filter}, "index asc");
    }

    /**
     * 正向负向区域的默认字段
     */
    public DynamicObject[] queryDefaultPlusMinusFields() {
        return queryDefaultFields(AssessRuleConstants.PLUS_MINUS_AREA_PK);
    }

    /**
     * 附加区域的默认字段
     */
    public DynamicObject[] queryDefaultAttachFields() {
        return queryDefaultFields(AssessRuleConstants.ATTACH_AREA_PK);
    }

    /**
     * 汇总区域的默认字段：不设汇总绩效等级时不含等级，等级制时不含汇总评分
     */
    public DynamicObject[] queryDefaultSumFields(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {
        QFilter filter = defaultFieldFilter(AssessRuleConstants.SUM_AREA_PK);
        if (!isSetSumPerfLevel) {
            filter.and("number", QCP.not_equals, SUM_LEVEL);
        }
        // Only a form evaluated by score shows the summary score.
        if (EvalWayEnum.SCORE != evalWayEnum) {
            filter.and("number", QCP.not_equals, SUM_SCORE);
        }
        return query(FIELD_PROPERTIES, new QFilter[]{filter}, "index asc");
    }

    /**
     * 员工信息区域的默认字段
     */
    public DynamicObject[] queryDefaultEmpInfoFields() {
        return queryDefaultFields(AreaEnum.EMPINFO.getValue());
    }

    /**
     * 自定义区域的默认字段
     */
    public DynamicObject[] queryDefaultCustomConfFields() {
        return queryDefaultFields(AssessRuleConstants.CUSTOM_AREA_PK);
    }

    /**
     * 根据区域和字段Number查询
     */
    public DynamicObject[] queryRelatedFields(Long areaPk, List<String> numberList) {
        QFilter filter = new QFilter("area", QCP.equals, areaPk).and("number", QCP.in, numberList);
        return query(FIELD_PROPERTIES, new QFilter[]{filter}, "index asc");
    }

    private DynamicObject[] queryDefaultFields(Long areaPk) {
        return query(FIELD_PROPERTIES, new QFilter[]{defaultFieldFilter(areaPk)}, "index asc");
    }

    /**
     * Enabled, system-preset fields of one area; callers may and further conditions onto it.
     */
    private QFilter defaultFieldFilter(Long areaPk) {
        return new QFilter("area", QCP.equals, areaPk)
                .and("enable", QCP.equals, "1")
                .and("issyspreset", QCP.equals, Boolean.TRUE);
    }
}
