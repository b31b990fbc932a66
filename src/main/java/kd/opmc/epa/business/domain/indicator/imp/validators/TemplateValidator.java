/*
 * Checks an uploaded indicator Excel template against the area configurations of the assessment
 * form before any rows are imported. validate loads each area configuration named in param and
 * builds a map from area custom name to allowed fields. This map skips the fields that each area
 * type does not load, then adds fields that do not come from the configuration: adjustment score
 * limits, the interval scheme and the editable flag. It then requires the sheet count and sheet
 * names to match the area names. For each sheet, validateRowData checks the code row and the
 * fourth header row against that field map. All problems are collected into one message string,
 * and an empty string means the template passed.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.utils.spring.MultiValueMap;

/**
 * 整体模板校验
 */
public class TemplateValidator extends AbstractTemplateValidator {

    private static final Log LOGGER = LogFactory.getLog(TemplateValidator.class);
    /**
     * 读取的真实sheet名
     */
    private List<String> realSheetNames;

    public TemplateValidator(List<String> realSheetNames) {
        this.realSheetNames = realSheetNames;
    }


    /**
     * Returns at once with a single message when param is empty or the sheet count or names do not
     * match; after that, header errors for every sheet and the empty-template error are appended
     * together.
     */
    public String validate(MultiValueMap<String, Map<Integer, String>> data, List<Map<String, Object>> param) {
        LOGGER.info("TemplateValidator.validate(),data:{}",data.toString());

        StringBuilder errMsg = new StringBuilder();

        if (CollectionUtils.isEmpty(param)) {
            return errMsg.append(ResManager.loadKDString("未检测到指标区配置信息。",
                    "TemplateValidator_0", "opmc-epa-business")).append(IndConstant.LINE_SEPARATOR).toString();
        }

        // 区域配置信息查询
        Map<String, Boolean> nameConfig = new HashMap<>(16);
        // All of these maps are keyed by the area's custom name, which must also be the sheet
        // name.
        Map<String, String> numberConfig = new HashMap<>(16);
        Map<String, DynamicObjectCollection> entryMap = new HashMap<>(16);
        Map<String, DynamicObject> areaConfMap = new HashMap<>(16);
        Map<String, Long> entryRegMap = new HashMap<>(16);
        // Each param item must supply "confid", "areareg.id", "entityConf" and "entityName". Each
        // configuration is queried once, and two areas with the same custom name overwrite each
        // other.
        param.stream().forEach(item -> {
            Long confId = (Long) item.get("confid");
            Long areaRegId = (Long) item.get("areareg.id");

            String entityConf = (String) item.get("entityConf");
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityConf);
            DynamicObject areaConf = helper.queryOne(confId);
            String customName = areaConf.getString("areacustname");
            areaConfMap.put(customName, areaConf);
            // 字段信息
            DynamicObjectCollection entryEntity = areaConf.getDynamicObjectCollection("entryentity");
            entryMap.put(customName, entryEntity);
            entryRegMap.put(customName, areaRegId);
            // 一般指标：反向计分且调整方式不为"1"时需设置调整分上下限
            if (IndAreaRegEnum.GEN_AREA_IND.getAreaConfEntity().equals(entityConf)) {
                boolean reversePoints = areaConf.getBoolean("reversepoints");
                String adjustType = areaConf.getString("adjusttype");
                // Example: reversepoints true with adjusttype "2" gives true and adds the limit
                // columns; adjusttype "1" or reversepoints false gives false.
                nameConfig.put(customName, reversePoints && !"1".equals(adjustType));
            }

            // 指标编号实体
            String entityName = (String) item.get("entityName");
            numberConfig.put(customName, entityName);

        });

        // The ignore lists are turned into sets so the per-field lookups below are constant time.
        Set<String> genNotLoadFiled = Arrays.stream(AssessTableConfConstants.GEN_IGNORE_FIELD).collect(Collectors.toSet());
        Set<String> addSubNotLoadFiled = Arrays.stream(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD).collect(Collectors.toSet());
        Set<String> attachNotLoadFiled = Arrays.stream(AssessTableConfConstants.ATTACH_IGNORE_FIELD).collect(Collectors.toSet());

