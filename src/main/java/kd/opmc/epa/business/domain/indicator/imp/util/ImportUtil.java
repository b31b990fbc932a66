/*
 * Helpers for the bills moving through the import queues: how many bills an entry stands for,
 * marking the rows of bills that failed with an exception, the Excel rows of a bill's entry
 * rows, and the first segment of a dotted field key.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.FinishedDataPackage;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;

public class ImportUtil {

    private ImportUtil() {
    }

    /**
     * Each parsed entry is one bill (one indicator row); the end marker and an entry without data
     * count as none.
     */
    public static int statisticsBillCount(ImportBillData billData) {
        if (billData == null || billData instanceof FinishedDataPackage || billData.getData() == null) {
            return 0;
        }
        return 1;
    }

    /**
     * Writes the exception as the row error of every given bill, so each one shows up in the
     * error workbook. Null lists and null entries are skipped.
     */
    public static void writeExceptionRowLog(List<ImportBillData> billDatas, IndImportStart importStart, Throwable e) {
        if (billDatas == null) {
            return;
        }
        String msg = ImportRowErrorLog.getExceptionInfoWithSys(e);
        for (ImportBillData billData : billDatas) {
            if (billData == null) {
                continue;
            }
            importStart.writeRowErrorLog(new ImportRowErrorLog(billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), msg, importStart.getImportContext().getImportLog()));
        }
    }

    /**
     * The bill's Excel row range ("startIndex", "endIndex") and, for each entry property whose
     * rows the bill carries, the Excel rows of those entry rows in order.
     */
    public static Map<String, Object> getEntryRowIndex(int startIndex, int endIndex, JSONObject billJson,
            DataEntityPropertyCollection properties) {
        Map<String, Object> rowIndex = new HashMap<>(4);
        rowIndex.put("startIndex", startIndex);
        rowIndex.put("endIndex", endIndex);
        if (billJson == null || properties == null) {
            return rowIndex;
        }
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            Object entryRows = billJson.get(property.getName());
            if (!(entryRows instanceof JSONArray)) {
                continue;
            }
            List<Integer> excelRows = new ArrayList<>(((JSONArray) entryRows).size());
            for (Object entryRow : (JSONArray) entryRows) {
                excelRows.add(((JSONObject) entryRow).getInteger("$excelIndex"));
            }
            rowIndex.put(property.getName(), excelRows);
        }
        return rowIndex;
    }

    /**
     * "intervalscore.name" gives "intervalscore".
     */
    public static String getLevelOneKey(String key) {
        return MethodUtil.getLevelOneKey(key);
    }
}
