/*
 * Temporary store of the serial import mode. Validated bills arrive in the temp-store queue and
 * are held here until the validate stage sends its end marker; only then are they all passed to
 * the wait-in-store queue, followed by the marker. So in serial mode every bill is validated
 * before the first one is saved.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

public class IndTempStoreDispatcher extends IndImportWorker {

    private static final Log LOGGER = LogFactory.getLog(IndTempStoreDispatcher.class);

    /**
     * Task-wide switch that BigExcelImportTask resets after every task; the code shows no other
     * use of it, and nothing here sets it.
     */
    public static boolean hasExtentColum = false;

    /**
     * Bills held until validation has ended.
     */
    private final List<ImportBillData> tempStore = new ArrayList<>();

    public IndTempStoreDispatcher(IndImportStart importStart) {
        super(IndTempStoreDispatcher.class.getSimpleName(), importStart, importStart.getTempStoreQueue(),
                importStart.getWaitInStoreQueue(), 0);
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        LOGGER.info("TempStoreDispatcher_started.");
        while (!importStart.getStoppedFlag() && !endFlag) {
            tempStore.addAll(getBatchData(1000));
        }
        if (!importStart.getStoppedFlag()) {
            putToOutQueue(tempStore);
        }
        tempStore.clear();
        importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        end();
        return null;
    }
}
