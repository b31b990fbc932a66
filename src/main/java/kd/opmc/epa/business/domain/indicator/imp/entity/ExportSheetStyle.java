/*
 * Cell styles of one generated import template, created once per workbook and shared by all of
 * its sheets: header captions by alignment, must-fill captions (red), the area title, the grey
 * notes row and data cells (text cells keep what the user types as text). It also knows which
 * entities have header captions merged over several columns.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {

    private static final String HEAD_BACKGROUND = "#dce6f1ff";

    private final SXSSFWorkbook workbook;

    private final Set<String> mergeColEntities;

    private final Map<String, CellStyle> headTextStyles = new HashMap<>(4);

    private CellStyle mustInputHeadStyle;

    private CellStyle titleStyle;

    private CellStyle descStyle;

    private CellStyle textDataStyle;

    private CellStyle dataStyle;

    public ExportSheetStyle(SXSSFWorkbook workbook, Set<String> mergeColEntities) {
        this.workbook = workbook;
        this.mergeColEntities = mergeColEntities == null ? new HashSet<>() : mergeColEntities;
    }

    public boolean isExistMergeCol(String entityName) {
        return mergeColEntities.contains(entityName);
    }

    /**
     * Bold caption on the header background, aligned as given ("LEFT", "CENTER", ...).
     */
    public CellStyle getHeadTextStyle(String align) {
        return headTextStyles.computeIfAbsent(align == null ? "CENTER" : align.toUpperCase(Locale.ROOT), key -> {
            FieldStyle fieldStyle = new FieldStyle();
            fieldStyle.setBackgroundColor(HEAD_BACKGROUND);
            fieldStyle.setFontWeight("bolder");
            fieldStyle.setTextAlign(key);
            return fieldStyle.getCellStyle(workbook.getXSSFWorkbook());
        });
    }

    /**
     * Caption of a must-fill column: like the header caption, in red.
     */
    public CellStyle getMustInputHeadStyle() {
        if (mustInputHeadStyle == null) {
            FieldStyle fieldStyle = new FieldStyle();
            fieldStyle.setBackgroundColor(HEAD_BACKGROUND);
            fieldStyle.setFontWeight("bolder");
            fieldStyle.setTextAlign("CENTER");
            fieldStyle.setColor("#ff0000ff");
            mustInputHeadStyle = fieldStyle.getCellStyle(workbook.getXSSFWorkbook());
        }
        return mustInputHeadStyle;
    }

    public CellStyle getTitleStyle() {
        if (titleStyle == null) {
            FieldStyle fieldStyle = new FieldStyle();
            fieldStyle.setFontWeight("bolder");
            fieldStyle.setFontSize("14pt");
            fieldStyle.setTextAlign("LEFT");
            titleStyle = fieldStyle.getCellStyle(workbook.getXSSFWorkbook());
        }
        return titleStyle;
    }

    public CellStyle getDescStyle() {
        if (descStyle == null) {
            FieldStyle fieldStyle = new FieldStyle();
            fieldStyle.setColor("#808080ff");
            fieldStyle.setTextAlign("CENTER");
            descStyle = fieldStyle.getCellStyle(workbook.getXSSFWorkbook());
        }
        return descStyle;
    }

    /**
     * Style of data cells; text cells use the text format so Excel keeps typed numbers as text.
     */
    public CellStyle getDataStyle(boolean text) {
        if (text) {
            if (textDataStyle == null) {
                textDataStyle = workbook.createCellStyle();
                textDataStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));
            }
            return textDataStyle;
        }
        if (dataStyle == null) {
            dataStyle = workbook.createCellStyle();
        }
        return dataStyle;
    }
}
