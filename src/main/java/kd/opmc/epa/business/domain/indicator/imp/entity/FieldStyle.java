/*
 * Holds a CSS-like style for one spreadsheet field, read from JSON keys such as "background-color"
 * and "font-size", and turns it into an Apache POI XLSX cell style. The stored strings are only
 * interpreted inside getCellStyle, which calls the private helpers to convert colour, size,
 * alignment, weight and style. Bad values therefore surface when a workbook style is built, not
 * when they are set.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Locale;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description: excel字段样式
 */
public class FieldStyle implements Serializable {
    private static final long serialVersionUID = 2486921874601315092L;

    private static final Log LOGGER = LogFactory.getLog(FieldStyle.class);

    /**
     * Expected as '#' plus eight hex digits in RRGGBBAA order, because getArgbColor moves the last
     * two digits to the front; the default becomes FF212121.
     */
    @JsonProperty("color")
    private String color = "#212121ff";

    /**
     * Blank means no fill and no borders from getCellStyle; same eight-digit format as color.
     */
    @JsonProperty("background-color")
    private String backgroundColor;

    @JsonProperty("font-family")
    private String fontFamily;

    @JsonProperty("font-weight")
    private String fontWeight;

    @JsonProperty("font-style")
    private String fontStyle;

    /**
     * Parsed as a number after removing "pt"; blank means 11.
     */
    @JsonProperty("font-size")
    private String fontSize;

    /**
     * Matched against POI HorizontalAlignment names after upper-casing, so "left" gives LEFT;
     * anything else falls back to GENERAL.
     */
    @JsonProperty("text-align")
    private String textAlign;

    @SimplePropertyAttribute
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @SimplePropertyAttribute
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @SimplePropertyAttribute
    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    @SimplePropertyAttribute
    public String getFontWeight() {
        return fontWeight;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    @SimplePropertyAttribute
    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    @SimplePropertyAttribute
    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    @SimplePropertyAttribute
    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public CellStyle getCellStyle(XSSFWorkbook _wb) {
        // Each call adds a new style, and below a new font, to the workbook; nothing is cached
        // here.
        XSSFCellStyle cellStyle = _wb.createCellStyle();
        cellStyle.setAlignment(getAlignment());
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // Thin 25%-grey borders come only together with a fill, so an unfilled cell gets no
        // borders from this style.
        if (StringUtils.isNotBlank(this.backgroundColor)) {
            XSSFColor backgroundColor = new XSSFColor();
            backgroundColor.setARGBHex(getArgbColor(this.backgroundColor));
            cellStyle.setFillForegroundColor(backgroundColor);
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        }
        XSSFColor xssfColor = new XSSFColor();
        XSSFFont font = _wb.createFont();
        // The field has a default, so this is skipped only when a caller set it blank; the font
        // then keeps POI's default colour.
        if (StringUtils.isNotBlank(this.color)) {
            xssfColor.setARGBHex(getArgbColor(this.color));
            font.setColor(xssfColor);
        }
        font.setBold(getBold());
        font.setItalic(getItalic());
        font.setFontName(fontFamily);
        font.setFontHeight(replacePxToPt());
        cellStyle.setFont(font);
        return cellStyle;
    }

    private String getArgbColor(String color) {
        // Example: "#212121ff" becomes "212121FF", then "FF" + "212121" = "FF212121", the ARGB
        // order setARGBHex expects. Fewer than eight digits after '#' makes substring throw
        // StringIndexOutOfBoundsException.
        String tempColor = color.replace("#", "").toUpperCase(Locale.ROOT);
        return tempColor.substring(6,8) + tempColor.substring(0,6);
    }

    private double replacePxToPt() {
        if (StringUtils.isNotBlank(fontSize)) {
            // "12pt" parses to 12.0; another unit such as "12px" leaves letters, and parseDouble
            // throws NumberFormatException.
            return Double.parseDouble(fontSize.replace("pt", ""));
        }
        return 11;
    }

    private HorizontalAlignment getAlignment() {
        if (StringUtils.isBlank(textAlign)) {
            return HorizontalAlignment.GENERAL;
        }

        try {
            // An unknown name is logged and mapped to GENERAL instead of propagating the
            // exception.
            return HorizontalAlignment.valueOf(textAlign.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOGGER.error("FieldStyle.getAlignment error: ", e);
            return HorizontalAlignment.GENERAL;
        }
    }

    private boolean getBold() {
        // Only the exact value "bolder" turns bold on; "bold" or numeric weights leave it off.
        if ("bolder".equals(this.fontWeight)) {
            return true;
        }
        return false;
    }

    private boolean getItalic() {
        // Only the exact lowercase "italic" sets italic.
        if ("italic".equals(this.fontStyle)) {
            return true;
        }
        return false;
    }
}
