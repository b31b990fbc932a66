/*
 * SAX handler for the sheets of an .xlsx package, driven sheet by sheet by ExcelReader. It turns
 * each <row> of a sheet's XML into a ParsedRow (zero-based row number, hidden flag, the text and
 * type of every cell by zero-based column) and passes it to handleRow. Merged cells, column
 * widths and list validations of the sheet are collected on the way; at the end of each sheet the
 * validations and the sheet's comments go to handleDataValidation and handleSheetComments.
 * Subclasses read an import (ExcelImportSheetHandler) or copy the rows into new streamed workbooks
 * (ExcelImportFailedSheetHandler); for the latter the helpers below build the target sheets,
 * copy rows, merges, widths, validations and comments, and shift every source column by
 * countIndex.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractSheetHandler extends DefaultHandler {

    private static final Log LOGGER = LogFactory.getLog(AbstractSheetHandler.class);

    /**
     * Key of the error text style in a styles map.
     */
    protected static final int ERROR_STYLE_KEY = -1;

    /**
     * Key of the success text style in a styles map.
     */
    protected static final int SUCCESS_STYLE_KEY = -2;

    /**
     * Whether the source sheet already has a free first column (for example a result column of an
     * earlier error file), so no column has to be shifted to make room for one.
     */
    protected boolean hasErrorRow;

    private List<String> allSheetNames = new ArrayList<>();

    private List<String> effectSheetNames;

    private SharedStringsTable sharedStringsTable;

    private StylesTable stylesTable;

    private String currentSheetName;

    /**
     * Comments of the sheets read so far, by sheet name.
     */
    private final Map<String, CommentsTable> sheetComments = new ConcurrentHashMap<>(4);

    // 以下为当前sheet的解析状态
    private ParsedRow currentRow;

    private int currentCol;

    private String currentCellType;

    private int currentCellStyle;

    private final StringBuilder text = new StringBuilder();

    private boolean inValue;

    private int lastRowNum;

    private int rowCount;

    private int colCount;

    private final List<String> mergeCells = new ArrayList<>();

    private final Map<Integer, Double> colWidths = new TreeMap<>();

    private Set<CellValidation> cellValidations = new LinkedHashSet<>();

    private CellValidation currentValidation;

    // ---- sheet setup, called by ExcelReader ----

    public List<String> getAllSheetNames() {
        return allSheetNames;
    }

    public void setAllSheetNames(List<String> allSheetNames) {
        this.allSheetNames = allSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public void setSharedStringsTable(SharedStringsTable sharedStringsTable) {
        this.sharedStringsTable = sharedStringsTable;
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    public void setCurrentSheetName(String currentSheetName) {
        this.currentSheetName = currentSheetName;
    }

    /**
     * Whether reading should stop before the next sheet; the base handler never stops.
     */
    public boolean isInterrupt() {
        return false;
    }

    public void addSheetComments(String sheetName, CommentsTable comments) {
        sheetComments.put(sheetName, comments);
    }

    /**
     * Number of columns of the current sheet: the highest cell column seen plus one.
     */
    public int getColCount() {
        return colCount;
    }

    /**
     * Number of rows of the current sheet: the highest row number seen plus one.
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Merged regions of the current sheet, as references such as "A2:C2".
     */
    protected List<String> getMergeCells() {
        return mergeCells;
    }

    // ---- hooks ----

    /**
     * One parsed row of the current sheet, in sheet order.
     */
    public void handleRow(ParsedRow parsedRow) {
    }

    /**
     * One parsed row to be written into the given target sheet.
     */
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet,
            Map<Integer, CellStyle> stylesMap, boolean isAllData) {
    }

    /**
     * The list validations of the current sheet, at its end.
     */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    /**
     * The comments of the sheets read so far, at the end of each sheet.
     */
    public void handleSheetComments(Map<String, CommentsTable> comments) {
    }

    /**
     * Target column of a source column; the base handler keeps it.
     */
    protected int countIndex(int index) {
        return index;
    }

    // ---- SAX ----

    @Override
    public void startDocument() throws SAXException {
        currentRow = null;
        lastRowNum = -1;
        rowCount = 0;
        colCount = 0;
        mergeCells.clear();
        colWidths.clear();
        cellValidations = new LinkedHashSet<>();
        currentValidation = null;
    }

    @Override
    public void endDocument() throws SAXException {
        handleDataValidation(cellValidations);
        handleSheetComments(sheetComments);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String name = elementName(localName, qName);
        switch (name) {
            case "row":
                String r = attributes.getValue("r");
                int rowNum = r == null ? lastRowNum + 1 : Integer.parseInt(r) - 1;
                String hidden = attributes.getValue("hidden");
                currentRow = new ParsedRow(rowNum, "1".equals(hidden) || "true".equalsIgnoreCase(hidden));
                currentCol = -1;
                break;
            case "c":
                String ref = attributes.getValue("r");
                currentCol = ref == null ? currentCol + 1 : new CellReference(ref).getCol();
                currentCellType = attributes.getValue("t");
                String style = attributes.getValue("s");
                currentCellStyle = style == null ? 0 : Integer.parseInt(style);
                text.setLength(0);
                break;
            case "v":
            case "t":
                inValue = true;
                if ("v".equals(name)) {
                    text.setLength(0);
                }
                break;
            case "col":
                String width = attributes.getValue("width");
                if (width != null) {
                    int min = Integer.parseInt(attributes.getValue("min"));
                    int max = Integer.parseInt(attributes.getValue("max"));
                    // 列宽范围过大时只记录实际可能用到的列
                    for (int col = min; col <= Math.min(max, min + 256); col++) {
                        colWidths.put(col - 1, Double.parseDouble(width));
                    }
                }
                break;
            case "mergeCell":
                mergeCells.add(attributes.getValue("ref"));
                break;
            case "dataValidation":
                currentValidation = new CellValidation(currentSheetName, attributes.getValue("type"),
                        attributes.getValue("sqref"));
                currentValidation.setAllowBlank("1".equals(attributes.getValue("allowBlank")));
                currentValidation.setShowErrorBox("1".equals(attributes.getValue("showErrorMessage")));
                currentValidation.setErrorTitle(attributes.getValue("errorTitle"));
                currentValidation.setErrorText(attributes.getValue("error"));
                break;
            case "formula1":
                text.setLength(0);
                inValue = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (inValue) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = elementName(localName, qName);
        switch (name) {
            case "v":
            case "t":
                inValue = false;
                break;
            case "c":
                if (currentRow != null && currentCol >= 0) {
                    String value = cellValue(text.toString());
                    if (value != null) {
                        currentRow.put(currentCol, value, cellType(), currentCellStyle);
                        colCount = Math.max(colCount, currentCol + 1);
                    } else {
                        currentRow.putStyle(currentCol, currentCellStyle);
                    }
                }
                text.setLength(0);
                break;
            case "row":
                if (currentRow != null) {
                    lastRowNum = currentRow.getRowNum();
                    rowCount = Math.max(rowCount, lastRowNum + 1);
                    handleRow(currentRow);
                    currentRow = null;
                }
                break;
            case "formula1":
                inValue = false;
                if (currentValidation != null) {
                    currentValidation.setFormula(text.toString());
                }
                text.setLength(0);
                break;
            case "dataValidation":
                if (currentValidation != null) {
                    cellValidations.add(currentValidation);
                    currentValidation = null;
                }
                break;
            default:
                break;
        }
    }

    private static String elementName(String localName, String qName) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /**
     * Kind of the current cell's value: "s" text, "n" number, "b" boolean, "d" date.
     */
    private String cellType() {
        if (currentCellType == null || "n".equals(currentCellType)) {
            return isDateStyle(currentCellStyle) ? ParsedRow.TYPE_DATE : ParsedRow.TYPE_NUMBER;
        }
        if ("b".equals(currentCellType)) {
            return ParsedRow.TYPE_BOOLEAN;
        }
        if ("d".equals(currentCellType)) {
            return ParsedRow.TYPE_DATE;
        }
        return ParsedRow.TYPE_STRING;
    }

    /**
     * Text of the current cell: shared strings are resolved, booleans become TRUE/FALSE and dates
     * kept as numbers become "yyyy-MM-dd HH:mm:ss". An empty cell gives null.
     */
    private String cellValue(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        if ("s".equals(currentCellType)) {
            return sharedStringsTable.getItemAt(Integer.parseInt(raw.trim())).getString();
        }
        if ("b".equals(currentCellType)) {
            return "1".equals(raw.trim()) ? "TRUE" : "FALSE";
        }
        if ((currentCellType == null || "n".equals(currentCellType)) && isDateStyle(currentCellStyle)) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtil.getJavaDate(Double.parseDouble(raw)));
        }
        return raw;
    }

    private boolean isDateStyle(int styleIndex) {
        if (stylesTable == null || styleIndex <= 0 || styleIndex >= stylesTable.getNumCellStyles()) {
            return false;
        }
        XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
        if (style == null) {
            return false;
        }
        String format = style.getDataFormatString();
        if (format == null) {
            format = BuiltinFormats.getBuiltinFormat(style.getDataFormat());
        }
        return format != null && DateUtil.isADateFormat(style.getDataFormat(), format);
    }

    // ---- helpers for handlers that copy rows into new workbooks ----

    /**
     * Finds or creates the current sheet in the target workbook and hands the row to handleSheet.
     */
    protected void initBook(SXSSFWorkbook workbook, Map<String, SXSSFSheet> sheetsMap, Map<Integer, CellStyle> stylesMap,
            ParsedRow parsedRow, boolean isAllData) {
        SXSSFSheet sheet = sheetsMap.get(currentSheetName);
        if (sheet == null) {
            sheet = workbook.getSheet(currentSheetName);
            if (sheet == null) {
                sheet = workbook.createSheet(currentSheetName);
            }
            sheetsMap.put(currentSheetName, sheet);
        }
        handleSheet(parsedRow, workbook, sheet, stylesMap, isAllData);
    }

    /**
     * Fills the error (key -1, red) and success (key -2, green) text styles of a workbook.
     */
    protected void initStylesMap(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap) {
        CellStyle errorStyle = workbook.createCellStyle();
        XSSFFont errorFont = (XSSFFont) workbook.createFont();
        errorFont.setColor(IndexedColors.RED.getIndex());
        errorStyle.setFont(errorFont);
        errorStyle.setWrapText(true);
        stylesMap.put(ERROR_STYLE_KEY, errorStyle);

        CellStyle successStyle = workbook.createCellStyle();
        XSSFFont successFont = (XSSFFont) workbook.createFont();
        successFont.setColor(IndexedColors.GREEN.getIndex());
        successStyle.setFont(successFont);
        stylesMap.put(SUCCESS_STYLE_KEY, successStyle);
    }

    /**
     * Adds the source's merged regions to the target sheet, one column to the right when a result
     * column is put in front of a sheet that has none.
     */
    protected void handleMergeCells(SXSSFSheet sheet, List<String> mergeCellRefs, boolean hasErrorRow,
            boolean needErrorColumn) {
        if (mergeCellRefs == null) {
            return;
        }
        int shift = !hasErrorRow && needErrorColumn ? 1 : 0;
        for (String ref : mergeCellRefs) {
            CellRangeAddress range = CellRangeAddress.valueOf(ref);
            sheet.addMergedRegionUnsafe(new CellRangeAddress(range.getFirstRow(), range.getLastRow(),
                    range.getFirstColumn() + shift, range.getLastColumn() + shift));
        }
    }

    /**
     * Gives the target's data columns the widths of the source columns.
     */
    protected void handleDataColStyle(SXSSFWorkbook workbook, SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap,
            boolean hasErrorRow) {
        for (Map.Entry<Integer, Double> width : colWidths.entrySet()) {
            int target = countIndex(width.getKey());
            if (hasErrorRow && target == 0) {
                // 已有的结果列由处理器自行设置列宽
                continue;
            }
            sheet.setColumnWidth(target, (int) Math.min(width.getValue() * 256, 255 * 256));
        }
    }

    /**
     * The row at the index, created when missing.
     */
    protected SXSSFRow getRow(SXSSFSheet sheet, int rowNum) {
        SXSSFRow row = sheet.getRow(rowNum);
        if (row == null) {
            row = sheet.createRow(rowNum);
        }
        return row;
    }

    /**
     * The result cell (first column) of the row, created when missing.
     */
    protected SXSSFCell getCell(SXSSFRow row) {
        SXSSFCell cell = row.getCell(0);
        if (cell == null) {
            cell = row.createCell(0);
        }
        return cell;
    }

    /**
     * Copies the source row's values, hidden flag and cell styles into the target row at
     * targetRowNum, each value at countIndex of its column. Cells already written there (such as
     * the result cell) are kept.
     */
    protected void handleCorrectRow(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sheet,
            Map<Integer, CellStyle> stylesMap, int targetRowNum) {
        SXSSFRow row = getRow(sheet, targetRowNum);
        if (parsedRow.isHideRow()) {
            row.setZeroHeight(true);
        }
        for (Map.Entry<Integer, String> cellValue : parsedRow.getValues().entrySet()) {
            int target = countIndex(cellValue.getKey());
            if (row.getCell(target) != null) {
                continue;
            }
            SXSSFCell cell = row.createCell(target);
            String value = cellValue.getValue();
            if (ParsedRow.TYPE_NUMBER.equals(parsedRow.getType(cellValue.getKey()))) {
                try {
                    cell.setCellValue(Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    cell.setCellValue(value);
                }
            } else {
                cell.setCellValue(value);
            }
            CellStyle style = copyStyle(workbook, stylesMap, parsedRow.getStyle(cellValue.getKey()));
            if (style != null) {
                cell.setCellStyle(style);
            }
        }
    }

    /**
     * The target workbook's copy of a source cell style, made once per style index.
     */
    private CellStyle copyStyle(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap, int styleIndex) {
        if (stylesTable == null || styleIndex <= 0 || styleIndex >= stylesTable.getNumCellStyles()) {
            return null;
        }
        CellStyle style = stylesMap.get(styleIndex);
        if (style == null) {
            style = workbook.createCellStyle();
            try {
                style.cloneStyleFrom(stylesTable.getStyleAt(styleIndex));
            } catch (RuntimeException e) {
                LOGGER.warn("copy cell style failed: " + e.getMessage());
            }
            stylesMap.put(styleIndex, style);
        }
        return style;
    }

    /**
     * Hides the dropdown sheets ("...DDM") of the target workbook and makes its first visible
     * sheet the active one.
     */
    protected void ignoreSheet(SXSSFWorkbook workbook) {
        int firstVisible = -1;
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            if (workbook.getSheetName(i).endsWith("DDM")) {
                workbook.setSheetHidden(i, true);
            } else if (firstVisible < 0) {
                firstVisible = i;
            }
        }
        if (workbook.getNumberOfSheets() == 0) {
            workbook.createSheet();
        } else if (firstVisible >= 0) {
            workbook.setActiveSheet(firstVisible);
            workbook.setFirstVisibleTab(firstVisible);
        }
    }

    /**
     * Adds the list validations of the current sheet to its target sheet, shifted by countIndex.
     * Lists given inline ("a,b") are copied as lists, other list formulas as formulas.
     */
    protected void handleValidations(Set<CellValidation> validations, Map<String, SXSSFSheet> sheetsMap) {
        if (validations == null) {
            return;
        }
        for (CellValidation validation : validations) {
            SXSSFSheet sheet = sheetsMap.get(validation.getSheetName());
            if (sheet == null || !"list".equals(validation.getType()) || validation.getFormula() == null
                    || validation.getSqref() == null) {
                continue;
            }
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String formula = validation.getFormula();
            DataValidationConstraint constraint;
            if (formula.startsWith("\"") && formula.endsWith("\"") && formula.length() >= 2) {
                constraint = helper.createExplicitListConstraint(formula.substring(1, formula.length() - 1).split(","));
            } else {
                constraint = helper.createFormulaListConstraint(formula);
            }
            CellRangeAddressList regions = new CellRangeAddressList();
            for (String ref : validation.getSqref().trim().split("\\s+")) {
                CellRangeAddress range = CellRangeAddress.valueOf(ref);
                regions.addCellRangeAddress(range.getFirstRow(), countIndex(range.getFirstColumn()),
                        range.getLastRow(), countIndex(range.getLastColumn()));
            }
            DataValidation dataValidation = helper.createValidation(constraint, regions);
            dataValidation.setEmptyCellAllowed(validation.isAllowBlank());
            dataValidation.setShowErrorBox(validation.isShowErrorBox());
            if (validation.getErrorText() != null) {
                dataValidation.createErrorBox(validation.getErrorTitle(), validation.getErrorText());
            }
            sheet.addValidationData(dataValidation);
        }
    }

    /**
     * Copies the comments of the current sheet into the workbook's sheet of the same name, each at
     * its source row and at countIndex of its column. Comments of the field name row go onto the
     * row kept for the sheet in nameRows.
     */
    protected void handleSheetComments(SXSSFWorkbook workbook, Map<String, SXSSFRow> nameRows, int fieldNameIndex) {
        CommentsTable comments = sheetComments.get(currentSheetName);
        SXSSFSheet sheet = workbook.getSheet(currentSheetName);
        if (comments == null || sheet == null) {
            return;
        }
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        Iterator<CellAddress> addresses = comments.getCellAddresses();
        while (addresses.hasNext()) {
            CellAddress address = addresses.next();
            XSSFComment source = comments.findCellComment(address);
            if (source == null || source.getString() == null) {
                continue;
            }
            SXSSFRow row = address.getRow() == fieldNameIndex && nameRows.get(currentSheetName) != null
                    ? nameRows.get(currentSheetName) : sheet.getRow(address.getRow());
            if (row == null) {
                continue;
            }
            int col = countIndex(address.getColumn());
            SXSSFCell cell = row.getCell(col) == null ? row.createCell(col) : row.getCell(col);
            ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
            anchor.setCol1(col);
            anchor.setCol2(col + 3);
            anchor.setRow1(row.getRowNum());
            anchor.setRow2(row.getRowNum() + 3);
            Comment comment = drawing.createCellComment(anchor);
            comment.setString(workbook.getCreationHelper().createRichTextString(source.getString().getString()));
            comment.setAuthor(source.getAuthor());
            cell.setCellComment(comment);
        }
    }

    /**
     * One row read from a sheet: its zero-based number, whether it is hidden, and the text, kind
     * and style index of each non-empty cell by zero-based column.
     */
    public static class ParsedRow {

        public static final String TYPE_STRING = "s";

        public static final String TYPE_NUMBER = "n";

        public static final String TYPE_BOOLEAN = "b";

        public static final String TYPE_DATE = "d";

        private final int rowNum;

        private final boolean hideRow;

        private final Map<Integer, String> values = new TreeMap<>();

        private final Map<Integer, String> types = new HashMap<>(16);

        private final Map<Integer, Integer> styles = new HashMap<>(16);

        public ParsedRow(int rowNum, boolean hideRow) {
            this.rowNum = rowNum;
            this.hideRow = hideRow;
        }

        void put(int col, String value, String type, int style) {
            values.put(col, value);
            types.put(col, type);
            styles.put(col, style);
        }

        void putStyle(int col, int style) {
            styles.put(col, style);
        }

        public int getRowNum() {
            return rowNum;
        }

        public boolean isHideRow() {
            return hideRow;
        }

        /**
         * Text of the cell in the column, null when it is empty.
         */
        public String get(int col) {
            return values.get(col);
        }

        public String getType(int col) {
            return types.get(col);
        }

        public int getStyle(int col) {
            Integer style = styles.get(col);
            return style == null ? 0 : style;
        }

        /**
         * Non-empty cells by column, in column order.
         */
        public Map<Integer, String> getValues() {
            return values;
        }

        /**
         * Whether no cell holds more than blanks.
         */
        public boolean isEmpty() {
            for (String value : values.values()) {
                if (!value.trim().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * One data validation of a sheet: its type, the cells it covers (sqref), its first formula and
     * its error box.
     */
    public static class CellValidation {

        private final String sheetName;

        private final String type;

        private final String sqref;

        private String formula;

        private boolean allowBlank;

        private boolean showErrorBox;

        private String errorTitle;

        private String errorText;

        public CellValidation(String sheetName, String type, String sqref) {
            this.sheetName = sheetName;
            this.type = type;
            this.sqref = sqref;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getType() {
            return type;
        }

        public String getSqref() {
            return sqref;
        }

        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }

        public boolean isAllowBlank() {
            return allowBlank;
        }

        public void setAllowBlank(boolean allowBlank) {
            this.allowBlank = allowBlank;
        }

        public boolean isShowErrorBox() {
            return showErrorBox;
        }

        public void setShowErrorBox(boolean showErrorBox) {
            this.showErrorBox = showErrorBox;
        }

        public String getErrorTitle() {
            return errorTitle;
        }

        public void setErrorTitle(String errorTitle) {
            this.errorTitle = errorTitle;
        }

        public String getErrorText() {
            return errorText;
        }

        public void setErrorText(String errorText) {
            this.errorText = errorText;
        }
    }
}
