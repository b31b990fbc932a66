/*
 * Writes the header rows and existing rows of one entity into a sheet of the indicator import
 * template, in the layout IndConstant describes: the hidden entity cell "<area name>#<entity>"
 * (row 0), the area title (row 1), "必填"/"选填" notes (row 2), the hidden field keys (row 3), the
 * caption of split fields (row 4) and the column captions (row 5), must-fill ones in red. Combo
 * columns get a dropdown of their option names from the data start row down; the option lists are
 * written into the validation itself, so the hidden dropdown sheet stays empty. writeHeader records
 * the column of every field in the data format, which writeData then fills from row 6 with the
 * rows already stored: combo values as their names, numbers as numbers, flags as 1/0, references
 * by their number or name, and ids as text so long ids keep every digit.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportDataWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportHeaderWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;
import kd.opmc.epa.business.domain.indicator.imp.entity.MergeColBO;
import kd.opmc.epa.business.domain.indicator.imp.util.ExcelUtil;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class GenImportTplHeaderWriter {

    /**
     * Key of a field's column in the data format's field properties.
     */
    private static final String COL_INDEX = "ColIndex";

    /**
     * Rows below the header that get the dropdowns of combo columns.
     */
    private static final int DROPDOWN_ROW_COUNT = 10000;

    private static final String PROJECT = "opmc-epa-business";

    private GenImportTplHeaderWriter() {
    }

    /**
     * A data format with the same entity, flags and field properties as the header format; the
     * columns are filled in by writeHeader.
     */
    public static ExportDataWriterFormat createExportDataWriteFormat(ExportHeaderWriterFormat headerFormat,
            boolean existMergeCol) {
        ExportDataWriterFormat dataFormat = new ExportDataWriterFormat();
        dataFormat.setEntityName(headerFormat.getEntityName());
        dataFormat.setMainEntityName(headerFormat.isMainEntityFlag() ? headerFormat.getEntityName()
                : headerFormat.getBelongEntityName());
        dataFormat.setMainEntityFlag(headerFormat.isMainEntityFlag());
        dataFormat.setEntryEntityFlag(headerFormat.getEntryEntityFlag());
        for (String field : headerFormat.getFields()) {
            Map<String, Object> property = headerFormat.getProperties().get(field);
            dataFormat.getFields().put(field, property == null ? new HashMap<>(4) : new HashMap<>(property));
        }
        for (ExportHeaderWriterFormat child : headerFormat.getNext()) {
            dataFormat.getNext().add(createExportDataWriteFormat(child, existMergeCol));
        }
        return dataFormat;
    }

    /**
     * Writes the header of the format and its children starting at column offset and returns the
     * column after the last one written.
     */
    public static int writeHeader(SXSSFWorkbook workbook, SXSSFSheet sheet, SXSSFSheet dropdownSheet,
            ExportSheetStyle styles, ExportHeaderWriterFormat format, int offset, ExportDataWriterFormat dataFormat,
            boolean existMergeCol) {
        int startCol = offset;
        int col = startCol;
        Map<String, MergeColBO> mergeFirstColMap = new HashMap<>(4);
        Map<String, MergeColBO> mergeLastColMap = new HashMap<>(4);
        SXSSFRow keyRow = ExcelUtil.getRow(sheet, IndConstant.FIELD_KEY_ROW_INDEX);
        SXSSFRow descRow = ExcelUtil.getRow(sheet, IndConstant.FIELD_DESC_ROW_INDEX);
        SXSSFRow groupRow = ExcelUtil.getRow(sheet, IndConstant.GROUP_NAME_ROW_INDEX);
        SXSSFRow nameRow = ExcelUtil.getRow(sheet, IndConstant.FIELD_NAME_ROW_INDEX);
        keyRow.setZeroHeight(true);
        List<String> fields = format.getFields();
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            Map<String, Object> property = format.getProperties().get(field);
            String caption = (String) property.get(ExportWriterBuilder.DISPLAY_NAME);
            boolean mustInput = Boolean.TRUE.equals(property.get(ExportWriterBuilder.MUST_INPUT));

            ExcelUtil.createCell(workbook, keyRow, col, styles.getDataStyle(true)).setCellValue(field);
            ExcelUtil.createCell(workbook, descRow, col, styles.getDescStyle()).setCellValue(mustInput
                    ? ResManager.loadKDString("必填", "GenImportTplHeaderWriter_0", PROJECT)
                    : ResManager.loadKDString("选填", "GenImportTplHeaderWriter_1", PROJECT));
            ExcelUtil.createCell(workbook, nameRow, col,
                    mustInput ? styles.getMustInputHeadStyle() : styles.getHeadTextStyle("CENTER")).setCellValue(caption);
            sheet.setColumnWidth(col, ExcelUtil.calcColumnWidth(caption, 0));

            // 拆分为多列的字段在分组行合并显示字段名
            String groupName = (String) property.get(ExportWriterBuilder.GROUP_NAME);
            if (groupName != null) {
                String groupKey = (String) property.get("propName");
                boolean first = i == 0 || !groupName.equals(format.getProperties().get(fields.get(i - 1)).get(ExportWriterBuilder.GROUP_NAME));
                if (first) {
                    MergeColBO mergeColBO = new MergeColBO(groupName, IndConstant.GROUP_NAME_ROW_INDEX,
                            IndConstant.GROUP_NAME_ROW_INDEX);
                    mergeFirstColMap.put(groupKey + "$first", mergeColBO);
                    mergeLastColMap.put(groupKey + "$last", mergeColBO);
                    ExcelUtil.buildMergeInfo(col, col, existMergeCol, mergeFirstColMap, mergeLastColMap, groupKey + "$first");
                } else {
                    ExcelUtil.buildMergeInfo(col, col, existMergeCol, mergeFirstColMap, mergeLastColMap, groupKey + "$last");
                }
                if (!existMergeCol) {
                    ExcelUtil.createCell(workbook, groupRow, col, styles.getHeadTextStyle("CENTER")).setCellValue(groupName);
                }
            } else if (!existMergeCol) {
                ExcelUtil.createCell(workbook, groupRow, col, styles.getHeadTextStyle("CENTER"));
            }

            if ("combo".equals(property.get(ExportWriterBuilder.INPUT_TYPE))) {
                addDropdown(sheet, property, col, format.getDropDownStartIndex());
            }
            Map<String, Object> dataField = dataFormat.getFields().get(field);
            if (dataField != null) {
                dataField.put(COL_INDEX, col);
            }
            col++;
        }
        if (existMergeCol) {
            // 合并分组标题，其余字段标题与分组行纵向合并
            Map<String, MergeColBO> mergeMap = new HashMap<>(mergeFirstColMap);
            ExcelUtil.doMerge(sheet, styles, col - 1, mergeMap, nameRow, startCol, true);
        }
        if (col > startCol) {
            SXSSFRow entityRow = ExcelUtil.getRow(sheet, IndConstant.ENTITY_ROW_INDEX);
            entityRow.setZeroHeight(true);
            entityRow.createCell(startCol).setCellValue(format.getDisplayName() + IndConstant.ENTITY_SPLIT
                    + format.getEntityName());
            SXSSFRow titleRow = ExcelUtil.getRow(sheet, IndConstant.TITLE_ROW_INDEX);
            SXSSFCell titleCell = ExcelUtil.createCell(workbook, titleRow, startCol, styles.getTitleStyle());
            titleCell.setCellValue(format.getDisplayName());
            if (col - 1 > startCol) {
                sheet.addMergedRegion(new CellRangeAddress(IndConstant.TITLE_ROW_INDEX, IndConstant.TITLE_ROW_INDEX,
                        startCol, col - 1));
            }
        }
        sheet.createFreezePane(0, IndConstant.DATA_START_ROW_INDEX);
        for (int i = 0; i < format.getNext().size() && i < dataFormat.getNext().size(); i++) {
            col = writeHeader(workbook, sheet, dropdownSheet, styles, format.getNext().get(i), col,
                    dataFormat.getNext().get(i), existMergeCol);
        }
        return col;
    }

    /**
     * A list of the combo's option names on the column's data rows.
     */
    @SuppressWarnings("unchecked")
    private static void addDropdown(SXSSFSheet sheet, Map<String, Object> property, int col, int startRow) {
        Map<String, String> items = (Map<String, String>) property.get(ExportWriterBuilder.COMBO_ITEMS);
        if (items == null || items.isEmpty()) {
            return;
        }
        DataValidationHelper helper = sheet.getDataValidationHelper();
        CellRangeAddressList regions = new CellRangeAddressList(startRow, startRow + DROPDOWN_ROW_COUNT - 1, col, col);
        DataValidation validation = helper.createValidation(
                helper.createExplicitListConstraint(items.values().toArray(new String[0])), regions);
        validation.setEmptyCellAllowed(true);
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /**
     * Writes the stored rows from the data start row on, each field into the column writeHeader
     * recorded for it.
     */
    @SuppressWarnings("unchecked")
    public static void writeData(DynamicObject[] datas, SXSSFWorkbook workbook, SXSSFSheet sheet,
            ExportSheetStyle styles, ExportDataWriterFormat dataFormat) {
        if (datas == null) {
            return;
        }
        for (int i = 0; i < datas.length; i++) {
            DynamicObject data = datas[i];
            SXSSFRow row = ExcelUtil.getRow(sheet, IndConstant.DATA_START_ROW_INDEX + i);
            for (Map.Entry<String, Map<String, Object>> field : dataFormat.getFields().entrySet()) {
                Object colIndex = field.getValue().get(COL_INDEX);
                if (!(colIndex instanceof Integer)) {
                    continue;
                }
                Object value = data.get(field.getKey());
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                if (value == null) {
                    continue;
                }
                Map<String, String> comboItems = (Map<String, String>) field.getValue().get(ExportWriterBuilder.COMBO_ITEMS);
                if (comboItems != null && comboItems.containsKey(value.toString())) {
                    value = comboItems.get(value.toString());
                }
                boolean number = value instanceof BigDecimal || value instanceof Double || value instanceof Float
                        || value instanceof Integer;
                SXSSFCell cell = ExcelUtil.createCell(workbook, row, (Integer) colIndex, styles.getDataStyle(!number));
                if (number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    cell.setCellValue((Boolean) value ? "1" : "0");
                } else if (value instanceof Date) {
                    cell.setCellValue(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
                } else {
                    cell.setCellValue(value.toString());
                }
            }
        }
    }
}
