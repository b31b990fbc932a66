/*
 * Builds the error report after an import by reading the source file again with
 * ExcelImportFailedSheetHandler in "fail" mode. If the local copy is gone, it downloads the file
 * again first. Any exception is logged, written to the import error log and rethrown as a
 * KDException system error. Whether the run succeeds or fails, it records the elapsed time, sends
 * the error file paths and the serialized system error logs to the import task, and deletes the
 * local temp file.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.io.File;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.ExcelImportFailedSheetHandler;
import kd.opmc.epa.business.domain.indicator.imp.ExcelReader;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

public class IndReporter extends IndImportWorker {
    private static final Log LOGGER = LogFactory.getLog(IndReporter.class);

    public IndReporter(IndImportStart importStart) {
        super("Reporter", importStart, null, null, 0);
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        // syncRequestId
        MethodUtil.syncRequestTraceId(importContext.getRc());
        LOGGER.info("Reporter_started.");
        try {
            File file = new File(importContext.getFileLocalPath());
            // The local copy may already be deleted. In that case it is fetched again from the
            // stored file path and the context is updated, so the finally block deletes this new
            // copy.
            if (!file.exists()) {
                String localPatch = ImportFileUtil.downloadFile(importContext.getFilePath());
                importContext.setFileLocalPath(localPatch);
                file = new File(localPatch);
            }
            // 生成错误日志
            new ExcelReader(importStart).readByWayType(file, new ExcelImportFailedSheetHandler(this), "fail", true);
            LOGGER.info("Reporter_end.");
        } catch (Exception e) {
            importStart.writeErrorLog(e);
            LOGGER.error(e);
            // The original exception is wrapped as a system error, so the caller sees the failure
            // after it has been logged.
            throw new KDException(e, BosErrorCode.systemError);
        } finally {
            importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
            // This runs on success and failure alike, so the task always receives whatever error
            // file paths and log the context holds at this point.
            updateFileUrl(importStart);
            ImportFileUtil.deleteLocalTempFile(importStart.getImportContext().getFileLocalPath());
        }
        return null;
    }

    // Updates the task's error file URLs and system error log.
    private void updateFileUrl(IndImportStart importStart) {
        ImportContext importContext = importStart.getImportContext();
        String errorFileForAllData = importContext.getErrorFileForAllData();
        String errorFileForErrorData = importContext.getErrorFileForErrorData();
        // This includes any error written by the catch block above, because the catch runs before
        // the finally block.
        String systemErrLog = SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs());
        Long taskPkId = importContext.getTaskPkId();
        HRImExptTaskServiceHelper.updateFileUrl(taskPkId, errorFileForAllData, errorFileForErrorData, systemErrLog);
    }
}
