/*
 * Save stage of the indicator import. It drains validated bills from the wait-in-store queue in
 * batches sized by its DataFlowSuggester, splits each batch by sheet (one sheet is one area and
 * one entity), and hands every part to a CallSingleOperationTask on its own pool; a child-thread
 * semaphore with workerMaxThread permits bounds the running tasks. Before the first batch it
 * waits for the validate stage to release the blank-object semaphore (IndImportStart takes its
 * only permit at start) and then builds one blank object per area entity for the tasks. When the
 * end marker arrives it waits for all tasks, and then wakes the thread waiting in
 * IndImportStart.start on syncLock, which ends the import.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.DataFlowSuggester;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.task.CallSingleOperationTask;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

public class IndSaveOpDispatcher extends IndImportWorker {

    private static final Log LOGGER = LogFactory.getLog(IndSaveOpDispatcher.class);

    /**
     * One permit: IndImportStart takes it before the workers start, the validate stage gives it
     * back once the entity views are cached, and this dispatcher then takes it to build the blank
     * objects.
     */
    private final Semaphore entityBlankDynamicObjectSemaphore = new Semaphore(1);

    /**
     * Blank object per area entity, the template every CallSingleOperationTask converts from.
     */
    private final Map<String, DynamicObject> entityBlankDynamicObject = new ConcurrentHashMap<>(8);

    private final int workerMaxThread;

    private final DataFlowSuggester suggester;

    /**
     * Counts the operation tasks that were built; the tasks lower it again when they fail.
     */
    private final AtomicInteger dataCanStopFlag = new AtomicInteger(0);

    public IndSaveOpDispatcher(IndImportStart importStart, int workerMaxThread) {
        super(IndSaveOpDispatcher.class.getSimpleName(), importStart, importStart.getWaitInStoreQueue(), null,
                workerMaxThread);
        this.workerMaxThread = workerMaxThread;
        this.suggester = new DataFlowSuggester(importStart, workerMaxThread);
    }

    public Semaphore getEntityBlankDynamicObjectSemaphore() {
        return entityBlankDynamicObjectSemaphore;
    }

    public Map<String, DynamicObject> getEntityBlankDynamicObject() {
        return entityBlankDynamicObject;
    }

    public int getWorkerMaxThread() {
        return workerMaxThread;
    }

    public DataFlowSuggester getSuggester() {
        return suggester;
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        LOGGER.info("SaveOpDispatcher_started.");
        try {
            if (initEntityBlankDynamicObject()) {
                while (!importStart.getStoppedFlag() && !endFlag) {
                    List<ImportBillData> batchData = getBatchData(suggester.getSuggestBatchSize());
                    dispatch(batchData);
                }
            }
            super.end(workerMaxThread);
        } catch (Throwable e) {
            LOGGER.error("SaveOpDispatcher-call() error:", e);
            importStart.writeErrorLog(e);
            interruptMainThread();
        } finally {
            importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
            // 唤醒导入主线程
            synchronized (importStart.syncLock) {
                importStart.syncLock.notifyAll();
            }
        }
        return null;
    }

    /**
     * Waits for the validate stage to release the semaphore, then builds the blank objects.
     * Returns false when the import is stopped before that.
     */
    private boolean initEntityBlankDynamicObject() throws InterruptedException {
        while (!entityBlankDynamicObjectSemaphore.tryAcquire(1, TimeUnit.SECONDS)) {
            if (importStart.getStoppedFlag()) {
                return false;
            }
        }
        try {
            for (Map<String, Object> areaMap : importStart.getImportContext().getAreaConfigMap().values()) {
                String entityName = (String) areaMap.get("entityName");
                if (entityName != null && !entityBlankDynamicObject.containsKey(entityName)) {
                    entityBlankDynamicObject.put(entityName, new HRBaseServiceHelper(entityName).generateEmptyDynamicObject());
                }
            }
        } finally {
            entityBlankDynamicObjectSemaphore.release();
        }
        return true;
    }

    /**
     * Splits the batch by sheet, keeping the order of the bills, and submits one operation task
     * per sheet. The entity saved is the sheet's area entity, or the bill's own entity when the
     * area configuration has none.
     */
    private void dispatch(List<ImportBillData> batchData) {
        if (batchData.isEmpty()) {
            return;
        }
        Map<String, List<ImportBillData>> sheetBills = new LinkedHashMap<>(4);
        for (ImportBillData billData : batchData) {
            sheetBills.computeIfAbsent(billData.getSheetName(), key -> new ArrayList<>()).add(billData);
        }
        Map<String, Map<String, Object>> areaConfigMap = importStart.getImportContext().getAreaConfigMap();
        for (Map.Entry<String, List<ImportBillData>> entry : sheetBills.entrySet()) {
            List<ImportBillData> bills = entry.getValue();
            Map<String, Object> areaMap = areaConfigMap.get(entry.getKey());
            String formId = areaMap == null || areaMap.get("entityName") == null ? bills.get(0).getMainEntityId()
                    : (String) areaMap.get("entityName");
            CallSingleOperationTask task = new CallSingleOperationTask(bills, importStart, formId, this,
                    childThreadMonitor, dataCanStopFlag);
            submitWithTimeOut(() -> {
                long taskStart = System.currentTimeMillis();
                try {
                    return task.call();
                } finally {
                    suggester.addTaskExpense(bills.size(), System.currentTimeMillis() - taskStart);
                }
            });
        }
    }
}
