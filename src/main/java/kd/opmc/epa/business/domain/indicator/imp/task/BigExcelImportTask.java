/*
 * Runs one indicator Excel import as a pooled task. It builds an ImportContext from the caller's
 * parameter map, registers a monitor and a parser worker with an IndImportStart, starts an
 * asynchronous file download, and then calls importStart.start(). Outcomes go to the "epa" app
 * cache under the task's path: "finished" on normal return, "stop" after an interrupt caused by a
 * system or user termination, and a map of counts and times on every exit. The finally block waits
 * for the save workers, reports 100% progress and the task result to the task service, decrements
 * the shared counter, and releases one permit of the dispatcher's child-thread semaphore.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.IndImportTaskDispatcher;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndMonitor;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndParser;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTempStoreDispatcher;

/**
 * <p>
 * 启动指标引入
 * </p>
 **/
public class BigExcelImportTask implements Callable<Object> {

    private static final Log logger = LogFactory.getLog(BigExcelImportTask.class);

    /**
     * Counter shared with the creator of the task; call() increments it on entry and decrements it
     * in its finally block, so it counts tasks that are currently running.
     */
    private AtomicInteger childThreadMonitor;
    /**
     * Supplies the child-thread semaphore, which gets one permit back each time call() ends,
     * whether the run succeeds or fails.
     */
    private IndImportTaskDispatcher dispatcher;
    /**
     * Raw task parameters, read with direct casts, so ids must be Long, flags Boolean, score
     * bounds BigDecimal, totalRow Integer, and the sheet maps JSON strings; a value of the wrong
     * type raises ClassCastException, which the generic catch handles.
     */
    private Map<String, Object> params;

    public BigExcelImportTask(Map<String, Object> params, IndImportTaskDispatcher dispatcher, AtomicInteger childThreadMonitor) {
        this.childThreadMonitor = childThreadMonitor;
        this.dispatcher = dispatcher;
        this.params = params;
    }

