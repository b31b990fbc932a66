/*
 * Polls every two seconds for a stop request on the current import task. It checks both the "stop"
 * status held in the "epa" app cache and the import/export task service. When either reports a
 * stop, it raises the shared stopped flag, its own end flag and the context's user-terminated
 * mark, then interrupts the main thread.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * <p>指标数据导入工人——中止检测器。
 * 读取缓存中的中止标识，持续轮询检测中止标识并处理中止逻辑。
 *
 */
public class IndTerminator extends IndImportWorker {

    private static Log log = LogFactory.getLog(IndReporter.class);

    public IndTerminator(IndImportStart importStart) {
        super(IndTerminator.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(name + "_started.");
        // The loop also ends when any other worker sets the shared stopped flag, so this checker
        // never outlives the import.
        while (!importStart.getStoppedFlag() && !endFlag) {
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
                IHRAppCache hrAppCache = HRAppCache.get("epa");
                // 1、读缓存中的任务状态
                String status = hrAppCache.get(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), String.class);
                // 2、查询任务是否已中止
                if("stop".equals(status)||HRImExptTaskServiceHelper.isTaskStoped(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT)) {
                    // The shared flag is set before the interrupt so that workers polling it leave
                    // their loops, and endFlag ends this loop on the next check.
                    importStart.setStoppedFlag(true);
                    endFlag = true;
                    importStart.getImportContext().setUserHasTerminator(true);

                    interruptMainThread();
                }

            } catch (Throwable e) {
                // A failed cache or service read is logged and recorded, but polling goes on, so
                // one error does not stop the stop detection.
                log.error(e);
                importStart.writeErrorLog(e);
            }
        }
        end();
        return null;
    }
}
