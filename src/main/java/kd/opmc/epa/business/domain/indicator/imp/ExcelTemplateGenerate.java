/*
 * Builds an indicator workbook from assessment configuration and area instance data, then
 * publishes it as a temporary download link. genTemplate loops over the parameter maps, one area
 * per map. For each area it loads the configuration and the area's bill rows, builds header
 * formats and may drop non-editable rows. It then writes one visible sheet plus a hidden dropdown
 * sheet into a single streaming workbook shared by all areas. saveAndUploadFile writes that
 * workbook to a temp file and names it after the process type and the current month and day. It
 * stores the file in the temp file cache. getColumnLabel supplies the column letters for each
 * sheet's dimension range.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportDataWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportHeaderWriterFormat;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ExcelStyleUtil;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

public class ExcelTemplateGenerate {
    private static final Log log= LogFactory.getLog(ExcelTemplateGenerate.class);
    /**
     * Column letters indexed from zero, read by getColumnLabel.
     */
    private static final String[] sources = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Every character matched here is removed from the download file name, including newlines,
     * spaces, and ASCII and full-width punctuation.
     */
    private static Pattern SpecCharPattern = Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]");

    /**
     * Loads the configuration row named by "confid" from the entity in "confEntity" and writes its
     * areacustname back into the same map, so the map serves as both input and output.
     */
    public static void genAreaCusName(Map<String, Object> param){
        Long confId = (Long)param.get("confid");
        String entityName = (String)param.get("confEntity");
        HRBaseServiceHelper HELPER = new HRBaseServiceHelper(entityName   );
        DynamicObject conf = HELPER.queryOne(confId);
        String customName = conf.getString("areacustname");
        param.put("areacustname",customName);
    }


    public static String genTemplate(List<Map<String, Object>> param) throws Exception {
        //创建workbook SXSSF 支持大数据
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
        ExportSheetStyle styles = ExcelStyleUtil.getPreViewExportSheetStyle(wb, null);
        // Starts as the import type, but each map overwrites it, so the file name follows the
        // processtype of the last map.
        String processType = "importtype";
        try {
        for (Map<String, Object> stringObjectMap : param) {
            Long areaRegId = (Long)stringObjectMap.get("areareg.id");
            Long confId = (Long)stringObjectMap.get("confid");
            Long areaInsId = (Long)stringObjectMap.get("areaInsId");
            String entityName = (String)stringObjectMap.get("entityName");
            Integer numAccuracy = (Integer)stringObjectMap.get("numaccuracy");
            String scoreCalcWay = (String)stringObjectMap.get("scorecalcway");
            String entityConf = (String)stringObjectMap.get("entityConf");
            HRBaseServiceHelper HELPER = new HRBaseServiceHelper(entityConf   );
            DynamicObject conf = HELPER.queryOne(confId);
            // The area's custom name becomes the sheet name once getLegalSheetName has adjusted
            // it.
            String customName = conf.getString("areacustname");
            ExportWriterBuilder builder = new ExportWriterBuilder(numAccuracy,scoreCalcWay);
            JSONObject pageCustomParams = (JSONObject)stringObjectMap.get("pageCustomParams");
            boolean isGroup = pageCustomParams.getBoolean("isgroup");
            IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
            String billDataEntity;
            // Group pages read the area instance entity; other pages read the object-level area
            // instance entity.
            if (isGroup) {
                billDataEntity = indAreaRegEnum.getAreaInsEntity();
            } else {
                billDataEntity = indAreaRegEnum.getObjAreaInsEntity();
            }
            processType = pageCustomParams.getString("processtype");
            // Any taskId value marks the export as task-based for the header builder.
            boolean isTask = pageCustomParams.getLong("taskId")!=null;
            // A missing areaperm is passed on as an empty string.
            String areaPermStr = stringObjectMap.get("areaperm")==null?"":(String)stringObjectMap.get("areaperm");
            List<ExportHeaderWriterFormat> headerWriterFormats = builder.build(conf,entityName,areaRegId,areaPermStr,isTask);
            HRBaseServiceHelper DataHelper = new HRBaseServiceHelper(billDataEntity   );
            DynamicObject areaDataObj = DataHelper.queryOne(areaInsId);
            DynamicObjectCollection datas = areaDataObj.getDynamicObjectCollection("entryentity");
            DynamicObject[] datasArray = datas.stream().toArray(DynamicObject[]::new);
            // 过滤：不导出只读指标
            boolean filterIsEditable = pageCustomParams.getBooleanValue("filterIsEditable");
            // pageCustomParams 中无此 key 时默认过滤
            if (pageCustomParams.get("filterIsEditable") == null) {
                filterIsEditable = true;
            }
            // Only non-group pages in the normal indicator area or the plus-minus area are
            // filtered, and a row is kept only when iseditable is the string "1"; for example, 10
            // rows with 3 editable leave 3, logged as before=10, after=3.
            if (filterIsEditable && !isGroup &&
                    (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)
                     || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId))) {
                datasArray = Arrays.stream(datasArray)
                        .filter(d -> "1".equals(d.getString("iseditable")))
                        .toArray(DynamicObject[]::new);
                log.info("genTemplate filter iseditable: areaRegId={}, before={}, after={}",
                        areaRegId, datas.size(), datasArray.length);
            }
            // Every map writes into the same workbook, so each area adds its own pair of sheets.
            writerExcel(headerWriterFormats,wb,styles,customName,datasArray);
        }
        } catch (Exception e) {
            wb.dispose();
            wb.close();
            throw e;
        }
        return saveAndUploadFile(wb,processType);
    }

    /**
     * Converts a 1-based column number into spreadsheet letters, building the label from the last
     * letter and reversing it at the end. For 28, the remainder is 2, giving B; then (28-2)/26-1 =
     * 0 gives A, and the reversed result is AB. For 26, the remainder 0 maps to Z and the loop
     * stops at (26-26)/26-1 = -1.
     */
    public static String getColumnLabel(int columnNo) {
        StringBuilder sb = new StringBuilder(5);
        int remainder = columnNo % 26;
        if (remainder == 0) {
            sb.append('Z');
            remainder = 26;
        } else {
            sb.append(sources[remainder - 1]);
        }

        while((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(sources[remainder]);
        }

        return sb.reverse().toString();
    }
    private static SXSSFWorkbook writerExcel(List<ExportHeaderWriterFormat> headerWriterFormats,SXSSFWorkbook wb,ExportSheetStyle styles,String sheetName,DynamicObject[] datas) throws ParseException {
        // Set when the style setup marks any header's entity as having merged columns; the flag
        // then changes how every data format and header is written.
        boolean existMergeCol = false;
        String tmpltype = "IMPT";
        String entitytype = "SE";
        if ("SE".equals(entitytype) || "MESS".equals(entitytype)) {
            int headerTotalOffset = 0;
            String name = sheetName;
            name = CommonUtil.getLegalSheetName(name, tmpltype);
            SXSSFSheet sheet = wb.createSheet(name);
            // The companion sheet carries the "DDM" suffix, which ExcelReader skips unless all
            // sheets are requested; it is hidden once all headers are written.
            SXSSFSheet dropdownSheet = wb.createSheet(name + "DDM");
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                if (styles.isExistMergeCol(format.getEntityName())) {
                    existMergeCol = true;
                    break;
                }
            }

            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                ExportDataWriterFormat dataWriterFormat = GenImportTplHeaderWriter.createExportDataWriteFormat(format, existMergeCol);
                // headerTotalOffset accumulates across formats, so each header starts after the
                // columns of the one before; its final value sets the width of the dimension
                // range.
                headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format, headerTotalOffset, dataWriterFormat, existMergeCol);
                GenImportTplHeaderWriter.writeData(datas, wb, sheet, styles, dataWriterFormat);
            }
            wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
            CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
            // Sets the worksheet dimension directly, from A1 to the last header column and the
            // physical row count; for example, an offset of 28 and 15 rows give A1:AB15.
            ctSheet.getDimension().setRef("A1:" + getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());
            return wb;
        } else {
            return wb;
        }
    }

    @SuppressWarnings("all")
    private static String  saveAndUploadFile(SXSSFWorkbook book, String processType) throws IOException {
        // The suffix has no dot, so the temp name ends directly in "xlsx"; the upload uses its own
        // file name.
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        log.info("saveAndUploadFile_temp.path="+temp.getPath());
        // The input stream is opened on the still-empty file but read only after write and close
        // have flushed the workbook into it.
        try (OutputStream fos = new FileOutputStream(temp);FileInputStream fis = new FileInputStream(temp); ) {
            book.write(fos);
            // dispose removes the streaming workbook's temporary row files; the finally block
            // repeats dispose and close.
            book.dispose();
            book.close();
            LocalDate now = LocalDate.now();
            String fileName = "importtype".equals(processType)?ResManager.loadKDString("评估表指标导入","ExcelTemplateGenerate_0", "opmc-epa-business",new Object[0]):ResManager.loadKDString("评估表指标导出", "ExcelTemplateGenerate_1", "opmc-epa-business",new Object[0]);
            // Appends an underscore, the zero-padded month and day as four digits, and ".xlsx".
            fileName = fileName + "_".concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())).concat(".xlsx");
            // Stripping runs on the localized title as well, so any full-width punctuation in it
            // is removed.
            fileName = SpecCharPattern.matcher(fileName).replaceAll("");
            log.info("saveAndUploadFile_fileName="+fileName);
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // Stores the file under the cleaned name with a timeout value of 60 and returns its
            // full URL.
            String url = tfc.saveAsFullUrl(fileName, fis, 60);
            log.info("saveAndUploadFile_url="+url);
            return url;
        } finally {
            try {
                if(book !=null){
                    book.dispose();
                    book.close();
                }
                if(temp !=null){
                    // The temp file is removed when this method returns, or at JVM exit if that
                    // deletion fails.
                    if (!temp.delete()) {
                        temp.deleteOnExit();
                    }
                }
            } catch (IOException e) {
                log.error(e);
            }
        }


    }
}
