/*
 * Turns a score system's area configuration entries and an assess form into the objects the preset
 * permission builders use. getAreaCollBo groups the entries' config ids by area type and bulk
 * loads each group from its own entity. setEmpAndSum loads the employee info config, the
 * employee-info area record and the sum config. getAreaFieldNameSet reads those results together
 * with the score system's calc way and collects the score-content ids that the normal-indicator,
 * plus/minus and sum areas configure. The private helpers index loaded configs by id and map entry
 * field ids to score-content ids.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.ScoreContentEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;

public class PresetUtils {
    /**
     * 按区域类型加载计分体系的各区域配置
     *
     * @param areColls 计分体系区域配置分录
     */
    public static AreaCollBO getAreaCollBo(DynamicObjectCollection areColls) {
        //  DynamicObject[] norConf  计分体系正常人指标范围
        List<Long> normalIdList = areColls.stream()
                .filter(dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.NORMINDCTR.getValue())
                .map(dynamicObject -> dynamicObject.getLong("areaconf"))
                .collect(Collectors.toList());
        DynamicObjectType normalType = EntityMetadataCache.getDataEntityType("epa_normalconf");
        // One bulk load per area type, four in all; entries whose area type is none of these four
        // are ignored.
        DynamicObject[] norConfArray = BusinessDataServiceHelper.load(normalIdList.toArray(), normalType);
        // DynamicObject[] plusConf 计分体系加减分范围
        List<Long> plusIdList = areColls.stream()
                .filter(dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.PLUSMINUS.getValue())
                .map(dynamicObject -> dynamicObject.getLong("areaconf"))
                .collect(Collectors.toList());
        DynamicObjectType plusType = EntityMetadataCache.getDataEntityType("epa_plusminusconf");
        DynamicObject[] plusConfArray = BusinessDataServiceHelper.load(plusIdList.toArray(), plusType);
        // DynamicObject[] customConf 计分体系自定义范围
        List<Long> customIdList = areColls.stream()
                .filter(dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.CUSTOM.getValue())
                .map(dynamicObject -> dynamicObject.getLong("areaconf"))
                .collect(Collectors.toList());
        DynamicObjectType customType = EntityMetadataCache.getDataEntityType("epa_customareaconf");
        DynamicObject[] customConfArray = BusinessDataServiceHelper.load(customIdList.toArray(), customType);
        // DynamicObject[] attachConf 计分体系附件要求范围
        List<Long> attachIdList = areColls.stream()
                .filter(dynamicObject -> dynamicObject.getLong("areareg_id") == AreaEnum.ATTACH.getValue())
                .map(dynamicObject -> dynamicObject.getLong("areaconf"))
                .collect(Collectors.toList());
        DynamicObjectType attachType = EntityMetadataCache.getDataEntityType("epa_attachconf");
        DynamicObject[] attachArray = BusinessDataServiceHelper.load(attachIdList.toArray(), attachType);

        // Constructor order is normal, attach, plus, custom, which differs from the load order
        // above; keep it when editing.
        return new AreaCollBO(norConfArray, attachArray, plusConfArray, customConfArray);
    }

    /**
     * 设置人员缺省字段、控制策略和合计
     *
     * @param empAndSumForm 考核表
     */
    public static EmpSumBO setEmpAndSum(DynamicObject empAndSumForm) {
        // 人员缺省字段、控制策略
        DynamicObject empInfConf = BusinessDataServiceHelper.loadSingle(empAndSumForm.getLong("empinfoconf"), "epa_empinfoconf");
        // The employee-info area record is looked up by area type alone; the form supplies only
        // the empinfoconf and sumconf ids.
        DynamicObject areaPage = new AreaRegEntityService().queryOne(AreaEnum.EMPINFO.getValue());
        // 合计计算规则
        DynamicObject sumConf = BusinessDataServiceHelper.loadSingle(empAndSumForm.getLong("sumconf"), "epa_sumconf");
        return new EmpSumBO(empInfConf, areaPage, sumConf);
    }

    /**
     * 配置区域字段集合
     *
     * @param areColls 计分体系区域配置分录
     * @param empSumBO 人员与合计配置
     * @param areaCollBO 各区域配置
     * @param areaForm 计分体系
     */
    public static Set<Long> getAreaFieldNameSet(DynamicObjectCollection areColls, EmpSumBO empSumBO, AreaCollBO areaCollBO, DynamicObject areaForm) {
        Set<Long> areaSet = new HashSet<>();
        // Other-evaluation is always added, so the returned set is never empty even for a form
        // with no areas.
        areaSet.add(ScoreContentEnum.OTHER_EVA.getValue());
        DynamicObject[] normalCollection = areaCollBO.getNormalCollection();
        DynamicObject[] plusCollection = areaCollBO.getPlusCollection();
        String scoreCalcWay = areaForm.getString("scorecalcway");
        // Indexed by id so each area entry finds its loaded config; an entry whose config did not
        // load gets null and is skipped.
        Map<Long,DynamicObject> normalConfMap = convertToArrayMap(normalCollection);
        Map<Long,DynamicObject> plusConfMap = convertToArrayMap(plusCollection);
        // Only normal-indicator and plus/minus entries add fields; custom and attachment entries
        // are passed over.
        for (DynamicObject coll : areColls) {
            Long areaId = coll.getLong("areareg.id");
            Long areaConf = coll.getLong("areaconf");
            if(AreaEnum.NORMINDCTR.getValue().equals(areaId)){
                DynamicObject normalConf = normalConfMap.get(areaConf);
                if (normalConf != null) {
                    addNormalFieldSet(areaSet,normalConf,scoreCalcWay);
                }
                continue;
            }
            if(AreaEnum.PLUSMINUS.getValue().equals(areaId)){
                DynamicObject plusConf = plusConfMap.get(areaConf);
                if (plusConf != null){
                   addPlusFieldSet(areaSet,plusConf);
                }
            }
        }
        // 合计区域字段集合
        DynamicObject sumConfDynamicObject = empSumBO.getSumConfDynamicObject();
        // The sum config must be present, since it is dereferenced without a check.
        DynamicObjectCollection sumEntryEntity = sumConfDynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : sumEntryEntity) {
            // Each sum row maps to at most one content id; continue skips the remaining tests once
            // one matches.
            if (FieldEnum.OLE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.OLE.getValue());
                continue;
            }
            if (FieldEnum.OSE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.OSE.getValue());
                continue;
            }
            if (FieldEnum.EVAL.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVAL.getValue());
            }
        }

        return areaSet;
    }

    private static Map<Long, DynamicObject> convertToArrayMap(DynamicObject[] array) {
        // On duplicate ids the later element wins, so the map never fails on repeated records.
        return Arrays.stream(array).collect(Collectors.toMap(obj -> (Long) obj.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    private static void addPlusFieldSet(Set<Long> areaSet, DynamicObject plusConf) {
        // Plus/minus score and description fields map to the same content ids as the normal ones;
        // the set removes duplicates.
        DynamicObjectCollection plusEntryEntity = plusConf.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : plusEntryEntity) {
            if (FieldEnum.PLUSEVALSCORE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALSCORE.getValue());
                continue;
            }
            if (FieldEnum.PLUSEVALDESC.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALDESC.getValue());
            }
        }
    }

    private static void addNormalFieldSet(Set<Long> areaSet, DynamicObject normalConf,String scoreCalcWay) {
        DynamicObjectCollection normalEntryEntity = normalConf.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : normalEntryEntity) {
            if (FieldEnum.EVALSCORE.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALSCORE.getValue());
               continue;
            }
            if (FieldEnum.EVALDESC.getValue().equals(entity.getLong("areafield.id"))) {
                areaSet.add(ScoreContentEnum.EVALDESC.getValue());
                continue;
            }
            // Weight counts only when the calc way is not average weighting; e.g. with average
            // weighting, a config with weight and eval score adds only EVALSCORE besides
            // other-evaluation.
            if (FieldEnum.WEIGHT.getValue().equals(entity.getLong("areafield.id")) &&
                    !ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                areaSet.add(ScoreContentEnum.WEIGHT.getValue());
            }
        }
    }
}
