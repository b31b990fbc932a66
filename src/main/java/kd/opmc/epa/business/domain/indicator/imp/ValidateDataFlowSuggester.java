/*
 * Suggests how many validation tasks IndDataValidateManager may run at once. The limit is the
 * stage's thread count, but when the queue the validated bills go to is more than 80% full the
 * suggestion drops to the minimum, so validation waits for the next stage to catch up.
 * runDataFlowSuggest refreshes the suggestion before every submission.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;

public class ValidateDataFlowSuggester {

    /**
     * The import this suggester serves.
     */
    private final IndImportStart importStart;

    private final int workerMaxThread;

    private final ImportQueue<ImportBillData> outQueue;

    private volatile int suggestThreads;

    public ValidateDataFlowSuggester(IndImportStart importStart, int workerMaxThread, ImportQueue<ImportBillData> outQueue) {
        this.importStart = importStart;
        this.workerMaxThread = workerMaxThread;
        this.outQueue = outQueue;
        this.suggestThreads = workerMaxThread;
    }

    /**
     * Thread limit of the validate stage: the configured worker thread count, at least one.
     */
    public static int getWorkerMaxThread(IndImportStart importStart) {
        return Math.max(MCConfigConstant.getWorkerMaxThread(), MCConfigConstant.MIN_OP_SUGGEST_THREADS);
    }

    public void runDataFlowSuggest() {
        int queued = outQueue.getQueue().size();
        if (queued * 10 > MCConfigConstant.QUEUE_SIZE * 8) {
            suggestThreads = MCConfigConstant.MIN_OP_SUGGEST_THREADS;
        } else {
            suggestThreads = workerMaxThread;
        }
    }

    public int getSuggestThreads() {
        return suggestThreads;
    }
}
