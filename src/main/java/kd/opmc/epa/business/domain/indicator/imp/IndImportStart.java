/*
 * Runs a single indicator import as a set of cooperating workers on a thread pool created for the
 * current request. The constructor builds three bounded queues of 3000 entries each, and workers
 * reach them through the getters. start records a "run" status, submits every worker and then
 * parks the calling thread on syncLock. When a worker notifies that lock, start compares the
 * success counters with the total bill count and calls end, which either reports or deletes the
 * local temp file. It then sets stoppedFlag and closes the pool. The workers map is keyed by
 * worker name and is also used to look up workers by simple class name.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndDataValidateManager;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndImportWorker;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndMonitor;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndParser;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndProgresser;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndReporter;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTempStoreDispatcher;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTerminator;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTimeRemainingAnalyser;

/**
 * 导入启动类，管控线程池和不同状态的队列
 *
 */
public class IndImportStart {
    private static Log log = LogFactory.getLog(IndImportStart.class);

    private ImportContext importContext;

    private ThreadPool pool;

    private Map<String, IndImportWorker> workers;
    /**
     * Public so that workers can notify it. start waits on this object, and nothing after the wait
     * runs until some holder calls notify or notifyAll on it.
     */
    public Object syncLock = new Object();

    // 以下为该模型用到的系列队列
    private ImportQueue<ImportBillData> paserQueue;

    private ImportQueue<ImportBillData> tempStoreQueue;

    private ImportQueue<ImportBillData> waitInStoreQueue;

    // 以下为该模型自有变量
    private volatile boolean stoppedFlag = false; // 主循环是否停止运行

    /**
     * Volatile, like stoppedFlag, because it is read and written from worker threads as well as
     * the thread that called start; only the getter and setter touch it here.
     */
    private volatile boolean mainThreadInterruptFlag = false;


    public IndImportStart(ImportContext importContext) {
        // Each queue receives this instance as well as a LinkedBlockingQueue capped at 3000, so a
        // producer cannot enqueue past that bound without the consumer draining it.
        this.paserQueue = new ImportQueue<ImportBillData>("paserQueue", new LinkedBlockingQueue<>(3000), this);

        this.tempStoreQueue = new ImportQueue<ImportBillData>("tempStoreQueue", new LinkedBlockingQueue<>(3000), this);

        this.waitInStoreQueue =
                new ImportQueue<ImportBillData>("waitInStoreQueue", new LinkedBlockingQueue<>(3000), this);

        // The pool name appends the request trace id, so each import gets its own separately named
        // pool. RequestContext.get() must therefore return a context on the constructing thread.
        this.pool = ThreadPools.newCachedThreadPool(
                IndImportStart.class.getSimpleName() + RequestContext.get().getTraceId(), 6, 15);
        this.importContext = importContext;

        workers = Maps.newHashMapWithExpectedSize(10);
    }

    public ThreadPool getPool() {
        return pool;
    }

    public Map<String, IndImportWorker> getWorkers() {
        return workers;
    }

    public boolean getMainThreadInterruptFlag() {
        return mainThreadInterruptFlag;
    }

    public void setMainThreadInterruptFlag(boolean mainThreadInterruptFlag) {
        this.mainThreadInterruptFlag = mainThreadInterruptFlag;
    }