    /**
     * Always returns null; the results are side effects on the app cache, the trace and the task
     * service. An InterruptedException is swallowed, and any other Throwable is rethrown as a
     * KDException with code 001.
     */
    @Override
    public Object call() throws Exception {
        // 子线程计数
        childThreadMonitor.getAndIncrement();
        // start is taken before any setup, so the totals recorded later also cover building the
        // context and downloading the file.
        long start = System.currentTimeMillis();
        /* 公共上下文 */
        final ImportContext importContext = new ImportContext();
        importContext.setRecoveryTaskFlag((Boolean) params.get("isRecoveryTask"));
        /* 流程上下文 */
        final IndImportStart importStart = new IndImportStart(importContext);
        // The context and importStart are created before the try, so the catch and finally blocks
        // can always use them.
        try {
            Long taskPkid = (Long) params.get("taskPkId");
            // 监听者
            IndMonitor monitor = new IndMonitor(importStart);
            // Registered first because every later step records trace data through
            // importStart.getMonitor().
            importStart.getWorkers().put(monitor.getName(), monitor);
            recordTraceLog(importStart, params, start);

            // The request context may arrive as a RequestContext object or as its JSON text, which
            // is parsed back. The thread-local must be set before syncRequestTraceId and before
            // the download task is submitted.
            Object rc = params.get("requestContext");
            if (rc instanceof RequestContext) {
                RequestContext.set((RequestContext)rc);
            } else {
                RequestContext.set(JSONObject.parseObject(rc.toString(), RequestContext.class));
            }

            // 同步链路追踪信息
            MethodUtil.syncRequestTraceId(RequestContext.get());
            // Copies the synced trace id into the trace's other map next to the values
            // recordTraceLog stored.
            ConcurrentHashMap<String, Object> other = importStart.getMonitor().getImportTrace().getOther();
            other.put("traceId", RequestContext.get().getTraceId());

            importContext.setRc(RequestContext.get());
            // 设置文件地址到公共上下文
            importContext.setFilePath((String) params.get("fileUrl"));

            // bills解析器
            IndParser parser = new IndParser(importStart);
            // Must be in the worker map before asyncDownloadFile, which looks the parser up by
            // IndParser.class.getSimpleName() to take its download semaphore.
            importStart.getWorkers().put(parser.getName(), parser);

            // 异步下载文件
            asyncDownloadFile(importStart);

            // The download is already running on the pool while the fields below are filled in;
            // the parser's download semaphore stays taken until the file has a local path or the
            // download fails.
            importContext.setImportLog(new ImportLog());
            importContext.setTaskPkId(taskPkid);
            // The optional ids taskId, scoresystemid, indicatorgroupid and actevalObjid default to
            // 0L when absent.
            importContext.setTaskId(params.get("taskId") != null ? (Long) params.get("taskId") : 0L);
            importContext.setExtOption(initExtOption(params, null));

            // Only the exact string "concurrent" gives false (concurrent); any other value, null
            // included, gives true (serial).
            importContext.setSerialModel(initSerialModel(params.get("serialModel")));
            importContext.setAppId((String) params.get("appId"));
            importContext.setServiceAppId((String) params.get("ServiceAppId"));
            importContext.setMainFormId((String) params.get("formId"));
            importContext.setPageId((String) params.get("pageId"));
            Object fileSize = params.get("fileSize");

            // Going through String.valueOf accepts an Integer, a Long or a numeric String; a
            // missing fileSize becomes the text "null" and fails with NumberFormatException.
            importContext.setFileSize(Long.valueOf(String.valueOf(fileSize)));
            importContext.setFileName((String) params.get("fileName"));
            // sheetEntityMap, sheetCountRow and effectSheetNames arrive as JSON text and are
            // parsed into untyped Map or List objects, while areaConfigMap must already be a Map.
            importContext.setSheetEntityMap(JSONObject.parseObject((String) params.get("sheetEntityMap"), Map.class));
            importContext.setAreaConfigMap((Map) params.get("areaConfigMap"));
            importContext.setSheetRowCountMap(JSONObject.parseObject((String) params.get("sheetCountRow"), Map.class));
            importContext.setEffectSheetNames(JSONObject.parseObject((String) params.get("effectSheetNames"), List.class));
            importContext.setTotalRowCount((Integer) params.get("totalRow"));
            // The file type keeps the dot: a path ending in "data.xlsx" gives ".xlsx". A path with
            // no dot makes lastIndexOf return -1, and substring then throws.
            importContext.setFileType(importContext.getFilePath().substring(importContext.getFilePath().lastIndexOf(".")));

            importContext.setScoreSystemId(params.get("scoresystemid") != null ? (Long) params.get("scoresystemid") : 0L);
            // String.valueOf turns a missing scorecalcway or numaccuracy into the text "null", not
            // into null.
            importContext.setScoreCalcWay(String.valueOf(params.get("scorecalcway")));
            importContext.setNumAccuracy(String.valueOf(params.get("numaccuracy")));
            importContext.setMaxScore((BigDecimal) params.get("maxscore"));
            importContext.setMinScore((BigDecimal) params.get("minscore"));
            // A missing isgroup flag means false.
            importContext.setGroupFlag(params.get("isgroup") == null ? false : (Boolean) params.get("isgroup"));
            importContext.setIndicatorgroupid(params.get("indicatorgroupid") != null ? (Long) params.get("indicatorgroupid") : 0L);
            importContext.setActevalObjid(params.get("actevalObjid") != null ? (Long) params.get("actevalObjid") : 0L);
            // The whole parameter map is also kept, so later steps can read page-specific keys
            // that are not copied into their own fields.
            importContext.setPageCustomParams(params);

            String allAreaPermStr = (String) params.get("allareaperm");
            // The area permission is set only when the string is non-empty; otherwise the context
            // keeps its default.
            if (StringUtils.isNotEmpty(allAreaPermStr)) {
                importContext.setAreaPerm(allAreaPermStr);
            }

            // 开始执行业务
            importStart.start();

            logger.info("==================importContext:{}===========", importContext);
            IHRAppCache cache = HRAppCache.get("epa");
            // Status "finished" is written only when start() returns normally. The key combines
            // the task pk id, the IMPORT type and "status".
            cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "finished");
        } catch (InterruptedException e) {
            // An interrupt counts as an orderly stop only when the context records a system or
            // user termination; then the run is ended and the status set to "stop". Any other
            // interrupt is only logged, no status is written, and nothing is rethrown.
            logger.error("BigExcelImportTask_recievered_InterruptedException", e);
            boolean sysTerminator = importContext.isSysTerminator();
            boolean userHasTerminator = importContext.isUserHasTerminator();

            // Both termination flags go into the trace whichever branch follows.
            importStart.getMonitor().getImportTrace().getOther().put("sysTerminator", Boolean.valueOf(sysTerminator));
            importStart.getMonitor().getImportTrace().getOther().put("userHasTerminator", Boolean.valueOf(userHasTerminator));
            if (sysTerminator || (userHasTerminator && importStart != null)) {
                importStart.end(false);
                IHRAppCache cache = HRAppCache.get("epa");
                cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "stop");
                logger.info("BigExcelImportTask_user_normally_InterruptedException.");
            }
        } catch (Throwable e) {
            // Any other failure ends the run, is written to the import log and is rethrown as
            // KDException code 001 wrapping the cause; the finally block runs before it leaves
            // call().
            logger.error("BigExcelImportTask_recievered_Exception", e);
            if (importStart != null) {
                importStart.end(false);
            }
            importStart.writeErrorLog(e);
            throw new KDException(new ErrorCode("001",
                ResManager.loadKDString("任务执行异常.", "BigExcelImportTask_0",
                    "opmc-epa-business", new Object[0])),
                "", e);
        } finally {
            // 重置系统参数
            IndTempStoreDispatcher.hasExtentColum = false;
            // 任务结果反馈
            importContext.getExtOption().put("userEndTime", System.currentTimeMillis());
            // userEndTime, stamped just above, is read by both collectAppCacheData and
            // saveTaskInfo. The static IndTempStoreDispatcher.hasExtentColum flag is reset first
            // because it is shared by every task in the JVM. collectAppCacheData blocks until the
            // save workers finish, so the counts it caches are final.
            collectAppCacheData(importStart, start);

            // Progress is reported as 100 on every outcome, after the result map is cached.
            HRImExptTaskServiceHelper.feedbackProgress(String.valueOf(importContext.getTaskPkId()), 100, ImportCacheKeyType.IMPORT);

            // Records the cost of the whole task under this class.
            importStart.getMonitor().addExpenseStatistics(BigExcelImportTask.class, System.currentTimeMillis() - start, true);
            // 任务结果反馈
            saveTaskInfo(importStart, start);
            // 恢复任务计数
            childThreadMonitor.getAndDecrement();
            // 释放锁,归还信号量
            dispatcher.getChildThreadSemaphore().release();
            // Written on every exit path, after the counter has been decremented and the semaphore
            // permit released.
            OperateLogService.commonWriteLog(importContext.getAppId(), importContext.getMainFormId(), "bigExcelImport",
                new MultiLangEnumBridge("开始引入", "BigExcelImportTask_0",
                    "opmc-epa-business"),
                new MultiLangEnumBridge("引入完成", "BigExcelImportTask_1",
                    "opmc-epa-business"));
        }
        return null;
    }

    /**
     * Waits for all save workers, then copies the context's counters into a map stored under the
     * task's "result" key. Counts and times are stored as strings; progress and the two
     * termination flags keep their own types. The IndSaveOpDispatcher worker must be registered
     * under its simple name.
     */
    private void collectAppCacheData(IndImportStart importStart, long start) {
        // 等待子任务执行完成
        IndSaveOpDispatcher saveOpDispatcher = (IndSaveOpDispatcher) importStart.getWorkers().get(IndSaveOpDispatcher.class.getSimpleName());
        // Waits on as many child workers as the dispatcher's maximum thread count.
        saveOpDispatcher.waiteChildFinished(saveOpDispatcher.getWorkerMaxThread());

        final ImportContext importContext = importStart.getImportContext();
        int successedBillCount = importContext.getSuccessedBillCount().get();
        int finishedBillCount = importContext.getFinishedBillCount().get();
        int totalBillCount = importContext.getTotalBillCount();
        int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
        int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
        // Elapsed time since call() began, for example 12000 for a 12-second run.
        long spense = System.currentTimeMillis() - start;
        Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("spendTotalTime", String.valueOf(spense));
        customData.put("successedBillCount", String.valueOf(successedBillCount));
        customData.put("finishedBillCount", String.valueOf(finishedBillCount));
        customData.put("totalBillCount", String.valueOf(totalBillCount));
        customData.put("finishedValidateBillCount", String.valueOf(finishedValidateBillCount));
        customData.put("successedValidateBillCount", String.valueOf(successedValidateBillCount));
        customData.put("progress", 100);
        boolean isSysTerminator = importContext.isSysTerminator();
        customData.put("sysTerminator", isSysTerminator);
        boolean userTerminator = importContext.isUserHasTerminator();
        customData.put("userHasTerminator", userTerminator);
        // String.valueOf stores the text "null" when userStartTime was not supplied.
        customData.put("userStartTime", String.valueOf(importContext.getExtOption().get("userStartTime")));
        customData.put("userEndTime", String.valueOf(importContext.getExtOption().get("userEndTime")));
        IHRAppCache cache = HRAppCache.get("epa");
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "result"),
            customData);
    }

    /**
     * Builds a new mutable map for each task; call() later adds userEndTime to it. userStartTime
     * and extParam are copied from the parameters (null when absent). The fixed defaults are a
     * standard operation cost of 3000, the duplicate-data validator left enabled, and submission
     * through "save".
     */
    private Map<String, Object> initExtOption(Map<String, Object> map, DynamicObject tpl) {
        Map<String, Object> option = new HashMap<>();
        option.put("userStartTime", map.get("userStartTime"));
        option.put("extParam", map.get("extParam"));
        // 操作标准耗时
        option.put("callopStandExpense", 3000);
        // 是否禁用重复数据校验器
        option.put("disableRepeatDataValidator", Boolean.FALSE);
        // 单据提交方式
        option.put("submitOP", "save");
        return option;
    }

    /**
     * Examples: "concurrent" gives false; "serial", an empty string or null gives true.
     */
    private boolean initSerialModel(Object serialModel) {
        if ("concurrent".equals(serialModel)) {
            // 并发模式，其余均为串行
            return false;
        }
        return true;
    }

    /**
     * <p>保存运行日志</p>
     */
    private void saveTaskInfo(IndImportStart importStart, long start) {
        // Writes the final counts and the per-sheet size estimates into the monitor trace,
        // computes average costs, then sends totals, times and the serialized error logs to the
        // task service. The last argument of dealTaskResult is true when either termination flag
        // is set.
        final ImportContext importContext = importStart.getImportContext();
        boolean sysTerminator = importContext.isSysTerminator();
        boolean userHasTerminator = importContext.isUserHasTerminator();

        // 耗时统计
        long spense = System.currentTimeMillis() - start;
        // Total elapsed time is recorded again here under "total", measured later than the value
        // cached in collectAppCacheData.
        importStart.getMonitor().addExpenseStatistics("total", spense, true);
        // 单据处理结果统计
        int successedBillCount = importStart.getImportContext().getSuccessedBillCount().get();
        int finishedBillCount = importStart.getImportContext().getFinishedBillCount().get();
        int totalBillCount = importStart.getImportContext().getTotalBillCount();
        int totalRowCount = importStart.getImportContext().getTotalRowCount();
        int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
        int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
        ConcurrentHashMap<String, Integer> billCount = importStart.getMonitor().getImportTrace().getBillCount();
        billCount.put("totalRowCount", totalRowCount);
        billCount.put("totalBillCount", totalBillCount);
        billCount.put("successedBillCount", successedBillCount);
        billCount.put("finishedBillCount", finishedBillCount);
        billCount.put("finishedValidateBillCount", finishedValidateBillCount);
        billCount.put("successedValidateBillCount", successedValidateBillCount);
        importStart.getMonitor().getImportTrace().getOther().put("sheetDataSize", importStart.getImportContext().getSheetDataSizeMap());
        // 计算数据平均耗时
        importStart.getMonitor().computeAverageExpense();

        // 任务结果参数
        Map<String, Object> params = new HashMap<>(16);
        // The casts need userStartTime to have been passed as a Long. userEndTime is always a Long
        // because a boxed System.currentTimeMillis() was stored.
        Long startTime = (Long) importContext.getExtOption().get("userStartTime");
        Long endTime = (Long) importContext.getExtOption().get("userEndTime");
        Long taskPkId = importContext.getTaskPkId();
        params.put("totalAmount", importContext.getTotalBillCount());
        params.put("sucAmount", importContext.getSuccessedBillCount().get());
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        // The import log's error entries are sent as one JSON string.
        params.put("systemErrLog", SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));
        HRImExptTaskServiceHelper.dealTaskResult(taskPkId, params, sysTerminator || userHasTerminator);
    }

    /**
     * Takes the parser's download semaphore on the calling thread, then submits the download to
     * importStart's pool; the pooled task releases the permit in its finally block. Any other
     * acquire of that semaphore therefore blocks until the file has a local path or the download
     * has failed. If no permit is free, the caller blocks, and an interrupt propagates to call()'s
     * InterruptedException handler.
     */
    private void asyncDownloadFile(final IndImportStart importStart) throws InterruptedException {
        final ImportContext importContext = importStart.getImportContext();
        IndParser parser = (IndParser) importStart.getWorkers().get(IndParser.class.getSimpleName());
        parser.getFileDownloadSemaphore().acquire();
        try {
            // A failure to submit is rethrown as KDBizException.
            importStart.getPool().submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    long start = System.currentTimeMillis();
                    logger.info("asyncDownloadFileTask_started.");
                    try {
                        // 同步链路追踪信息
                        MethodUtil.syncRequestTraceId(RequestContext.get());
                        String localPatch = ImportFileUtil.downloadFile(importContext.getFilePath());
                        // The local path is the only output; later steps read it from the shared
                        // context.
                        importContext.setFileLocalPath(localPatch);
                    } catch (Throwable e) {
                        logger.error(e);
                        importStart.writeErrorLog(e);
                        // The error has already gone to the import log before it is rethrown as a
                        // system-error KDException.
                        throw new KDException(e, BosErrorCode.systemError, new Object[0]);
                    } finally {
                        // Released on success and failure alike, so another acquire of the
                        // semaphore can go ahead.
                        parser.getFileDownloadSemaphore().release();
                        importStart.getMonitor().addExpenseStatistics("asyncDownloadFileTask", System.currentTimeMillis() - start, true);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * Seeds the trace's other map with the start time, source and executing IP, recovery flag,
     * route app, task pk id and memory config. isRecoveryTask is read from this.params and the
     * rest from the argument; call() passes the same map for both.
     */
    private void recordTraceLog(IndImportStart importStart, Map params, long startTime) {
        // trace init
        ConcurrentHashMap<String, Object> other = importStart.getMonitor().getImportTrace().getOther();
        other.put("taskExecuteTime", HRDateTimeUtils.format(new Date(startTime)));
        other.put("sourceIp", params.get("sourceIp"));
        other.put("excuteIp", NetAddressUtils.getLocalIpAddress());
        other.put("isRecoveryTask", this.params.get("isRecoveryTask"));
        other.put("routeAppId", params.get("routeAppId"));
        other.put("taskPkId", params.get("taskPkId"));
        other.put("memoryConfig", MethodUtil.getMemoryConfig());
    }
}