        // 规则解析
        Map<String, Map<String, DynamicObject>> areaFieldMap = entryMap.entrySet().stream()
                .collect(Collectors.toMap(itemK -> itemK.getKey(), itemV -> {
                    Map<String, DynamicObject> fieldMap = new HashMap<>(16);
                    String areaName = itemV.getKey();
                    Long areaRegId = entryRegMap.get(areaName);
                    for (DynamicObject fieldInfo : itemV.getValue()) {
                        // 跳过各区域中不加载的字段
                        String fieldKey = fieldInfo.getString("areafield.number");
                        // A field is skipped only when the area type matches and the field is in
                        // that type's ignore set; fields of other area types are always kept.
                        if ((IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaRegId) && genNotLoadFiled.contains(fieldKey))
                                || (IndAreaRegEnum.ADDSUB_AREA_IND.getAreaRegId().equals(areaRegId) && addSubNotLoadFiled.contains(fieldKey))
                                || (IndAreaRegEnum.ATTACH_AREA_IND.getAreaRegId().equals(areaRegId) && attachNotLoadFiled.contains(fieldKey))) {
                            continue;
                        }
                        DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
                        fieldMap.put(fieldKey, areaField);
                    }
                    return fieldMap;
                }, (v1, v2) -> v2));

        for (Map.Entry<String, Map<String, DynamicObject>> stringMapEntry : areaFieldMap.entrySet()) {
            String key = stringMapEntry.getKey();
            Long areaRegId = entryRegMap.get(key);
            DynamicObject conf = areaConfMap.get(key);
            Map<String, DynamicObject> value = stringMapEntry.getValue();
            // The extra fields are built on the epa_areafieldreg type so they carry number, name
            // and ismustinput like configured fields. They are added after filtering, so the
            // ignore sets never drop them.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("epa_areafieldreg");
            // 指标区域字段配置中的特殊字段：一般指标区域中的调整值上下限
            if (nameConfig.get(key) != null && nameConfig.get(key)) {
                // 调整下限
                DynamicObject minEvalScoreField = new DynamicObject(entityType);
                minEvalScoreField.set("number", "minevalscore");
                minEvalScoreField.set("name", ResManager.loadKDString("调整分下限", "TemplateValidator_1",
                        "opmc-epa-formplugin"));
                minEvalScoreField.set("ismustinput", Boolean.TRUE);
                value.put("minevalscore", minEvalScoreField);
                // 调整上限
                DynamicObject maxEvalScoreField = new DynamicObject(entityType);
                maxEvalScoreField.set("number", "maxevalscore");
                maxEvalScoreField.set("name", ResManager.loadKDString("调整分上限", "TemplateValidator_2",
                        "opmc-epa-formplugin"));
                maxEvalScoreField.set("ismustinput", Boolean.TRUE);
                value.put("maxevalscore", maxEvalScoreField);

            }

            // 一般指标、加减分指标区域：评分方式为选项时增加评分间隔方案字段
            if (IndAreaRegEnum.GEN_AREA_IND.getAreaRegId().equals(areaRegId) ||
                    IndAreaRegEnum.ADDSUB_AREA_IND.getAreaRegId().equals(areaRegId)) {
                String evalmodel =  conf.getString("evalmode");
                // The interval scheme column is required only when the area scores by option.
                if (EvalModeEnum.OPTION.getValue().equals(evalmodel)) {
                    DynamicObject intervalscoreField = new DynamicObject(entityType);
                    intervalscoreField.set("number", "intervalscore");
                    intervalscoreField.set("name", ResManager.loadKDString("评分间隔方案", "ExportWriterBuilder_19",
                            "opmc-epa-business"));
                    intervalscoreField.set("ismustinput", Boolean.TRUE);
                    value.put("intervalscore", intervalscoreField);
                }
            }
            // 是否可修改
            DynamicObject editableField = new DynamicObject(entityType);
            editableField.set("number", "iseditable");
            editableField.set("name", ResManager.loadKDString("允许修改", "TemplateValidator_3",
                    "opmc-epa-formplugin"));
            editableField.set("ismustinput", Boolean.FALSE);
            value.put("iseditable", editableField);

        }

        // sheet数量一致性
        if (realSheetNames.size() != areaFieldMap.size()) {
            return errMsg.append(ResManager.loadKDString("Excel文档中sheet“数量”需应与评估表单中区域“数量”保持一致。",
                    "TemplateValidator_4", "opmc-epa-business")).append(IndConstant.LINE_SEPARATOR).toString();
        }

        // sheet名称一致性
        for (String sheetName : realSheetNames) {
            if (!areaFieldMap.containsKey(sheetName)) {
                return errMsg.append(ResManager.loadKDString("Excel文档中“sheet名称”应与评估表单中“区域名称”保持一致。",
                        "TemplateValidator_5", "opmc-epa-business")).append(IndConstant.LINE_SEPARATOR).toString();
            }
        }

        // 文件合法性：所有sheet页均无数据行时报错
        boolean flag = Boolean.FALSE;
        // A sheet counts as having data only when it holds more than six rows, that is, at least
        // one row after index 5.
        final int firstDataRowNum = 6;
        for (Map.Entry<String, List<Map<Integer, String>>> sheetDatas : data.entrySet()) {
            // 表头合法性
            validateRowData(areaFieldMap, sheetDatas, numberConfig, errMsg);
            if (sheetDatas.getValue().size() > firstDataRowNum) {
                flag = Boolean.TRUE;
            }
        }
        if (!flag) {
            errMsg.append(ResManager.loadKDString("文件中所有sheet页的前10行无数据，该文件已被视为空模板，请修改后重新上传。",
                    "TemplateValidator_6", "opmc-epa-business")).append(IndConstant.LINE_SEPARATOR);
        }
        return errMsg.toString();
    }


    /**
     * Validates one sheet's header rows and appends any errors to errMsg. The sheet name must be a
     * key of fieldSetMapping, which the name check in validate ensures for the names in
     * realSheetNames. errInfo is reused and cleared after each reported check, so every check
     * starts with an empty list.
     */
    private void validateRowData(Map<String, Map<String, DynamicObject>> fieldSetMapping, Map.Entry<String, List<Map<Integer, String>>> sheetDatas, Map<String, String> numberConfig, StringBuilder errMsg) {
        List<String> errInfo = Lists.newArrayList();
        // 区域基础信息校验
        String sheetName = sheetDatas.getKey();
        List<Map<Integer, String>> sheetData = sheetDatas.getValue();

        Map<String, DynamicObject> fieldMap = fieldSetMapping.get(sheetName);
        // 表头行第四行：必填字段集
        List<String> ismustinputFields = fieldMap.entrySet().stream().filter(item -> item.getValue().getBoolean("ismustinput")).map(it -> it.getKey()).collect(Collectors.toList());
        // 表头行第四行：所有字段集（必填+非必填）
        List<String> allConfigFields = fieldMap.entrySet().stream().map(it -> it.getKey()).collect(Collectors.toList());
        // The indicator type column is written as sub-keys: indctrtype.number is required, and
        // both indctrtype.number and indctrtype.name are allowed.
        if(ismustinputFields.contains("indctrtype")) {
            ismustinputFields = ismustinputFields.stream().filter(data-> !data.equals("indctrtype")).collect(Collectors.toList());
            ismustinputFields.add("indctrtype.number");

        }
        if(allConfigFields.contains("indctrtype")) {
            allConfigFields = allConfigFields.stream().filter(data-> !data.equals("indctrtype")).collect(Collectors.toList());
            allConfigFields.add("indctrtype.number");
            allConfigFields.add("indctrtype.name");
        }
        // The interval scheme is matched by its name sub-key in both lists.
        if(ismustinputFields.contains("intervalscore")) {
            ismustinputFields = ismustinputFields.stream().filter(data-> !data.equals("intervalscore")).collect(Collectors.toList());
            ismustinputFields.add("intervalscore.name");
            allConfigFields = allConfigFields.stream().filter(data-> !data.equals("intervalscore")).collect(Collectors.toList());
            allConfigFields.add("intervalscore.name");
        }

        // 表头行数不足4行
        if (sheetData.size() < 4) {
            errInfo.add(sheetName);
            addErrMsg("-2", errMsg, sheetName, 6, errInfo);
            return;
        }
        // 第1行：数据行指标所在区域编码实体校验
        String numberRow = sheetData.get(0).get(0);
        String entityNameSp = CommonUtil.getSplitValue(numberRow);
        String entityName = numberConfig.get(sheetName);
        // 数据行指标编码必须为子实体导入模板
        if (StringUtils.isNotEmpty(entityName) && !entityName.equals(entityNameSp)) {
            errInfo.add(entityNameSp);
            addErrMsg("-6", errMsg, sheetName, 2, errInfo);
            errInfo.clear();
        }

        // 表头第4行：应填字段必填校验
        Collection<String> sheetFieldCollection = sheetData.get(3).values();

        if (CollectionUtils.isNotEmpty(ismustinputFields)) {
            ismustinputFields.stream().forEach(ismustinputField -> {
                // Every required key missing from the header row is collected, and all of them are
                // reported together.
                if (!sheetFieldCollection.contains(ismustinputField)) {
                    errInfo.add(ismustinputField);
                }
            });
            if (CollectionUtils.isNotEmpty(errInfo)) {
                addErrMsg("2", errMsg, sheetName, 5, errInfo);
                errInfo.clear();
            }
        }

        // 表头第4行：字段应填校验
        if (CollectionUtils.isNotEmpty(sheetFieldCollection)) {
            List<String> finalAllConfigFields = allConfigFields;
            sheetFieldCollection.stream().forEach(field -> {
                // 未在建模配置中配置且非id字段
                if (!finalAllConfigFields.contains(field) && !field.equalsIgnoreCase("id")) {
                    errInfo.add(field);
                }
            });

            if (CollectionUtils.isNotEmpty(errInfo)) {
                addErrMsg("3", errMsg, sheetName, 5, errInfo);
                errInfo.clear();
            }

        }

    }
}
