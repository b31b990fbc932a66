/*
 * Reads the sheets of an indicator import workbook for IndParser. The template's header rows give
 * the layout: row 3 names the field of every column and row 5 its caption (see IndConstant). Every
 * non-empty row from row 6 on becomes one ImportBillData of the sheet's area entity: its data maps
 * the entity number to the row as JSON, with "$excelIndex" holding the one-based Excel row and
 * dotted keys such as "indctrtype.number" nested as {"indctrtype": {"number": ...}}. Number cells
 * are read as BigDecimal and boolean cells as Boolean, everything else as trimmed text. A row with
 * an id is an update of that stored row, so the id is its pk; other rows get a new id. The bills
 * go onto the parser queue as they are read; before the first one, the column letters, captions
 * and template fields of the sheet are registered in the import context, where the validators
 * look them up when they write a cell's error. Empty rows are recorded in the import log, merged
 * regions per sheet in getMergeCellList, and a sample of each sheet's first bills feeds the size
 * estimate of large files.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.task.BillDataSizeAssessTask;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndParser;

import org.xml.sax.SAXException;

public class ExcelImportSheetHandler extends AbstractSheetHandler {

    private static final Log LOGGER = LogFactory.getLog(ExcelImportSheetHandler.class);

    private final IndParser parser;

    private final IndImportStart importStart;

    private final ImportContext importContext;

    /**
     * Merged regions of every sheet read, by sheet name.
     */
    private final Map<String, List<String>> mergeCellList = new ConcurrentHashMap<>(4);

    // 以下为当前sheet的解析状态
    private String entityName;

    private final Map<Integer, String> fieldKeys = new TreeMap<>();

    private final Map<Integer, String> fieldNames = new HashMap<>(16);

    private boolean headerRegistered;

    private int billIndex;

    private Set<Integer> emptyRows = new TreeSet<>();

    public ExcelImportSheetHandler(IndParser parser) {
        this.parser = parser;
        this.importStart = parser.getImportStart();
        this.importContext = importStart.getImportContext();
        if (importContext.getTplFieldConfig() == null) {
            importContext.setTplFieldConfig(new ConcurrentHashMap<>(4));
        }
    }

    public Map<String, List<String>> getMergeCellList() {
        return mergeCellList;
    }

    /**
     * Reading stops before the next sheet once the import is stopped.
     */
    @Override
    public boolean isInterrupt() {
        return importStart.getStoppedFlag();
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        fieldKeys.clear();
        fieldNames.clear();
        headerRegistered = false;
        billIndex = 0;
        emptyRows = new TreeSet<>();
        Map<String, Object> areaMap = importContext.getAreaConfigMap().get(getCurrentSheetName());
        entityName = areaMap == null ? null : (String) areaMap.get("entityName");
        if (entityName == null && importContext.getSheetEntityMap() != null) {
            entityName = importContext.getSheetEntityMap().get(getCurrentSheetName());
        }
    }

    @Override
    public void endDocument() throws SAXException {
        registerHeader();
        mergeCellList.put(getCurrentSheetName(), new ArrayList<>(getMergeCells()));
        if (!emptyRows.isEmpty()) {
            importContext.getImportLog().addEmptyRowIndex(getCurrentSheetName(), emptyRows);
        }
        super.endDocument();
    }

    @Override
    public void handleRow(ParsedRow parsedRow) {
        if (importStart.getStoppedFlag()) {
            return;
        }
        int rowNum = parsedRow.getRowNum();
        if (rowNum == IndConstant.ENTITY_ROW_INDEX) {
            if (entityName == null) {
                entityName = parsedRow.getValues().values().stream().filter(value -> !value.trim().isEmpty())
                        .map(CommonUtil::getSplitValue).findFirst().orElse(null);
            }
        } else if (rowNum == IndConstant.FIELD_KEY_ROW_INDEX) {
            parsedRow.getValues().forEach((col, key) -> {
                if (!key.trim().isEmpty()) {
                    fieldKeys.put(col, key.trim());
                }
            });
        } else if (rowNum == IndConstant.FIELD_NAME_ROW_INDEX) {
            parsedRow.getValues().forEach((col, name) -> fieldNames.put(col, name.trim()));
        } else if (rowNum >= IndConstant.DATA_START_ROW_INDEX) {
            registerHeader();
            parseDataRow(parsedRow);
        }
    }

    /**
     * Registers, once per sheet, the column letter of every field key, the caption of every
     * column letter and the template field of every first-level key, under the sheet name and
     * under the entity number.
     */
    private void registerHeader() {
        if (headerRegistered) {
            return;
        }
        headerRegistered = true;
        Map<String, String> cellIndex = new LinkedHashMap<>(fieldKeys.size());
        Map<String, String> cellName = new LinkedHashMap<>(fieldKeys.size());
        Map<String, DynamicObject> tplFields = new ConcurrentHashMap<>(fieldKeys.size());
        fieldKeys.forEach((col, key) -> {
            String letter = CommonUtil.tranDecimalToBase26(col + 1);
            cellIndex.put(key, letter);
            String name = fieldNames.get(col);
            cellName.put(letter, name == null ? key : name);
            String levelOneKey = MethodUtil.getLevelOneKey(key);
            DynamicObject tplField = tplFields.computeIfAbsent(levelOneKey, k -> new DynamicObject());
            tplField.set("number", levelOneKey);
            tplField.set("name", name == null ? key : name);
            tplField.set("imptattr", key.contains(".") ? MethodUtil.getLastKey(key) : "");
        });
        String sheetName = getCurrentSheetName();
        importContext.setCellIndexOfEntities(sheetName, cellIndex);
        importContext.setCellNameIndexOfEntities(sheetName, cellName);
        importContext.getTplFieldConfig().put(sheetName, tplFields);
        if (entityName != null && !entityName.equals(sheetName)) {
            importContext.setCellIndexOfEntities(entityName, cellIndex);
            importContext.setCellNameIndexOfEntities(entityName, cellName);
            importContext.getTplFieldConfig().put(entityName, tplFields);
        }
    }

    private void parseDataRow(ParsedRow parsedRow) {
        int excelIndex = parsedRow.getRowNum() + 1;
        importContext.addParserCount();
        JSONObject rowJson = new JSONObject();
        rowJson.put("$excelIndex", excelIndex);
        boolean hasValue = false;
        for (Map.Entry<Integer, String> field : fieldKeys.entrySet()) {
            String text = parsedRow.get(field.getKey());
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            putValue(rowJson, field.getValue(), typedValue(text, parsedRow.getType(field.getKey())));
            hasValue = true;
        }
        if (!hasValue || entityName == null) {
            emptyRows.add(excelIndex);
            return;
        }
        JSONObject data = new JSONObject();
        data.put(entityName, rowJson);
        String sheetName = getCurrentSheetName();
        ImportBillData billData = new ImportBillData(entityName, data, sheetName, billIndex++, excelIndex, excelIndex);
        billData.setPkId(getPkId(rowJson.get("id")));
        importContext.addTotalBillCount(1);
        sampling(sheetName, billData);
        parser.putToOutQueue(billData, 100);
    }

    private static Object typedValue(String text, String type) {
        if (ParsedRow.TYPE_NUMBER.equals(type)) {
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException e) {
                return text.trim();
            }
        }
        if (ParsedRow.TYPE_BOOLEAN.equals(type)) {
            return Boolean.valueOf("TRUE".equalsIgnoreCase(text));
        }
        return text.trim();
    }

    /**
     * Puts the value under a dotted key as nested objects: "indctrtype.number" goes to
     * {"indctrtype": {"number": value}}.
     */
    private static void putValue(JSONObject row, String key, Object value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            row.put(key, value);
            return;
        }
        String head = key.substring(0, dot);
        Object nested = row.get(head);
        if (!(nested instanceof JSONObject)) {
            nested = new JSONObject();
            row.put(head, nested);
        }
        putValue((JSONObject) nested, key.substring(dot + 1), value);
    }

    /**
     * The id written in the row when it is a positive whole number, otherwise a new id.
     */
    private static Object getPkId(Object idValue) {
        if (idValue instanceof BigDecimal) {
            BigDecimal id = (BigDecimal) idValue;
            if (id.signum() > 0 && id.stripTrailingZeros().scale() <= 0 && id.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                return id.longValue();
            }
        } else if (idValue != null && idValue.toString().matches("^[1-9]\\d{0,17}$")) {
            return Long.parseLong(idValue.toString());
        }
        return ID.genLongId();
    }

    /**
     * Keeps the first bills of each sheet as a sample; once the sample is full and the file is
     * large, the sheet's data size is estimated on the import pool.
     */
    private void sampling(String sheetName, ImportBillData billData) {
        List<ImportBillData> samples = parser.getSheetDataSamplingMap()
                .computeIfAbsent(sheetName, key -> Collections.synchronizedList(new ArrayList<>()));
        if (samples.size() >= BillDataSizeAssessTask.COLLECT_BILL_DATA_THRESHOLD) {
            return;
        }
        samples.add(billData);
        if (samples.size() == BillDataSizeAssessTask.COLLECT_BILL_DATA_THRESHOLD
                && importContext.getFileSize() != null
                && importContext.getSheetRowCountMap() != null
                && importContext.getSheetRowCountMap().get(sheetName) != null
                && BillDataSizeAssessTask.canTriggerBillDataSizeAssess(importContext)) {
            try {
                importStart.getPool().submit(new BillDataSizeAssessTask(parser, new ArrayList<>(samples)));
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
    }
}
