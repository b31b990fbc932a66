/*
 * Suggests how the save stage feeds its operation tasks: how many bills one task saves and how
 * many tasks run at once. The batch size aims at one task taking about the standard operation
 * time of the import ("callopStandExpense" in its options, 3000 ms by default): after every task
 * the average time per bill measured so far decides the next size, kept between the configured
 * minimum and maximum. The thread count is the stage's thread limit.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.util.concurrent.atomic.AtomicLong;

import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;

public class DataFlowSuggester {

    private final IndImportStart importStart;

    private final int workerMaxThread;

    private volatile int suggestBatchSize = MCConfigConstant.MIN_OP_SUGGEST_BATCH_SIZE;

    private final AtomicLong savedBillCount = new AtomicLong();

    private final AtomicLong saveExpense = new AtomicLong();

    public DataFlowSuggester(IndImportStart importStart, int workerMaxThread) {
        this.importStart = importStart;
        this.workerMaxThread = workerMaxThread;
    }

    /**
     * Thread limit of the save stage: the configured worker thread count, at least one.
     */
    public static int getWorkerMaxThread(IndImportStart importStart) {
        return Math.max(MCConfigConstant.getWorkerMaxThread(), MCConfigConstant.MIN_OP_SUGGEST_THREADS);
    }

    /**
     * Records one finished task and adjusts the batch size to it.
     */
    public void addTaskExpense(int billCount, long expense) {
        if (billCount <= 0) {
            return;
        }
        long bills = savedBillCount.addAndGet(billCount);
        long total = saveExpense.addAndGet(expense);
        double perBill = Math.max((double) total / bills, 1d);
        Object stand = importStart.getImportContext().getExtOption() == null ? null
                : importStart.getImportContext().getExtOption().get("callopStandExpense");
        int standExpense = stand instanceof Number ? ((Number) stand).intValue() : MCConfigConstant.CALLOP_STANDEXPENSE;
        int size = (int) (standExpense / perBill);
        suggestBatchSize = Math.max(MCConfigConstant.MIN_OP_SUGGEST_BATCH_SIZE,
                Math.min(size, MCConfigConstant.CALLOP_MAXBATCHSIZE));
    }

    public int getSuggestBatchSize() {
        return suggestBatchSize;
    }

    public int getSuggestThreads() {
        return workerMaxThread;
    }
}