    public void start() throws Exception {
        log.info("ImportStart_start.");

        // Runs first so the status is "run" and the terminator is already listening before any
        // worker that moves data is submitted.
        this.initImportStatus();

        IndProgresser progresser = new IndProgresser(this);
        int validateWorkerMaxThread = ValidateDataFlowSuggester.getWorkerMaxThread(this);
        ImportQueue<ImportBillData> validaOutQueue = null;
        // Serial mode and the MEMS relation mode route validated bills through tempStoreQueue;
        // otherwise they go straight to waitInStoreQueue. The same condition at the
        // storeDispatcher step decides whether a temp-store worker is started, so the two checks
        // must stay identical.
        if (importContext.isSerialModel() || importContext.isNeedRelationInStoreForMEMS()) {
            validaOutQueue = this.getTempStoreQueue();
        } else {
            validaOutQueue = this.getWaitInStoreQueue();
        }
        IndDataValidateManager dataValidateManager =
                new IndDataValidateManager(this, validaOutQueue, validateWorkerMaxThread);

        int opWorkerMaxThread = DataFlowSuggester.getWorkerMaxThread(this);
        IndSaveOpDispatcher saveOpDispatcher = new IndSaveOpDispatcher(this, opWorkerMaxThread);
        // Takes one permit from the dispatcher's semaphore before any worker is submitted; this
        // call blocks the starting thread until a permit is free.
        saveOpDispatcher.getEntityBlankDynamicObjectSemaphore().acquire();


        IndTimeRemainingAnalyser timeRemainingAnalyser = new IndTimeRemainingAnalyser(this);

        workers.put(progresser.getName(), progresser);
        workers.put(dataValidateManager.getName(), dataValidateManager);
        workers.put(saveOpDispatcher.getName(), saveOpDispatcher);
        workers.put(timeRemainingAnalyser.getName(), timeRemainingAnalyser);
        try {
            // Neither the monitor nor the parser is put into workers by this class. Both are
            // fetched by simple class name, so they must be registered through getWorkers before
            // start is called.
            pool.submit(this.getMonitor());// 监视器
            pool.submit(progresser); // 进度条
            pool.submit(workers.get(IndParser.class.getSimpleName())); // 解析线程
            pool.submit(dataValidateManager); // 验证线程组装 子线程 校验模式线程
            pool.submit(saveOpDispatcher);
            pool.submit(timeRemainingAnalyser);
            if (importContext.isSerialModel() || importContext.isNeedRelationInStoreForMEMS()) {
                IndTempStoreDispatcher storeDispatcher = new IndTempStoreDispatcher(this);
                pool.submit(storeDispatcher);// 数据临时存储线程
                workers.put(storeDispatcher.getName(), storeDispatcher);
            }

            log.info("ImportStart_started.");
            // The wait is not in a loop, so the first wakeup on syncLock ends the import phase. An
            // interrupt becomes a KDException, which the outer catch wraps again as a
            // KDBizException.
            synchronized (syncLock) {
                try {
                    syncLock.wait();
                } catch (InterruptedException e) {
                    throw new KDException(e, BosErrorCode.systemError);
                }
            }
            // 导入结束
            if ((importContext.isSerialModel()
                    && importContext.getSuccessedValidateBillCount().get() < importContext.getTotalBillCount())
                    || importContext.getSuccessedBillCount().get() < importContext.getTotalBillCount()) {
                this.end(true);
            } else {
                this.end(false);
            }
        } catch (Exception e) {
            log.error("线程执行出现异常");
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * needReport true submits a reporter and keeps the local file; false only deletes the local
     * temp file. Either way stoppedFlag is set before the pool is closed, so workers polling
     * getStoppedFlag can see the stop. Any failure, including the wrapped IOException, is rethrown
     * as a KDBizException.
     */
    public void end(boolean needReport) {
        try {
            // 启动上报进度线程
            if (needReport) {
                IndReporter reporter = new IndReporter(this);
                workers.put(reporter.getName(), reporter);
                pool.submit(reporter);
            } else {
                try {
                    ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
                } catch (IOException e) {
                    throw new KDException(e, BosErrorCode.systemError);
                }
            }

            this.stoppedFlag = true;
            pool.close();

            log.info("ImportStart_normally_finished!");
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Writes "run" under a cache key in the "epa" app cache, built from the task id, the IMPORT
     * key type and "status". It then submits the terminator and registers it under its own name.
     */
    private void initImportStatus() throws Exception {
        IHRAppCache cache = HRAppCache.get("epa");
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT,
                "status"), "run");

        // 监听中断请求线程
        IndTerminator terminator = new IndTerminator(this);
        try {
            pool.submit(terminator);
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        workers.put(terminator.getName(), terminator);
    }

    public void writeRowErrorLog(ImportRowErrorLog errorLog) {
        this.getImportContext().getImportLog().writeRowLog(errorLog);
    }

    /**
     * 写入错误日志
     * @param throwable
     */
    public synchronized void writeErrorLog(Throwable throwable) {
        // Once the user has requested termination, later errors are dropped so that they do not
        // pile up in the log.
        boolean userHasTerminator = importContext.isUserHasTerminator();
        if (userHasTerminator) {
            return;
        }
        List<String> errorLogs = this.getImportContext().getImportLog().getErrorLogs();
        // The size is checked before adding, so entries are added while the size is at most 5,
        // which caps the list at 6. At size 5 a call adds the sixth entry; the next call sees 6
        // and returns. The method is synchronized so this check and the add act as one step for
        // all callers.
        if (errorLogs.size() > 5) {
            return;
        }
        String errorLog;
        try {
            errorLog = CommonUtil.formatException(throwable);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        this.getImportContext().getImportLog().getErrorLogs().add(errorLog);

    }

    public IndMonitor getMonitor() {
        return (IndMonitor)workers.get(IndMonitor.class.getSimpleName());
    }

    public ImportQueue<ImportBillData> getPaserQueue() {
        return paserQueue;
    }

    public void setPaserQueue(ImportQueue<ImportBillData> paserQueue) {
        this.paserQueue = paserQueue;
    }


    public ImportQueue<ImportBillData> getTempStoreQueue() {
        return tempStoreQueue;
    }

    public void setTempStoreQueue(ImportQueue<ImportBillData> tempStoreQueue) {
        this.tempStoreQueue = tempStoreQueue;
    }


    public ImportQueue<ImportBillData> getWaitInStoreQueue() {
        return waitInStoreQueue;
    }

    public void setWaitInStoreQueue(ImportQueue<ImportBillData> waitInStoreQueue) {
        this.waitInStoreQueue = waitInStoreQueue;
    }


    public ImportContext getImportContext() {
        return importContext;
    }


    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }


    public boolean getStoppedFlag() {
        return stoppedFlag;
    }

    public void setStoppedFlag(boolean stoppedFlag) {
        this.stoppedFlag = stoppedFlag;
    }

}
