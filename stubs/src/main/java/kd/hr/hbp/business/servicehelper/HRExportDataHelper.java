// Small working replacement of a sibling module: writes rows to an .xlsx in the temp-file cache.
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.cache.TempFileCache;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class HRExportDataHelper {

    /**
     * One title row, then one row per map with the value of each column's key; answers the URL.
     */
    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> dataList,
            List<HRExportHeadObject> headList) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row head = sheet.createRow(0);
            for (int i = 0; i < headList.size(); i++) {
                head.createCell(i).setCellValue(headList.get(i).getName());
            }
            for (int r = 0; r < dataList.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < headList.size(); i++) {
                    Object value = dataList.get(r).get(headList.get(i).getKey());
                    row.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            workbook.write(out);
            return new TempFileCache().saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 7200);
        }
    }
}
