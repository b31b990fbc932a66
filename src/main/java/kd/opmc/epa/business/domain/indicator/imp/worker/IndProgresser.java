/*
 * Publishes import progress once a second until the import is stopped or this worker's endFlag is
 * set. Each tick reads the row and bill counters from the import context and builds a map of them
 * as strings. While the parser worker is still running, the total can be replaced by a larger
 * estimate from IndTimeRemainingAnalyser. It also adds the time remaining and a progress
 * percentage, which become virtual values when the user cannot terminate the import. The map is
 * written to the "epa" app cache under the task's processing path, and the task page gets a
 * progress feedback when the percentage changes. An error in one tick is logged and the loop goes
 * on.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * 进度条
 */
public class IndProgresser extends IndImportWorker {
    private static Log log = LogFactory.getLog(IndReporter.class);
    private int lastProgressUpload;

    public IndProgresser(IndImportStart importStart) {
        super(IndProgresser.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        ImportContext importContext = importStart.getImportContext();
        MethodUtil.syncRequestTraceId(importContext.getRc());
        log.info("Progresser_started.");

        // This map is reused across ticks and passed to
        // IndTimeRemainingAnalyser.getAssessTotalBillCount, which must leave an
        // assessTotalBillCount entry. If that entry is missing, the unboxing below throws and the
        // catch block logs it.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("hasGetAllAssessTotalBillCount", false);
        // 直到导入结束
        while (!importStart.getStoppedFlag() && !endFlag) {
            try {
                // 每秒检查一次
                TimeUnit.MILLISECONDS.sleep(1000L);
                int totalBillCount = importContext.getTotalBillCount();
                int totalRowCount = importContext.getTotalRowCount();
                int finishedRowCount = importContext.getFinishedRowCount();
                int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
                int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
                // Kept as a float so that the division in getAnalysisProgress is not integer
                // division.
                float finishedBillCount = importContext.getFinishedBillCount().floatValue();

                IndImportWorker importWorker = importStart.getWorkers().get(IndParser.class.getSimpleName());
                // This is null when no parser is registered. Once the parser has ended, the real
                // total bill count is used.
                if (importWorker != null && !importWorker.getEndFlag()) {
                    // While the parser is still running, use the estimated total bill count if it is larger.
                    IndTimeRemainingAnalyser.getAssessTotalBillCount(importContext, params);
                    int assessTotalBillCount = (Integer) params.get("assessTotalBillCount");
                    if (assessTotalBillCount > importContext.getTotalBillCount()) {
                        totalBillCount = assessTotalBillCount;
                        // Marks in the import trace that the progress shown rested on the
                        // estimated count.
                        importStart.getMonitor().getImportTrace().getOther().put("progUsedAssessCount", true);
                    }
                }
                Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
                customData.put("totalRowCount", String.valueOf(totalRowCount));
                customData.put("finishedRowCount", String.valueOf(finishedRowCount));
                customData.put("totalBillCount", String.valueOf(totalBillCount));
                // The cast truncates, e.g. 12.9 is reported as 12.
                customData.put("finishedBillCount", String.valueOf((int) finishedBillCount));
                customData.put("finishedValidateBillCount", String.valueOf(finishedValidateBillCount));
                customData.put("successedValidateBillCount", String.valueOf(successedValidateBillCount));
                IndTimeRemainingAnalyser timeRemainingAnalyser = (IndTimeRemainingAnalyser) importStart.getWorkers().get(IndTimeRemainingAnalyser.class.getSimpleName());
                customData.put("validateTimeRemaining", timeRemainingAnalyser.getValidateTimeRemaining());

                // Use a virtual progress when the user cannot terminate the import.
                int progressUpload = getAnalysisProgress(finishedBillCount, totalBillCount);
                int timeRemaining = timeRemainingAnalyser.getTimeRemaining();
                if (!importContext.isCanUserTerminate()) {
                    // The virtual result replaces both the progress and the time remaining. It
                    // replaces finishedBillCount only when the returned map has that entry.
                    Map<String, Integer> virtualProcess = MethodUtil.getVirtualProcess(progressUpload, timeRemainingAnalyser.getTimeRemaining(), finishedBillCount, totalBillCount);
                    progressUpload = virtualProcess.get("progress");
                    timeRemaining = virtualProcess.get("timeRemaining");
                    Integer virtualFinishedBillCount = virtualProcess.get("finishedBillCount");
                    if (virtualFinishedBillCount != null) {
                        customData.put("finishedBillCount", String.valueOf(virtualFinishedBillCount));
                    }
                }

                customData.put("timeRemaining", timeRemaining);
                customData.put("progress", progressUpload);

                // Save the progress into cache.
                String taskPKId = String.valueOf(importStart.getImportContext().getTaskPkId());
                IHRAppCache cache = HRAppCache.get("epa");
                // This is overwritten every tick, so the cache always holds the latest snapshot
                // for this task.
                cache.put(MethodUtil.getTaskCachePath(taskPKId, ImportCacheKeyType.IMPORT, "processing"), customData);

                // Display progress on import job page.
                if (progressUpload > 0 && progressUpload != lastProgressUpload) {
                    lastProgressUpload = progressUpload;
                    HRImExptTaskServiceHelper.feedbackProgress(taskPKId, progressUpload, ImportCacheKeyType.IMPORT);
                }
            } catch (Throwable e) {
                // Errors do not stop the progress loop.
                log.error(e);
                importStart.writeErrorLog(e);
            }
        }
        // Marks this worker as ended once the import is stopped or endFlag is set.
        end();
        return null;
    }

    /**
     * Returns a whole percentage that is never below 1. For example, 250 of 1000 bills done gives
     * 25. With nothing done yet it returns a placeholder chosen by batch size: 800 bills gives 50,
     * 4500 gives 10, and above 6000 the value stays 0 and is raised to 1.
     */
    private int getAnalysisProgress(float finishedBillCount, int totalBillCount) {
        float progress = 0f;
        if (finishedBillCount > 0) {
            progress = finishedBillCount / totalBillCount * 100;
        } else {
            if (totalBillCount <= 1000) {
                progress = 50;
            } else if (totalBillCount <= 2000) {
                progress = 40;
            } else if (totalBillCount <= 3000) {
                progress = 30;
            } else if (totalBillCount <= 4000) {
                progress = 20;
            } else if (totalBillCount <= 5000) {
                progress = 10;
            } else if (totalBillCount <= 6000) {
                progress = 5;
            }
        }
        // This also covers small ratios, e.g. 3 of 1000 gives 0.3, which is shown as 1.
        if (progress < 1) {
            progress = 1;
        }
        return (int) progress;
    }

}
