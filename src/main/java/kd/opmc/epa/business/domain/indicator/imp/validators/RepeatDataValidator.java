/*
 * Checks imported indicator rows for repeated values and drops every bill that repeats one. For
 * each bill it looks up the sheet's area configuration to map field numbers to their custom
 * display names. It then walks each row of the bill's data and records the first Excel row index
 * seen for every value of the fields id, indctrname, indctrnumber and keyactname. A later row with
 * an already recorded value writes a row log entry naming that earlier row and the field, and the
 * whole bill is removed from the list passed in. The seen values are kept in tempMap per sheet, so
 * they build up across every bill checked by the same instance.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;

public final class RepeatDataValidator extends InnerValidateHandler {

    private final static Log LOGGER = LogFactory.getLog(RepeatDataValidator.class);

    /**
     * Keyed by sheet name, then by unique-key field, holding a Map from the field value's string
     * form to the Excel row index where that value first appeared.
     */
    private Map<String /*sheetName*/, Map<String /*fieldName*/, Object>> tempMap;

    private Map<String /*sheetName*/, List<String> /*unq field*/> uniqueKeyFieldsFormatMap;

    private ImportContext importContext;

    public RepeatDataValidator(IndImportStart importStart) {
        importContext = importStart.getImportContext();
        // Both maps are sized from the number of sheets, since their outer keys are sheet names.
        tempMap = Maps.newHashMapWithExpectedSize(importContext.getSheetRowCountMap().size());
        uniqueKeyFieldsFormatMap = Maps.newHashMapWithExpectedSize(importContext.getSheetRowCountMap().size());
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A ListIterator is used so a failing bill can be removed with iterator.remove() while the
        // list is being walked.
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        // 逐行校验：存在重复字段值的数据从导入数据中移除

        List<String> uniqueKeyFieldsMapdsFormat = Lists.newArrayListWithCapacity(1);
        // ID
        uniqueKeyFieldsMapdsFormat.add("id");
        // 指标名称
        uniqueKeyFieldsMapdsFormat.add("indctrname");
        // 指标编号
        uniqueKeyFieldsMapdsFormat.add("indctrnumber");
        // 关键行为名称
        uniqueKeyFieldsMapdsFormat.add("keyactname");

        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();

            // 导入指标的区域配置 是不同的实体 需要根据sheet名获取
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            // The area config for the sheet must hold "areaRegId" and "confid"; the registration
            // id selects which configuration entity is queried.
            Long areaRegId = (Long) areaMap.get("areaRegId");
            String entityName = IndAreaRegEnum.get(areaRegId).getAreaConfEntity();

            // 根据区域配置查询字段自定义名
            Long areaConf = (Long) areaMap.get("confid");
            HRBaseServiceHelper areaConfServiceHelper = new HRBaseServiceHelper(entityName);
            DynamicObject areaConfObj = areaConfServiceHelper.queryOne(areaConf);
            DynamicObjectCollection entryEntity = areaConfObj.getDynamicObjectCollection("entryentity");
            // Maps each area field number to its custom name; if a field number appears twice, the
            // later entry wins.
            Map<String, String> customMap = entryEntity.stream()
                    .collect(Collectors.toMap(x -> x.getString("areafield.number"), y -> y.getString("fieldcustname"), (v1, v2) -> v2));

            // An AtomicBoolean is used because the flag is set inside the forEach lambda, where a
            // plain local cannot be assigned.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            next.getData().forEach((key, val) -> {
                // A JSONArray value is used as is and a single JSONObject is wrapped in a
                // one-element array; any other value leaves the array empty and is not checked.
                JSONArray array = new JSONArray(1);
                if(val instanceof JSONArray) {
                    array = (JSONArray) val;
                } else if(val instanceof JSONObject) {
                    array.add(val);
                }
                for (Object item: array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    // value肯定为JSONObject
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    StringBuilder tmpKey = new StringBuilder();
                    for (String field : uniqueKeyFieldsMapdsFormat) {
                        Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, field);
                        // Null values are skipped, so empty cells never count as repeats.
                        if (objectValue != null) {
                            // Example: on sheet S, row 8 has indctrnumber "N1", which is stored as
                            // {"N1": 8}; when row 12 also has "N1", the stored row 8 is found and
                            // the tip reports a repeat with row 8.
                            Map<String, Object> hashMap = tempMap.getOrDefault(sheetName, Maps.newHashMapWithExpectedSize(16));
                            Map<String, Integer> fieldMap = (Map<String, Integer>) hashMap.get(field);
                            if (fieldMap == null) {
                                fieldMap = new HashMap<>(16);
                                fieldMap.put(objectValue.toString(), index);
                                hashMap.put(field, fieldMap);
                                tempMap.put(sheetName, hashMap);
                                continue;
                            }
                            fieldMap = (Map<String, Integer>) hashMap.get(field);
                            Integer row = fieldMap.get(objectValue.toString());
                            if (row == null) {
                                fieldMap.put(objectValue.toString(), index);
                                continue;
                            }
                            // 报错：字段值重复
                            String customName = "id".equals(field) ? "ID" : customMap.get(field);
                            String tip = ResManager.loadKDString("与第{0}行数据的{1}重复。",
                                    "RepeatDataValidator_0",
                                    "opmc-epa-business", row, customName);
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(),
                                    index, tip);
                            // Every repeated value logs its own line, but the flag only marks the
                            // bill for one removal.
                            canRemove.set(true);
                        }
                    }
                }
            });
            // The whole bill is dropped, not just the row that repeats.
            if (canRemove.get()) {
                iterator.remove();
            }

        }
    }

}
