/*
 * Estimates the memory size of one sheet's bills from a small sample of parsed bills. The estimate
 * goes into the context's per-sheet size map and into the monitor trace. The sheet name comes from
 * the first sampled bill, so the list must be non-empty and hold bills from a single sheet.
 * canTriggerBillDataSizeAssess decides whether an estimate is made: only files of at least 2 MB
 * with at least 10000 rows qualify.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndParser;

/**
 * <p>
 * 单据数据大小评估
 * </p>
 **/
public class BillDataSizeAssessTask implements Callable<Object> {
    
    private static Log log = LogFactory.getLog(BillDataSizeAssessTask.class);
    
    /**
     * 2 MB, i.e. 2,097,152 bytes.
     */
    public static final long FILE_SIZE_THRESHOLD = 2 * 1024 * 1024;
    
    public static final int TOTAL_ROW_COUNT_THRESHOLD = 10000;
    
    /**
     * assessParse samples bills only when it receives at most this many.
     */
    public static final int COLLECT_BILL_DATA_THRESHOLD = 10;
    
    /**
     * Result keys: TOTAL_SIZE in whole MB, TOTAL_COUNT as the estimated bill count, PER_SIZE as
     * the estimated bytes per bill.
     */
    public static final String TOTAL_SIZE = "totalSize";
    
    public static final String TOTAL_COUNT = "totalCount";
    
    public static final String PER_SIZE = "perSize";
    
    private IndParser parser;
    
    private List<ImportBillData> tempBilldatas;
    
    private String sheetName;
    
    public BillDataSizeAssessTask(IndParser parser, List<ImportBillData> tempBilldatas) {
        this.parser = parser;
        // Reading element 0 throws if the list is empty.
        this.sheetName = tempBilldatas.get(0).getSheetName();
        this.tempBilldatas = tempBilldatas;
    }
    
    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        IndImportStart importStart = parser.getImportStart();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        String name = BillDataSizeAssessTask.class.getSimpleName();
        log.info(name + "_started.");
        try {
            // The row count is unboxed into assessParse's int parameter, so a sheet missing from
            // sheetRowCountMap fails with NullPointerException.
            final Integer totalRowCount = importStart.getImportContext().getSheetRowCountMap().get(sheetName);
            long start1 = System.currentTimeMillis();
            Map<String, Integer> stringIntegerMap = assessParse(tempBilldatas, totalRowCount);
            long end1 = System.currentTimeMillis() - start1;
            importStart.getMonitor().addExpenseStatistics("assessParse", end1, false);
            importStart.getImportContext().getSheetDataSizeMap().put(sheetName, stringIntegerMap);
            importStart.getMonitor().getImportTrace().getOther().put("sheetDataSize", importStart.getImportContext().getSheetDataSizeMap());
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            // On failure the error is logged and rethrown, and the task's own cost is not
            // recorded.
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
        long end = System.currentTimeMillis() - start;
        importStart.getMonitor().addExpenseStatistics(name, end, false);
        return null;
    }
    
    /**
     * Each bill's size is its JSON length times two (two bytes per char), averaged over the
     * samples; rows per bill start from 1. Example: 4 bills with JSON length 500 give size 1000;
     * rowCount (1+4)/4 = 1; 20000 sheet rows give totalCount 20000 and totalSize 20,000,000 bytes,
     * which is 19 MB.
     */
    private Map<String, Integer> assessParse(List<ImportBillData> tempBilldatas, int totalRowCount) {
        Map<String, Integer> reuslt = Maps.newHashMapWithExpectedSize(2);
        List<Integer> sizeSamplingList = new ArrayList<>(COLLECT_BILL_DATA_THRESHOLD);
        List<Integer> rowCountSamplingList = new ArrayList<>(COLLECT_BILL_DATA_THRESHOLD);
        if (tempBilldatas.size() <= COLLECT_BILL_DATA_THRESHOLD) {
            tempBilldatas.forEach(data -> {
                sizeSamplingList.add(JSONObject.toJSONString(data).length());
                int rowCount = parseEntryCount(data);
                rowCountSamplingList.add(rowCount);
            });
        }
        long size = 0;
        for (Integer item : sizeSamplingList) {
            size += item * 2;
        }
        size = size / sizeSamplingList.size();

        int rowCount = 1;
        for (Integer item : rowCountSamplingList) {
            rowCount += item;
        }
        rowCount = rowCount / sizeSamplingList.size();
        int totalCount = totalRowCount / rowCount;
        // int times long is computed in long, so the byte total does not wrap at the int limit.
        long totalSize = totalCount * size;
        // Integer division truncates to whole MB.
        final int totalSize1 = (int) (totalSize / 1024 / 1024);
        reuslt.put(TOTAL_SIZE, totalSize1);
        reuslt.put(TOTAL_COUNT, totalCount);
        reuslt.put(PER_SIZE, (int) size);
        log.info("assessImportBillDataSize_result:" + reuslt);
        return reuslt;
    }
    
    /**
     * Returns 1 for every bill, so each sampled bill counts as a single row.
     */
    private int parseEntryCount(ImportBillData billData) {
        parser.getImportStart().getImportContext();
        int maxRow = 1;
        return maxRow;
    }
    
    public static boolean canTriggerBillDataSizeAssess(ImportContext importContext) {
        long fileSize = importContext.getFileSize();
        int totalRowCount = importContext.getTotalRowCount();
        // Both thresholds must be met; a 3 MB file with 5000 rows returns false.
        if (fileSize < FILE_SIZE_THRESHOLD || totalRowCount < TOTAL_ROW_COUNT_THRESHOLD) {
            return false;
        }
        return true;
    }
}
