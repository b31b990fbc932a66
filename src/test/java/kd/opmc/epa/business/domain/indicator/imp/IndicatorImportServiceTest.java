/*
 * Runs the indicator import end to end against a seeded store and a temporary file directory. A
 * template is generated for one indicator area, filled in the way a user would fill it, checked
 * against the area, and submitted as an import task. These steps share only the uploaded file path
 * and the area ids: registration 2, config 101 and instance 501. The import reports through the
 * epa app cache under a key built from the task id. The test polls that key, then reads the stored
 * rows and the error workbook.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;

class IndicatorImportServiceTest {

    /**
     * The seed holds field metadata for the indicator entity, including a combo whose items 10 and
     * 20 are the two evaluation modes. It also holds one area config whose four entry rows are the
     * area's fields (name and weight must be filled), one area instance with an editable and a
     * read-only indicator, indicator type T01 and a score system.
     */
    private static final String SEED = "{\"$meta\":{\"epa_genareaind_assign\":{\"properties\":{"
            + "\"indctrname\":{\"name\":\"指标名称\",\"type\":\"text\",\"maxLength\":50},"
            + "\"weight\":{\"name\":\"权重\",\"type\":\"decimal\",\"precision\":23,\"scale\":2},"
            + "\"indctrtype\":\"指标类型\",\"intervalscore\":\"评分间隔\",\"iseditable\":\"允许修改\","
            + "\"evalmode\":{\"name\":\"评估方式\",\"type\":\"combo\",\"items\":{\"10\":\"评分\",\"20\":\"后台录入\"}}}}},"
            + "\"epa_normalconf\":[{\"id\":101,\"areacustname\":\"一般指标\",\"evalmode\":\"10\",\"scoresystem\":301,"
            + "\"entryentity\":["
            + "{\"id\":1101,\"areafield\":{\"id\":2001,\"number\":\"indctrname\",\"name\":\"指标名称\",\"ismustinput\":true},\"fieldcustname\":\"指标名称\"},"
            + "{\"id\":1102,\"areafield\":{\"id\":2002,\"number\":\"indctrtype\",\"name\":\"指标类型\",\"ismustinput\":false},\"fieldcustname\":\"指标类型\"},"
            + "{\"id\":1103,\"areafield\":{\"id\":2003,\"number\":\"evalmode\",\"name\":\"评估方式\",\"ismustinput\":false},\"fieldcustname\":\"评估方式\"},"
            + "{\"id\":1104,\"areafield\":{\"id\":1003,\"number\":\"weight\",\"name\":\"权重\",\"ismustinput\":true},\"fieldcustname\":\"权重\"}]}],"
            + "\"epa_genareains_assign\":[{\"id\":501,\"entryentity\":["
            + "{\"id\":801,\"indctrname\":\"已有指标\",\"weight\":20,\"evalmode\":\"10\",\"iseditable\":\"1\","
            + "\"indctrtype\":{\"id\":601,\"number\":\"T01\",\"name\":\"业绩\"}},"
            + "{\"id\":802,\"indctrname\":\"只读指标\",\"weight\":10,\"evalmode\":\"10\",\"iseditable\":\"0\"}]}],"
            + "\"epa_genareaind_assign\":["
            + "{\"id\":801,\"instanceid\":501,\"indctrname\":\"已有指标\",\"weight\":20,\"entryseq\":1,\"iseditable\":\"1\"},"
            + "{\"id\":802,\"instanceid\":501,\"indctrname\":\"只读指标\",\"weight\":10,\"entryseq\":2,\"iseditable\":\"0\"}],"
            + "\"pbs_indicatortype\":[{\"id\":601,\"number\":\"T01\",\"name\":\"业绩\",\"enable\":\"1\"}],"
            + "\"hbss_scoresystem\":[{\"id\":301,\"name\":\"百分制\",\"systeminterval\":[]}]}";

    /**
     * JUnit creates this directory for each test and removes it afterwards.
     */
    @TempDir
    Path files;

    @Test
    void templateIsFilledCheckedAndImported() throws Exception {
        // The host file service is pointed at the temporary directory before the store is seeded
        // and before any file is written.
        System.setProperty("host.files", files.toString());
        Store.seedJson(SEED);

        // the template holds the area's sheet, its hidden dropdown sheet and only the editable row
        Map<String, Object> area = new HashMap<>();
        // Registration 2, config 101 and instance 501 tie the template to the seeded area and its
        // two existing rows.
        area.put("areareg.id", 2L);
        area.put("confid", 101L);
        area.put("areaInsId", 501L);
        area.put("entityName", "epa_genareaind_assign");
        area.put("entityConf", "epa_normalconf");
        area.put("numaccuracy", 2);
        area.put("scorecalcway", "20");
        JSONObject page = new JSONObject();
        page.put("isgroup", false);
        page.put("processtype", "importtype");
        area.put("pageCustomParams", page);
        Result template = IndicatorImportService.genTemplate(Collections.singletonList(area));
        assertTrue(template.isSuccess(), template.getMsg());
        // The template result carries a file path as its data, and the workbook is read back
        // through the import file utility.
        XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(ImportFileUtil.downloadTempFile((String) template.getData())));
        assertEquals("一般指标", wb.getSheetName(0));
        assertTrue(wb.isSheetHidden(1));
        XSSFSheet sheet = wb.getSheetAt(0);
        // Row 3 holds the field numbers as column keys. Last row 6 with 已有指标 in it means only the
        // editable row (iseditable 1) was written; the read-only 只读指标 (iseditable 0) was left out.
        assertEquals("indctrname", sheet.getRow(3).getCell(1).getStringCellValue());
        assertEquals(6, sheet.getLastRowNum());
        assertEquals("已有指标", sheet.getRow(6).getCell(1).getStringCellValue());

        // the user changes the existing row and adds three, the second without its name
        sheet.getRow(6).createCell(5).setCellValue(25);
        // Row 6 gets weight 25 in column 5. Row 7 is complete. Row 8 has no name, so it should
        // fail the must-fill check on 指标名称. Row 9 has no type and uses the mode 后台录入.
        fill(sheet.createRow(7), "新增指标A", "T01", "评分", 30);
        fill(sheet.createRow(8), null, "T01", "评分", 10);
        fill(sheet.createRow(9), "新增指标B", null, "后台录入", 40);
        // The filled workbook is uploaded, and its returned path is what both validation and
        // import read.
        String path = upload(wb, "filled.xlsx");

        // the filled workbook fits the area; one with a renamed sheet does not
        Map<String, Object> check = new HashMap<>();
        check.put("confid", 101L);
        check.put("areareg.id", 2L);
        check.put("entityConf", "epa_normalconf");
        check.put("entityName", "epa_genareaind_assign");
        // Validation matches each sheet to the area's custom name. Renaming sheet 0 to 其他 yields
        // code 999 and a message about the sheet name.
        assertTrue(IndicatorImportService.templateValidate(path, Collections.singletonList(check)).isSuccess());
        XSSFWorkbook renamed = new XSSFWorkbook(new FileInputStream(ImportFileUtil.downloadFile(path)));
        renamed.setSheetName(0, "其他");
        Result wrong = IndicatorImportService.templateValidate(upload(renamed, "renamed.xlsx"),
                Collections.singletonList(check));
        assertEquals("999", wrong.getCode());
        assertTrue(wrong.getMsg().contains("sheet名称"), wrong.getMsg());

        // the import of the filled workbook
        Map<String, Object> areaConf = new HashMap<>();
        areaConf.put("entityName", "epa_genareaind_assign");
        areaConf.put("areaRegId", 2L);
        areaConf.put("confid", 101L);
        areaConf.put("confEntity", "epa_normalconf");
        areaConf.put("areacustname", "一般指标");
        areaConf.put("areainstance", 501L);
        Map<String, Object> params = new HashMap<>();
        // Every map is keyed by the sheet name 一般指标. The row counts, 4 on the sheet and 4 in
        // total, match the one changed and three added rows.
        params.put("areaConfigMap", Collections.singletonMap("一般指标", areaConf));
        params.put("fileUrl", path);
        params.put("fileName", "filled.xlsx");
        params.put("fileSize", 5000L);
        params.put("sheetEntityMap", "{\"一般指标\":\"epa_genareaind_assign\"}");
        params.put("sheetCountRow", "{\"一般指标\":4}");
        params.put("effectSheetNames", "[\"一般指标\"]");
        params.put("totalRow", 4);
        params.put("userStartTime", System.currentTimeMillis());
        params.put("scorecalcway", "20");
        params.put("numaccuracy", "2");
        params.put("isgroup", false);
        params.put("appId", "epa");
        params.put("formId", "epa_indimport");
        params.put("sourceIp", "127.0.0.1");
        params.put("routeAppId", "epa");
        // The caller's request context travels with the parameters because the work leaves this
        // thread.
        params.put("requestContext", RequestContext.get());
        Result submitted = IndicatorImportService.submitNewTask(params);
        assertTrue(submitted.isSuccess());

        // the import runs on pool threads: wait on the task's cache
        IHRAppCache cache = HRAppCache.get("epa");
        // Result, urls, status and processing entries all sit under import/<task id>/.
        String key = "import/" + submitted.getData() + "/";
        Map<?, ?> result = null;
        // Polls up to 300 times at 100 ms, about 30 seconds, and stops only once both the result
        // and the urls are present, since both are read below.
        for (int i = 0; i < 300 && (result == null || cache.get(key + "urls", Map.class) == null); i++) {
            Thread.sleep(100);
            result = cache.get(key + "result", Map.class);
        }
        assertNotNull(result);
        assertEquals("finished", cache.get(key + "status", String.class));
        // The counts come back as strings: 4 rows read and 3 saved, with the nameless row the one
        // failure. Progress is the integer 100.
        assertEquals("4", result.get("totalBillCount"));
        assertEquals("3", result.get("successedBillCount"));
        assertEquals(100, result.get("progress"));
        assertNotNull(cache.get(key + "processing", Map.class));

        // toMap would throw on a duplicate name, so exactly four distinct names means no duplicate
        // row exists. They are the two seeded rows plus A and B; the nameless row was not saved.
        Map<String, DynamicObject> rows = Store.query("epa_genareaind_assign", null).stream()
                .collect(Collectors.toMap(row -> row.getString("indctrname"), row -> row));
        assertEquals(4, rows.size());
        assertEquals(801L, rows.get("已有指标").getLong("id"));
        // compareTo ignores scale, so a stored 25.00 still equals 25. Id 801 shows the existing
        // row was updated in place.
        assertEquals(0, new BigDecimal("25").compareTo(rows.get("已有指标").getBigDecimal("weight")));
        // Type code T01 resolves to the seeded type 601, and new rows attach to instance 501. The
        // label 后台录入 is stored as its combo key 20.
        assertEquals(601L, rows.get("新增指标A").getLong("indctrtype.id"));
        assertEquals(501L, rows.get("新增指标A").getLong("instanceid"));
        assertEquals("20", rows.get("新增指标B").getString("evalmode"));

        // the row without a name is the one row of the error workbook, with the must-fill message
        String errorFile = (String) cache.get(key + "urls", Map.class).get("errorFileForErrorData");
        XSSFSheet errors = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream(errorFile))
                .getSheetAt(0);
        // Last row 6 means the error sheet keeps the template's header rows and holds exactly one
        // data row.
        assertEquals(6, errors.getLastRowNum());
        String message = new DataFormatter().formatCellValue(errors.getRow(6).getCell(0));
        assertTrue(message.contains("指标名称") && message.contains("必填"), message);
        // The message sits in column 0 and the row's own cells move one column right, so T01 from
        // input column 2 appears in column 3.
        assertEquals("T01", new DataFormatter().formatCellValue(errors.getRow(6).getCell(3)));
    }

    /**
     * Only non-null name and type cells are created, so a null leaves the cell absent, as a blank
     * entry would. Column 3 is never written.
     */
    private static void fill(XSSFRow row, String name, String type, String mode, double weight) {
        if (name != null) {
            row.createCell(1).setCellValue(name);
        }
        if (type != null) {
            row.createCell(2).setCellValue(type);
        }
        row.createCell(4).setCellValue(mode);
        row.createCell(5).setCellValue(weight);
    }

    /**
     * Serialises the workbook in memory and uploads it under /upload/<name>. The returned string
     * is the path the import service later reads.
     */
    private static String upload(XSSFWorkbook wb, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "/upload/" + name, new ByteArrayInputStream(out.toByteArray())));
    }
}
