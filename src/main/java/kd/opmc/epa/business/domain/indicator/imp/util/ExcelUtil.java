/*
 * Builds header layouts for SXSSF streaming Excel exports and resolves localized column captions.
 * While headers are laid out, buildMergeInfo records the column span of each field. doMerge then
 * turns those spans into merged regions: explicit multi-column merges are applied first, and every
 * remaining title column in the range is merged vertically with the row above. Captions come from
 * an "EntityDescription" JSON map of field keys to LocaleString values in a field's property map,
 * with "DisplayName" as the fallback.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;
import kd.opmc.epa.business.domain.indicator.imp.entity.MergeColBO;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelUtil {

    private static final Log LOGGER = LogFactory.getLog(ExcelUtil.class);

    /**
     * Requires a free header row directly above the title row, because each leftover column is
     * merged over mergeStartRow = titleRow - 1 to mergeEndRow = titleRow. With the title on row 2,
     * column 4 spans rows 1..2. Columns already covered by an explicit merge are skipped, since a
     * cell may belong to only one merged region.
     */
    public static void doMerge(SXSSFSheet sheet, ExportSheetStyle styles, int titleEndCol,
                               Map<String, MergeColBO> mergeFirstColMap, SXSSFRow titleRow, int titleStartCol,
                               boolean existMergeCol) {
        //不需要合并，直接返回
        if (!existMergeCol) {
            return;
        }
        Set<Integer> mergeColeds = null;
        if (MapUtils.isNotEmpty(mergeFirstColMap)) {
            // Returns every column index spanned by explicit merges, so the loop below leaves
            // those columns alone.
            mergeColeds = mergeCol(sheet, styles, mergeFirstColMap);
        } else {
            mergeColeds = new HashSet<>(8);
        }
        int mergeEndRow = titleRow.getRowNum();
        int mergeStartRow = mergeEndRow - 1;
        for (; titleStartCol <= titleEndCol; titleStartCol++) {
            // Set.add returns false for an index that is already claimed, which skips merged
            // columns and also keeps any column from being handled twice.
            if (mergeColeds.add(titleStartCol)) {
                // The caption and style are read from the title row before merging, because a
                // merged area displays only its top-left cell, and that cell lies in the upper
                // row.
                SXSSFCell cell = titleRow.getCell(titleStartCol);
                String val = cell.getStringCellValue();
                CellStyle cellStyle = cell.getCellStyle();
                CellRangeAddress cellAddresses = new CellRangeAddress(mergeStartRow, mergeEndRow,
                        titleStartCol, titleStartCol);
                sheet.addMergedRegion(cellAddresses);
                SXSSFRow row = getRow(sheet, mergeStartRow);
                // The cell is created anew in the upper row, so the caption copied from the title
                // row is what shows across both rows.
                cell = row.createCell(titleStartCol);
                cell.setCellValue(val);
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * Returns the existing row at index r or creates it, so callers can write into header rows in
     * any order without creating a row twice.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * Applies each explicit horizontal merge whose lastCol is above zero. Entries left at zero are
     * ignored, so a field whose end column was never recorded gets no merge. For firstCol 3 and
     * lastCol 5, the result gains 3, 4 and 5, and the region covers rows firstRow..lastRow over
     * those columns.
     */
    private static Set<Integer> mergeCol(SXSSFSheet sheet, ExportSheetStyle styles,
                                         Map<String, MergeColBO> mergeFirstColMap) {
        Set<Integer> mergeColeds = new HashSet<>(8);
        mergeFirstColMap.entrySet().forEach(item -> {
            MergeColBO mergeColBO = item.getValue();
            if (mergeColBO.getLastCol() > 0) {
                int firstCol = mergeColBO.getFirstCol();
                int lastCol = mergeColBO.getLastCol(), tempCol = firstCol;
                mergeColeds.add(firstCol);
                mergeColeds.add(lastCol);
                while (tempCol < lastCol) {
                    tempCol++;
                    mergeColeds.add(tempCol);
                }
                int firstRow = mergeColBO.getFirstRow();
                CellRangeAddress cellAddresses = new CellRangeAddress(firstRow, mergeColBO.getLastRow(),
                        firstCol, lastCol);
                sheet.addMergedRegion(cellAddresses);
                SXSSFRow row = getRow(sheet, firstRow);
                SXSSFCell cell = row.createCell(firstCol);
                cell.setCellValue(mergeColBO.getValue());
                // The merged caption goes into the top-left cell with the centered head style,
                // since only that cell is rendered.
                cell.setCellStyle(styles.getHeadTextStyle("CENTER"));
            }
        });
        return mergeColeds;
    }

    /**
     * A field found in mergeFirstColMap takes its start column from splitStartColumn. Otherwise, a
     * field found in mergeLastColMap takes its end column from column. Only one of the two is set
     * per call, and nothing changes when needMerge is false or the field is in neither map.
     */
    public static void buildMergeInfo(int splitStartColumn, int column, boolean needMerge,
                                      Map<String, MergeColBO> mergeFirstColMap, Map<String, MergeColBO> mergeLastColMap,
                                      String fieldName) {
        if (needMerge) {
            MergeColBO mergeColBO = mergeFirstColMap.get(fieldName);
            if (ObjectUtils.isNotEmpty(mergeColBO)) {
                mergeColBO.setFirstCol(splitStartColumn);
            } else {
                mergeColBO = mergeLastColMap.get(fieldName);
                if (ObjectUtils.isNotEmpty(mergeColBO)) {
                    mergeColBO.setLastCol(column);
                }
            }
        }
    }

    public static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * A designated width is scaled by 32. Otherwise the width is the caption's GBK byte count plus
     * 8 spare characters, times 256, so "Name" gives 256 * (4 + 8) = 3072, and each Chinese
     * character counts as two bytes.
     */
    public static int calcColumnWidth(String caption, int designatedColWidth) {
        //有指定列宽，则直接返回：32是作为宽度单位的基准值
        if (designatedColWidth > 0) {
            return designatedColWidth * 32;
        } else {
            // The computed width is capped at 12800 * 4 = 51200, while a designated width is
            // returned uncapped.
            int colWidth = 0;
            try {
                // 256 - 每个字符的宽度单位比例
                // 8 - 空余位数
                colWidth = 256 * (caption.getBytes("GBK").length + 8);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is used only when the runtime lacks GBK, and it counts most Chinese
                // characters as three bytes, which gives wider columns.
                colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
            }
            // 设定一个最大列宽
            return Math.min(colWidth, 12800 * 4);
        }
    }

    /**
     * Resolves the caption of the j-th split column of a multi-column field. For basedata, the
     * description key is the last segment of itemKey. A key without "." is the code column of a
     * code/name pair: exports look it up under "number_name", while import templates keep its own
     * key.
     */
    public static String getFinalSplitFieldDisplayName(String itemKey, int j,
                                                       Map<String, Object> property, boolean isImportTpl, List<String> splitColDisplayNames) {
        String inputType = (String) property.get("InputType");
        String displayName = splitColDisplayNames.get(j);
        String desjson = (String) property.get("EntityDescription");
        if ("basedata".equals(inputType) && StringUtils.isNotBlank(desjson)) {
            String lastKey = MethodUtil.getLastKey(itemKey);
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(desjson, Map.class);
            if (!itemKey.contains(".")) {

                //双列编码名称，这里单独处理编码的显示名称
                lastKey = isImportTpl ? lastKey : "number_name";
            }

            LocaleString lang =
                    SerializationUtils.fromJsonString(map.get(lastKey), LocaleString.class);
            // An empty localized value falls back to the caption already held in
            // splitColDisplayNames.
            return StringUtils.isEmpty(lang.getLocaleValue()) ? displayName : lang.getLocaleValue();
        } else if ("multilang".equals(inputType) && StringUtils.isNotBlank(desjson)) {
            //多语的子列的字段名是：{字段名}.zh_CN,这种的字段key是用.符号拼接的，做特殊处理
            String firstKey = MethodUtil.getLevelOneKey(itemKey);
            //多语言国际化子列解析
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(desjson, Map.class);
            // Multilang sub-columns are keyed by the first segment of itemKey. The field's base
            // DisplayName inside the split caption is swapped for the localized name, leaving the
            // language part intact; a caption that does not contain the base name comes back
            // unchanged.
            LocaleString lang =
                    SerializationUtils.fromJsonString(map.get(firstKey), LocaleString.class);
            if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
                String sourceDisplayName = (String) property.get("DisplayName");
                //多语模板，如果带有子列，即展开多个语言，则处理标题为：主字段名+语言名
                return displayName.replace(sourceDisplayName, lang.getLocaleValue());
            }
        }
        // Reached for all other input types, for a blank description, and for multilang fields
        // with no localized value.
        return displayName;
    }

    /**
     * Returns the numbers of the languages enabled for multi-language input, in the order the
     * service lists them.
     */
    public static List<String> getEnabledLangList() {
        List<EnabledLang> enabledLang = InteServiceHelper.getMultiLangEnabledLang();
        List<String> langList = new ArrayList<>(enabledLang.size());
        for (EnabledLang lang : enabledLang) {
            langList.add(lang.getNumber());
        }
        return langList;
    }

    /**
     * These four input types expand into several export columns, and the result is never null.
     */
    public static Boolean multipleColumnsField(Object inputType) {
        return "basedata".equals(inputType) || "flex".equals(inputType)
                || "multilang".equals(inputType)
                || "largetext".equals(inputType);
    }

    /**
     * 把字段原始名称，转成当前用户语言的名称
     */
    public static String getFinalFieldDisplayName(Map<String, Object> property) {
        // Falls back to "DisplayName" when the description is blank or the key held in "propName"
        // has no value in the current language; otherwise it returns that localized value.
        String displayName = (String) property.get("DisplayName");
        String json = (String) property.get("EntityDescription");
        if (StringUtils.isNotBlank(json)) {
            Map<String, String> map =
                    (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
            LocaleString lang = SerializationUtils.fromJsonString(
                    map.get(property.get("propName")), LocaleString.class);
            return StringUtils.isEmpty(lang.getLocaleValue()) ? displayName : lang.getLocaleValue();
        }
        return displayName;
    }

}
