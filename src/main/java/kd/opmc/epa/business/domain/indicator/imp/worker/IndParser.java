/*
 * Reads the uploaded Excel file as one import worker, once the file download has finished. call
 * syncs the request trace id, runs resolveExcel and then end. Any Throwable is logged, written to
 * the import error log and interrupts the main thread instead of being rethrown. The elapsed time
 * is always added to the monitor. resolveExcel waits at the download semaphore, then reads only
 * .xlsx files through ExcelImportSheetHandler, which is given this parser so it can reach the
 * parser's maps, and stores the merged-cell list in the import context.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.ExcelImportSheetHandler;
import kd.opmc.epa.business.domain.indicator.imp.ExcelReader;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * 解析excel的导入进程
 */
public class IndParser extends IndImportWorker {
    private static final Log LOGGER = LogFactory.getLog(IndParser.class);

    // Guards the file download; parsing waits until it is released.
    private Semaphore fileDownloadSemaphore = new Semaphore(1);

    private Map<String, String> entityEntryFields;

    /**
     * A ConcurrentHashMap, so puts and gets from different threads need no extra locking; the
     * setter can replace it with any Map.
     */
    private Map<String, List<ImportBillData>> sheetDataSamplingMap = new ConcurrentHashMap<>(16);

    public IndParser(IndImportStart importStart) {
        // The worker name is the simple class name, which is the key IndProgresser uses to find
        // this parser in the workers map.
        super(IndParser.class.getSimpleName(), importStart, null, importStart.getPaserQueue(), 0);
    }

    public Semaphore getFileDownloadSemaphore() {
        return fileDownloadSemaphore;
    }

    public Map<String, String> getEntityEntryFields() {
        return entityEntryFields;
    }

    public Map<String, List<ImportBillData>> getSheetDataSamplingMap() {
        return sheetDataSamplingMap;
    }

    public void setSheetDataSamplingMap(Map<String, List<ImportBillData>> sheetDataSamplingMap) {
        this.sheetDataSamplingMap = sheetDataSamplingMap;
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        LOGGER.info("Parser_started.");
        try {
            resolveExcel();
            super.end();
        } catch (Throwable exception) {
            LOGGER.error("Parser-call() error:", exception);
            importStart.writeErrorLog(exception);
            super.interruptMainThread();
        }
        importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        return null;
    }

    protected void resolveExcel() throws Exception {
        ImportContext importContext = importStart.getImportContext();

        // 等待文件下载完毕
        fileDownloadSemaphore.acquire();
        // Releasing at once leaves the permit free, so the semaphore only acts as a gate and does
        // not block later callers.
        fileDownloadSemaphore.release();
        File file = new File(importContext.getFileLocalPath());

        // Any other file type is skipped without error, and the merge-cell list in the context
        // stays as it was.
        if (importContext.getFileType().equalsIgnoreCase(".xlsx")) {
            ExcelImportSheetHandler excelImportSheetHandler = new ExcelImportSheetHandler(this);
            new ExcelReader(importStart).read(file, excelImportSheetHandler, false);
            importContext.setMergeCellList(excelImportSheetHandler.getMergeCellList());
        }
    }

}
