/*
 * Checks an uploaded indicator workbook before its import is submitted. It reads every sheet but
 * the hidden dropdown sheets ("...DDM"): the six header rows as they are, and the first non-empty
 * row below them as proof that the sheet holds data. TemplateValidator then compares the sheets
 * with the area configurations in param. The answer's "msg" holds the problems found, empty when
 * the workbook fits.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.opmc.epa.business.domain.indicator.imp.AbstractSheetHandler;
import kd.opmc.epa.business.domain.indicator.imp.ExcelReader;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.validators.TemplateValidator;
import kd.opmc.epa.common.utils.spring.MultiValueMap;

public class TemplateUtils {

    private static final String DROPDOWN_SHEET_SUFFIX = "DDM";

    private TemplateUtils() {
    }

    public static Map<String, Object> checkTemplate(String localPath, List<Map<String, Object>> param) throws Exception {
        HeaderRowsHandler handler = new HeaderRowsHandler();
        new ExcelReader(null).read(new File(localPath), handler, true);
        List<String> realSheetNames = handler.getAllSheetNames().stream()
                .filter(name -> !name.endsWith(DROPDOWN_SHEET_SUFFIX)).collect(Collectors.toList());
        String msg = new TemplateValidator(realSheetNames).validate(handler.data, param);
        Map<String, Object> result = new HashMap<>(2);
        result.put("msg", msg);
        return result;
    }

    /**
     * Collects, per sheet, the header rows by row number (missing rows stay empty) and at most one
     * data row after them.
     */
    private static class HeaderRowsHandler extends AbstractSheetHandler {

        private final MultiValueMap<String, Map<Integer, String>> data = new MultiValueMap<>();

        @Override
        public void handleRow(ParsedRow parsedRow) {
            String sheetName = getCurrentSheetName();
            if (sheetName.endsWith(DROPDOWN_SHEET_SUFFIX)) {
                return;
            }
            List<Map<Integer, String>> rows = data.computeIfAbsent(sheetName, key -> new ArrayList<>());
            int rowNum = parsedRow.getRowNum();
            if (rowNum >= IndConstant.DATA_START_ROW_INDEX) {
                if (rows.size() > IndConstant.DATA_START_ROW_INDEX || parsedRow.isEmpty()) {
                    return;
                }
                rowNum = IndConstant.DATA_START_ROW_INDEX;
            }
            while (rows.size() <= rowNum) {
                rows.add(new HashMap<>(16));
            }
            rows.get(rowNum).putAll(parsedRow.getValues());
        }
    }
}
