/*
 * Checks the cell values of imported bills against the entity metadata and writes one row error
 * per failing cell to the import log. validate walks every entity payload of every bill and hands
 * each row object to iterateProp, which recurses into entry rows and routes each field to a phone
 * check, an e-mail check, or a general path. The general path is a long parse, then
 * ValidatorUtils.formatValidate, then the decimal/date range, text length and combo option checks.
 * Bills whose unique-key fields fail a format check have their start index gathered in
 * failedRowIndex for later duplicate checking.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 数据格式校验处理
 */
public final class FormatValidator extends InnerValidateHandler {
    // 唯一键字段校验失败的行号
    private Set<Integer> failedRowIndex = ConcurrentHashMap.newKeySet();

    /**
     * Returns the live set rather than a copy, so callers see indexes added by later validate
     * calls and can also change it.
     */
    public Set<Integer> getFailedRowIndex() {
        return failedRowIndex;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty batch, missing parameters, a disabled flag or a delete-template run all
        // end the method before any metadata is loaded, so nothing is logged.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        if (getDataValidateParams() == null) {
            return;
        }

        if (!getEnableFlag() || getDataValidateParams().getDeleteTemplate()) {
            return;
        }
        // Each bill's data maps an entity number to either a JSONArray of row objects or a single
        // row object; every element is cast to JSONObject, so any other element type fails with a
        // ClassCastException.
        billDataList.forEach(
                billData -> billData.getData().forEach((entityId, value) -> {
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
                    // Metadata and marks are looked up once per entity number, and the same values
                    // are shared by all rows of that entity and by their nested entries.
                    Map<String, String> marksMap = getDataValidateParams().getMarksMap(entityId);
                    if (value instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) value;
                        jsonArray.forEach(o -> iterateProp(entityId, entityType.getProperties(), (JSONObject) o, billData, importLog, marksMap));
                    } else {
                        iterateProp(entityId, entityType.getProperties(), (JSONObject) value, billData, importLog, marksMap);
                    }
                })
        );
    }

    private void iterateProp(String entityNumber, DataEntityPropertyCollection properties, JSONObject data, ImportBillData billData, ImportLog importLog, Map<String, String> marksMap) {
        // Errors for one field are collected here and the list is cleared after each log write, so
        // a message never carries over to the next field; each recursive entry call gets its own
        // list.
        ArrayList<String> errorCollect = Lists.newArrayListWithCapacity(16);
        for (IDataEntityProperty property : properties) {
            //分录单独处理
            if (property instanceof EntryProp) {
                JSONArray entryDataCollection = data.getJSONArray(property.getName());
                // A missing entry array is skipped; otherwise each entry row is validated with the
                // entry's own property set but the same entity number, bill and marks, so its
                // cells are resolved against the parent entity.
                if (entryDataCollection == null) continue;
                DataEntityPropertyCollection entryProperties = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                entryDataCollection.forEach(entryData -> iterateProp(entityNumber, entryProperties, (JSONObject) entryData, billData, importLog, marksMap));
            } else {
                //针对非分录字段的校验
                Object value = data.get(property.getName());
                // Null values are skipped entirely, so an empty cell never reaches the format,
                // range, length or combo checks.
                if (Objects.isNull(value)) continue;
                // Phone fields take precedence over e-mail fields, and both bypass the general
                // path, so neither is checked for range, length or combo options.
                if (getDataValidateParams().getNeedFormatTelFields(entityNumber) != null
                        && getDataValidateParams().getNeedFormatTelFields(entityNumber).contains(property.getName())) {
                    // The value is cast to String here, and only the first collected message is
                    // written to the log.
                    ValidatorUtils.checkTelFormat((String) value, errorCollect, getDataValidateParams().getCountryToAreaCode());
                    if (errorCollect.size() > 0) {
                        String cellIndex = getCellIndex(property.getName(), entityNumber);
                        DataValidateServiceHelper.writeRowErrorLog(
                                1,
                                importLog,
                                billData.getSheetName(),
                                billData.getStartIndex(),
                                billData.getEndIndex(),
                                data.getIntValue("$excelIndex"),
                                cellIndex,
                                errorCollect.get(0)
                        );
                        errorCollect.clear();
                    }
                } else if (getDataValidateParams().getNeedFormatEmailFields(entityNumber) != null && getDataValidateParams().getNeedFormatEmailFields(entityNumber).contains(property.getName())) {
                    ValidatorUtils.checkEmailFormat((String) value, errorCollect);
                    if (errorCollect.size() > 0) {
                        String cellIndex = getCellIndex(property.getName(), entityNumber);
                        DataValidateServiceHelper.writeRowErrorLog(
                                2,
                                importLog,
                                billData.getSheetName(),
                                billData.getStartIndex(),
                                billData.getEndIndex(),
                                data.getIntValue("$excelIndex"),
                                cellIndex,
                                getCellName(cellIndex, entityNumber),
                                value
                        );
                        errorCollect.clear();
                    }
                } else {
                    // A long field whose text does not parse is logged and then skipped with
                    // continue, so formatValidate and the length and combo checks never run for
                    // it. For example, "12a" fails to parse and is logged, and no further message
                    // is written for that cell.
                    if (property instanceof LongProp) {
                        try {
                            Long.parseLong(data.getString(property.getName()));
                        } catch (NumberFormatException e){
                            String cellIndex = getCellIndex(property.getName(), entityNumber);
                            DataValidateServiceHelper.writeRowErrorLog(
                                    3,
                                    importLog,
                                    billData.getSheetName(),
                                    billData.getStartIndex(),
                                    billData.getEndIndex(),
                                    data.getIntValue("$excelIndex"),
                                    cellIndex,
                                    getCellName(cellIndex, entityNumber),
                                    data.get(property.getName()));
                            // 用于特殊重复字段校验
                            Map<String, List<String>> uniqueKeyFieldsMap = getDataValidateParams().getUniqueKeyFieldsMap();
                            if (uniqueKeyFieldsMap != null) {
                                List<String> uniqueKey = uniqueKeyFieldsMap.get(entityNumber);
                                if (ObjectUtils.isNotEmpty(uniqueKey) && uniqueKey.contains(property.getName())) {
                                    failedRowIndex.add(billData.getStartIndex());
                                }
                            }
                            continue;
                        }
                    }
                    // Any messages that formatValidate adds to errorCollect decide whether the
                    // range check runs; the length and combo checks below run either way.
                    ValidatorUtils.formatValidate(data, errorCollect, property, marksMap);
                    if (errorCollect.size() > 0) {
                        String cellIndex = getCellIndex(property.getName(), entityNumber);
                        DataValidateServiceHelper.writeRowErrorLog(
                                3,
                                importLog,
                                billData.getSheetName(),
                                billData.getStartIndex(),
                                billData.getEndIndex(),
                                data.getIntValue("$excelIndex"),
                                cellIndex,
                                getCellName(cellIndex, entityNumber),
                                value
                        );
                        // 用于特殊重复字段校验
                        Map<String, List<String>> uniqueKeyFieldsMap = getDataValidateParams().getUniqueKeyFieldsMap();
                        // Same unique-key marking as in the long branch, so failedRowIndex records
                        // format failures from both paths.
                        if (uniqueKeyFieldsMap != null) {
                            List<String> uniqueKey = uniqueKeyFieldsMap.get(entityNumber);
                            if (ObjectUtils.isNotEmpty(uniqueKey) && uniqueKey.contains(property.getName())) {
                                failedRowIndex.add(billData.getStartIndex());
                            }
                        }
                        errorCollect.clear();
                    } else {
                        // 校验字段是否在字段范围
                        checkFieldValueRange(entityNumber, data, billData, importLog, property, data.get(property.getName()), value);
                    }
                    // 校验文本型字段的长度
                    checkTextFieldLength(entityNumber, data, billData, importLog, property, value);
                    // 校验下拉框组合字段的值
                    checkMulComboField(entityNumber, importLog, billData, data, property, value);
                }
            }
        }
    }

    private void checkMulComboField(String entityNumber, ImportLog importLog, ImportBillData billData, JSONObject data, IDataEntityProperty property, Object keyValue)    {
        // Built fresh on every call, so the option table is rebuilt for every checked cell of a
        // combo field.
        Map<String, Map<String, Object>> comboItems = new HashMap<>(16);
        if(property instanceof ComboProp)
        {
            Map<String, Object> itmes = new HashMap<>(16);
            comboItems.put(property.getName(), itmes);
            ComboProp temp = (ComboProp) property;
            for(ValueMapItem item : temp.getComboItems()) {
                // Keys are the localized display names and values are the stored option values; if
                // two items share a display name, the later item overwrites the earlier one.
                itmes.put(item.getName().getLocaleValue(), item.getValue());
            }
            // 校验下拉框组合字段的值，非法的下拉选项值
            boolean isValidCombo = true;
            // Values containing a full-width comma are split on it first; otherwise an ASCII comma
            // is tried; a value with neither is looked up whole.
            if(!comboItems.isEmpty() && comboItems.containsKey(property.getName())) {
                Map<String, Object> fieldVal = comboItems.get(property.getName());
                String comboVal = keyValue.toString();
                if(comboVal.contains("，")) {
                    isValidCombo = checkComboValue(fieldVal, comboVal, "，");
                }
                else if(comboVal.contains(",")) {
                    isValidCombo = checkComboValue(fieldVal, comboVal, ",");
                }
                else {
                    // The lookup uses keyValue itself as the key, so a value that is not a String
                    // matches only if it equals a display name. ObjectUtils.isEmpty also treats an
                    // empty stored value as invalid.
                    Object returnVal = fieldVal.get(keyValue);
                    if(ObjectUtils.isEmpty(returnVal)) {
                        isValidCombo = false;
                    }
                }
            }
            if(!isValidCombo) {
                String cellIndex = getCellIndex(property.getName(), entityNumber);
                // The row argument here is the row's $excelIndex, as in the other checks. The
                // shown value is cut to 30 characters.
                DataValidateServiceHelper.writeRowErrorLog(
                        22,
                        importLog,
                        billData.getSheetName(),
                        billData.getStartIndex(),
                        billData.getEndIndex(),
                        data.getIntValue("$excelIndex"),
                        cellIndex,
                        getCellName(cellIndex, entityNumber),
                        optimizeTipsValue(keyValue.toString()));
            }
        }
    }

    // 多选下拉框数据校验
    private boolean checkComboValue(Map<String, Object> fieldVal, String comboVal, String dot)    {
        // The whole string is tried first, so an option whose own display name contains the
        // separator still passes. For example, with options Red and Blue, "Red,Blue" splits into
        // two hits and is valid, while "Red,Green" fails at Green.
        Object val0 = fieldVal.get(comboVal);
        if(!Objects.isNull(val0)) {
            return true;
        }
        // String.split drops trailing empty parts, so "Red," is checked only as Red, but a leading
        // or doubled separator leaves an empty part that must itself be a display name.
        String[] split = comboVal.split(dot);
        for(String str: split) {
            // Stored option values are cast to String here, so a non-String value throws a
            // ClassCastException instead of returning false.
            String val = (String) fieldVal.get(str);
            if(Objects.isNull(val)) {
                return false;
            }
        }
        return true;
    }

    private void checkFieldValueRange(String entityNumber, JSONObject data, ImportBillData billData, ImportLog importLog, IDataEntityProperty property, Object value, Object oldValue) {
        if(Objects.isNull(value)) {
            return;
        }
        if(property instanceof DecimalProp) {
            // checkScope decides the range; an out-of-range value is logged with the property's
            // data scope, and the digit check below is skipped.
            if (!((DecimalProp)property).checkScope(value)) {
                String cellIndex = getCellIndex(property.getName(), entityNumber);
                DataValidateServiceHelper.writeRowErrorLog(
                        25,
                        importLog,
                        billData.getSheetName(),
                        billData.getStartIndex(),
                        billData.getEndIndex(),
                        data.getIntValue("$excelIndex"),
                        cellIndex,
                        getCellName(cellIndex, entityNumber),
                        optimizeTipsValue(value.toString()),
                        ((DecimalProp)property).getDataScope());
            }
            else {
                String valueTemp = String.valueOf(value);
                // precision代表总位数, scale代表小数位数
                int integerPlaces = ((DecimalProp) property).getPrecision() - ((DecimalProp) property).getScale();
                int decimalPlaces = ((DecimalProp) property).getScale();
                // 未设置精度时不校验
                if(integerPlaces == 0 && decimalPlaces == 0) {
                    return;
                }
                // 科学计数法
                if (valueTemp.contains("E")) {
                    // Only an upper-case E is expanded, e.g. "1.5E3" becomes "1500" before
                    // matching; a lower-case exponent is matched as is and fails.
                    valueTemp = new BigDecimal(valueTemp).toPlainString();
                }
                Pattern pattern;
                if (decimalPlaces > 0) {
                    // Either digits with a fraction or plain digits are accepted, each with an
                    // optional sign; at least one digit is needed on each side of the point, so
                    // ".5" and "5." fail.
                    pattern = Pattern.compile("^[-+]?([0-9]{1," + integerPlaces + "})" + "[.]" + "([0-9]{1," + decimalPlaces + "})$" + "|" + "^[-+]?[0-9]{1," + integerPlaces + "}$");
                } else {
                    pattern = Pattern.compile("^[-+]?[0-9]{1," + integerPlaces + "}$");
                }
                Matcher matcher = pattern.matcher(valueTemp);
                if(!matcher.matches()) {
                    String cellIndex = getCellIndex(property.getName(), entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(
                            28,
                            importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(),
                            billData.getEndIndex(),
                            data.getIntValue("$excelIndex"),
                            cellIndex,
                            getCellName(cellIndex, entityNumber),
                            optimizeTipsValue(value.toString()),
                            integerPlaces,
                            decimalPlaces);
                    // The digit check returns on failure; on success control falls through to the
                    // date check, which skips decimal properties.
                    return;
                }
            }
        }
        if(property instanceof DateTimeProp) {
            // Only Timestamp values are checked; dates at or after 3000-01-01 00:00:00 in the
            // JVM's time zone are logged, while other value types pass unchecked.
            if(value instanceof Timestamp) {
                Timestamp max = Timestamp.valueOf("3000-01-01 00:00:00");
                // The message shows the earlier-read value, cut to 30 characters, rather than the
                // Timestamp.
                if(max.before((Timestamp)value) || max.equals((Timestamp)value)) {
                    String cellIndex = getCellIndex(property.getName(), entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(
                            36,
                            importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(),
                            billData.getEndIndex(),
                            data.getIntValue("$excelIndex"),
                            cellIndex,
                            getCellName(cellIndex, entityNumber),
                            optimizeTipsValue(oldValue.toString()));
                }
            }
        }
    }

    private void checkTextFieldLength(String entityNumber, JSONObject data, ImportBillData billData, ImportLog importLog, IDataEntityProperty property, Object value) {
        if(Objects.isNull(value)) {
            return;
        }
        // 未设置长度的 _tag 字段不校验
        if(property.getName().endsWith("_tag") && ((TextProp) property).getMaxLenth() == 0
                && ((TextProp) property).getMinLenth() == 0) {
            return;
        }
        // The multi-language case is tested before plain text, so such fields take this branch and
        // never reach the plain-text branch; this branch has its own skip when both limits are zero.
        if(property instanceof MuliLangTextProp) {
            int maxLenth = ((TextProp)property).getMaxLenth();
            int minLenth = ((TextProp)property).getMinLenth();
            if(maxLenth == 0 && minLenth == 0) {
                return;
            }
            // When stored as a JSONObject, each entry is checked on its own and logged against the
            // cell "name.key", so one cell can produce several messages; null entries are ignored.
            if(data.get(property.getName()) instanceof JSONObject) {
                data.getJSONObject(property.getName()).forEach((fieldKey, fieldValue) -> {
                    if(Objects.isNull(fieldValue)) {
                        return;
                    }
                    // Length is String.length(), counting UTF-16 units, and the bounds are
                    // inclusive. With min 2 and max 5, "ab" and "abcde" pass while "a" and
                    // "abcdef" fail, and the range is shown as "[2,5]".
                    if (fieldValue.toString().length() > maxLenth || fieldValue.toString().length() < minLenth) {
                        String cellIndex = getCellIndex(property.getName().concat(".").concat(fieldKey), entityNumber);
                        DataValidateServiceHelper.writeRowErrorLog(
                                21,
                                importLog,
                                billData.getSheetName(),
                                billData.getStartIndex(),
                                billData.getEndIndex(),
                                data.getIntValue("$excelIndex"),
                                cellIndex,
                                getCellName(cellIndex, entityNumber),
                                optimizeTipsValue(fieldValue.toString()),
                                "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));
                    }
                });
            }
            else {
                if(value.toString().length() > maxLenth || value.toString().length() < minLenth) {
                    String cellIndex = getCellIndex(property.getName(), entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(
                            21,
                            importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(),
                            billData.getEndIndex(),
                            data.getIntValue("$excelIndex"),
                            cellIndex,
                            getCellName(cellIndex, entityNumber),
                            optimizeTipsValue(value.toString()),
                            "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));
                }
            }
        }
        else if(property instanceof TextProp) {
            int maxLenth = ((TextProp)property).getMaxLenth();
            int minLenth = ((TextProp)property).getMinLenth();
            // Plain text fields with both limits at zero are not length-checked.
            if(maxLenth == 0 && minLenth == 0) {
                return;
            }
            if(value.toString().length() > maxLenth || value.toString().length() < minLenth) {
                String cellIndex = getCellIndex(property.getName(), entityNumber);
                DataValidateServiceHelper.writeRowErrorLog(
                        21,
                        importLog,
                        billData.getSheetName(),
                        billData.getStartIndex(),
                        billData.getEndIndex(),
                        data.getIntValue("$excelIndex"),
                        cellIndex,
                        getCellName(cellIndex, entityNumber),
                        optimizeTipsValue(value.toString()),
                        "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));
            }
        }
    }

    private String optimizeTipsValue(String fieldValue) {
        // Values longer than 30 characters are cut to their first 30 and "..." is appended, so a
        // 45-character value is shown as 33 characters; shorter values are returned unchanged.
        if(fieldValue.length() > 30) {
            fieldValue = fieldValue.substring(0, 30).concat("...");
        }
        return fieldValue;
    }
}
