/*
 * Checks imported indicator bills for required fields and for start/end range pairs, writing row
 * errors to the import log without removing any bill. validate does nothing when the list is
 * empty, the flag is off, params are missing or the params mark a delete template. Otherwise it
 * feeds each row object of each bill's data, single or in an array, to checkData with the
 * required-field list configured for the bill's sheet. checkData runs checkMustFillField per
 * required field, descending into entry arrays for entry properties. It then runs checkRangeFields
 * for date pairs (base code 12) and time pairs (base code 15) on the header object and on each row
 * array carrying "$excelIndex". Cell positions and names come from the inherited getCellIndex and
 * getCellName.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 必填验证（json格式数据）
 */
public final class MustFillInValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(MustFillInValidator.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * 数据导入必填校验
     *
     * @param billDataList
     * @param importLog
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // 开关及删除模板校验
        if (!this.getEnableFlag() || Objects.isNull(this.getDataValidateParams()) || this.getDataValidateParams().getDeleteTemplate()) {
            return;
        }
        // Required fields are keyed by sheet name, and checkData is handed the list for the bill's
        // sheet whatever the data entry key.
        Map<String, List<IDataEntityProperty>> entity2MustFillInFields = this.getDataValidateParams().getEntity2MustFillInFields();
        // 获取数据体
        for (ImportBillData billData : billDataList
        ) {
            Map<String, Object> data = billData.getData();
            // 键值对
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String sheetName = billData.getSheetName();
                String entityNum = entry.getKey();
                // Each value is either a JSON array of row objects or one row object; any other
                // type fails the cast.
                Object dataJson = entry.getValue();
                // 多分录数据
                if (dataJson instanceof JSONArray) {
                    // 校验每个分录提出错误
                    for (Object rowData : (JSONArray) dataJson) {
                        checkData(entityNum, billData, importLog, entity2MustFillInFields.get(sheetName), (JSONObject) rowData);
                    }
                } else {
                    // 单层级数据
                    checkData(entityNum, billData, importLog, entity2MustFillInFields.get(sheetName), (JSONObject) dataJson);
                }
            }

        }
    }

    /**
     * A null field list means the sheet has no required fields, and nothing, not even the range
     * checks, is run.
     */
    private void checkData(String entityNum, ImportBillData billData, ImportLog importLog, List<IDataEntityProperty> entityOfMustFillFields, JSONObject dataJson) {
        if (entityOfMustFillFields == null) {
            return;
        }
        // 可能有空值
        entityOfMustFillFields.remove(null);
        entityOfMustFillFields.forEach(fieldProp -> {
            String fieldKey = fieldProp.getName();
            // Fields of an entry are looked up in the JSON array named after their parent entry
            // and checked on each element; a missing array means no check.
            if (fieldProp.getParent() instanceof EntryType) {
                JSONArray entryJsonArray = dataJson.getJSONArray(fieldProp.getParent().getName());
                if (entryJsonArray != null) {
                    entryJsonArray.forEach(entryJsonOb -> checkMustFillField(entityNum, billData, importLog, fieldProp, (JSONObject) entryJsonOb, fieldKey));
                }
            } else {
                checkMustFillField(entityNum, billData, importLog, fieldProp, dataJson, fieldKey);
            }
        });
        // 指标日期开始-结束范围校验 - 头实体
        checkRangeFields(entityNum, billData, importLog, 12, getDataValidateParams().getDateRangeFields(billData.getMainEntityId()), dataJson);
        // 指标时间开始-结束范围校验 - 头实体
        checkRangeFields(entityNum, billData, importLog, 15, getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()), dataJson);
        // 指标日期及时间开始-结束范围校验 - 按行
        dataJson.values().stream().filter(value -> value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).getJSONObject(0).containsKey("$excelIndex")).forEach(arrayValue -> ((JSONArray) arrayValue).forEach(rowJson -> {
            // Only nested arrays whose first element carries "$excelIndex" are treated as
            // spreadsheet rows and checked pair by pair.
            checkRangeFields(entityNum, billData, importLog, 12, getDataValidateParams().getDateRangeFields(billData.getMainEntityId()), (JSONObject) rowJson);
            checkRangeFields(entityNum, billData, importLog, 15, getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()), (JSONObject) rowJson);
        }));
    }

    /**
     * Keys of rangeFields are start fields and values are end fields. With base code 12, a start
     * without an end logs 12 at the end cell. An end without a start logs 13 at the start cell.
     * Both present with the start after the end logs 14 via compareDateOrTime.
     */
    private void checkRangeFields(String entityNum, ImportBillData billData, ImportLog importLog, int errType, Map<String, String> rangeFields, JSONObject dataJson) {
        // 没有范围不校验
        if (rangeFields == null) {
            return;
        }
        rangeFields.forEach((key, value) -> {
            if (dataJson.containsKey(key) && !dataJson.containsKey(value)) {
                String cellIndex = getCellIndex(value, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(errType, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(),
                        dataJson.getIntValue("$excelIndex"),
                        cellIndex,
                        getCellName(cellIndex, entityNum));
            } else if (!dataJson.containsKey(key) && dataJson.containsKey(value)) {
                String cellIndex = getCellIndex(key, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(errType + 1, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(),
                        dataJson.getIntValue("$excelIndex"),
                        cellIndex,
                        getCellName(cellIndex, entityNum));
            } else {
                // Reached when both or neither field is present; the comparison acts only when
                // both are.
                compareDateOrTime(entityNum, billData, importLog, errType, dataJson, key, value);
            }
        });
    }

    private void compareDateOrTime(String entityNum, ImportBillData billData, ImportLog importLog, int errType, JSONObject dataJson, String key, String value) {
        if (dataJson.containsKey(key) && dataJson.containsKey(value)) {
            // Timestamp.after is strict, so equal start and end dates pass.
            if (errType == 12 && dataJson.getTimestamp(key).after(dataJson.getTimestamp(value))) {
                DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(),
                        dataJson.getIntValue("$excelIndex"),
                        getCellIndex(key, entityNum),
                        getCellIndex(value, entityNum));
            } else if (errType == 15 && LocalTime.parse(dataJson.getString(key)).isAfter(LocalTime.parse(dataJson.getString(value)))) {
                // For times, LocalTime.parse needs ISO text such as "09:30" and throws on anything
                // else; a start after the end logs code 17.
                DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(),
                        dataJson.getIntValue("$excelIndex"),
                        getCellIndex(key, entityNum),
                        getCellIndex(value, entityNum));
            }
        }
    }

    /**
     * Returns true only for the indctrtype field when its object is absent or has a null number,
     * so a category given without a number counts as empty.
     */
    private boolean checkIndctrType(JSONObject dataJsonValue, String fieldKey) {
        if ("indctrtype".equals(fieldKey)) {
            JSONObject type = dataJsonValue.getJSONObject(fieldKey);
            if (Objects.isNull(type)) {
                return Boolean.TRUE;
            } else
                return Objects.isNull(type.get("number"));
        }
        return Boolean.FALSE;
    }

    private void checkMustFillField(String entityNum, ImportBillData billData, ImportLog importLog,
                                    IDataEntityProperty fieldProp, JSONObject dataJsonValue, String fieldKey) {
        // getIntValue returns 0 when the object has no "$excelIndex", as for header-level objects.
        int rowIndex = dataJsonValue.getIntValue("$excelIndex");
        LOGGER.info("============rowIndex:{}, fieldKey:{}, value:{}", rowIndex, fieldKey, dataJsonValue.get(fieldKey));
        // 为空的字段
        if (!dataJsonValue.containsKey(fieldKey) || Objects.isNull(dataJsonValue.get(fieldKey)) || checkIndctrType(dataJsonValue, fieldKey)) {
            // 指标分类
            if ("indctrtype".equals(fieldKey)) {
                // The error points at the category's number column rather than at the object
                // itself.
                fieldKey = fieldKey + ".number";
            }
            // An empty interval score is only reported when the evaluation mode calls for it. No
            // mode value, or a mode whose label matches the SYS_INPUT item, means no error. If the
            // entity has no evalmode property, the error is always logged.
            if ("intervalscore".equals(fieldKey)) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                IDataEntityProperty evalModeProp = mainEntityType.getProperties().stream().filter(x -> x.getName().equals("evalmode")).findFirst().orElse(null);
                if (evalModeProp != null) {
                    // Assumes evalmode is a combo property; the cast fails otherwise.
                    List<ValueMapItem> comboItems = ((ComboProp) evalModeProp).getComboItems();
                    Object evalMode = ImportServiceHelper.getObjectValue(dataJsonValue, "evalmode");
                    if (evalMode == null) {
                        return;
                    }
                    // Matches the cell text against each item's label in the current locale, not
                    // against its stored value.
                    ValueMapItem item = comboItems.stream().filter(obj -> obj.getName().getLocaleValue().equals(evalMode.toString())).findFirst().orElse(null);
                    if (item != null && EvalModeEnum.SYS_INPUT.getCode().equals(item.getValue())) {
                        return;
                    }
                }
                // The reported column becomes intervalscore.name.
                fieldKey = fieldKey + ".name";
            }
            // Cell positions are first looked up with the sheet name as the entity id, then with
            // the entity number when that yields empty or the text "null".
            String cellIndex = getCellIndex(fieldKey, billData.getSheetName());
            if (HRStringUtils.isEmpty(cellIndex) || "null".equals(cellIndex)) {
                cellIndex = getCellIndex(fieldKey, entityNum);
            }

            LOGGER.info("============cellIndex:{},fieldKey:{}, entityNum:{}", cellIndex, fieldKey, entityNum);
            // The cell name follows the same two-step lookup.
            String cellName = getCellName(cellIndex, billData.getSheetName());
            if (HRStringUtils.isEmpty(cellName) || "null".equals(cellName)) {
                cellName = getCellName(cellIndex, entityNum);
            }
            LOGGER.info("============cellName:{},fieldKey:{}, entityNum:{}", cellName, fieldKey, entityNum);
            // Error code 0 is used for every missing required value.
            DataValidateServiceHelper.writeRowErrorLog(0, importLog, billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), rowIndex, cellIndex, cellName);
        } else if (fieldProp instanceof MuliLangTextProp) {
            if (dataJsonValue.get(fieldProp.getName()) instanceof JSONObject &&
                    StringUtils.isBlank(dataJsonValue.getJSONObject(fieldProp.getName()).getString(Lang.get().toString()))) {
                // 按照语言拼接的字段
                fieldKey = fieldKey + "." + Lang.get().toString();
                // Here the cell is looked up only under the entity number.
                String cellIndex = getCellIndex(fieldKey, entityNum);
                LOGGER.info("**************cellIndex:{},fieldKey:{}, entityNum:{}", cellIndex, fieldKey, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(0, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), rowIndex, cellIndex,
                        getCellName(cellIndex, entityNum));
            }
        }
    }
}
