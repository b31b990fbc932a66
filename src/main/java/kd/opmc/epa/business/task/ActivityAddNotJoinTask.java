/*
 * Adds assessment objects that have not yet joined an assessment activity as evaluation objects,
 * working in parallel. execute locks the activity, loads it and the objects whose ids are under
 * notJoinIds, splits them into batches of 100, and hands each batch to batchsaveEvaluationObject.
 * That method takes a permit from a shared five-permit semaphore, then runs the build-and-save job
 * on a shared thread pool. The job releases the permit and counts down a latch created with one
 * count per batch, and execute waits on that latch before reporting 100.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.pbs.common.utils.OperationServiceUtil;

/**
 * 任务：为活动自动添加未参与的评估对象
 */
public class ActivityAddNotJoinTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(ActivityAddNotJoinTask.class);

    /**
     * Same prefix as ActivityAddActObjTask, so both tasks exclude each other for the same
     * activity.
     */
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";

    private static final String NOT_JOIN_ACTOBJ = "notJoinIds";

    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("ActivityAddNotJoinTask#&", 3, 5);
    /**
     * Static, so it is shared by every run in this process: at most five batches are in flight at
     * once across all activities, and a sixth submission waits in acquire on the calling thread.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(5);

    private volatile Throwable batchFailure;




    public void feedbackProgress(int progress, String desc) {
        super.feedbackProgress(progress, desc, null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 进度从20开始
        if (map.containsKey("activity_id")) {

            try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))) {
                lock.lock();
                final String desc = ResManager.loadKDString("正在为您自动添加评估对象。", "ActivityAddNotJoinTask_0", "opmc-epa-business", new Object[0]);
                long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));
                DynamicObject activityDynObj = new AssessActivityApplicationService().queryOne(assessActivityPkId);


                feedbackProgress(20, desc, null);

                // Progress reaches 40 once the objects are loaded.
                DynamicObject[] assessObjects = new AssessObjectApplicationService().queryAllObjByIds((List<Long>) map.get(NOT_JOIN_ACTOBJ));
                feedbackProgress(40, desc, null);
                // 分割100条数据
                List<List<DynamicObject>> activityDynObjs = Lists.partition(Arrays.stream(assessObjects).collect(Collectors.toList()), 100);
                // With 250 objects, partitioning into 100s gives batches of 100, 100 and 50, so
                // the latch starts at 3; no objects means a zero latch, and await returns at once.
                int count = activityDynObjs.size();
                CountDownLatch atomicInteger = new CountDownLatch(count);
                batchFailure = null;
                for (int i = 0; i < count; i++) {
                    List<DynamicObject> assessObjectColls = activityDynObjs.get(i);
                    // Each batch reports this share of 90 minus one when it finishes; because
                    // batches run concurrently, these values can arrive in any order.
                    int pecent = (i + 1) * 90 / count;



                    batchsaveEvaluationObject(assessObjectColls, activityDynObj, desc, pecent, atomicInteger);
                }

                try {
                    // Returns only after every submitted batch has counted down, which each job
                    // does in its finally block whether it succeeded or failed; an interrupt here
                    // is logged and rethrown as a system-error KDBizException.
                    atomicInteger.await();
                    if (batchFailure != null) {
                        throw new KDBizException(batchFailure, BosErrorCode.systemError);
                    }
                    feedbackProgress(100, desc, null);
                } catch (InterruptedException e) {
                    LOG.error("==================ActivityAddNotJoinTask==================", e);
                    throw new KDBizException(e, BosErrorCode.systemError);
                }
            }
        }
    }

    private void batchsaveEvaluationObject(List<DynamicObject> assessObjectColls, DynamicObject activityDynObj, String desc, int pecent, CountDownLatch atomicInteger) {
        try {
            LOG.info("==================start ActivityAddNotJoinTask==================");
            // Taken on the calling thread before submitting and released by the job, so the submit
            // loop in execute stalls while five jobs are running.
            SEMAPHORE.acquire();

            LOG.info("==================acquire semaphore ActivityAddNotJoinTask==================");
            // The caller's current RequestContext is handed to the pool along with the job.
            THREAD_POOL.execute(() -> {
                try {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
                    DynamicObject[] evalObjs = new DynamicObject[assessObjectColls.size()];
                    for (int j = 0; j < assessObjectColls.size(); j++) {
                        DynamicObject assessObj = assessObjectColls.get(j);
                        DynamicObject evalObj = new DynamicObject(entityType);
                        evalObj.set("activity", activityDynObj);
                        // The source object's perfile field supplies the new record's perffile;
                        // assgroup is copied as is, while employee is set only when present.
                        evalObj.set("perffile", assessObj.getDynamicObject("perfile"));
                        evalObj.set("assgroup", assessObj.getDynamicObject("assgroup"));
                        DynamicObject employee = assessObj.getDynamicObject("employee");
                        if (employee != null) {
                            evalObj.set("employee", employee);
                        }
                        evalObjs[j] = evalObj;
                    }
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", "true");
                    option.setVariableValue("skipCheckDataPermission", "true");
                    // Saves the batch in-process through the addevaljoinobj operation, with
                    // ishasright and skipCheckDataPermission set to true.
                    OperationServiceUtil.localInvokeOperation(evalObjs, "addevaljoinobj", option);
                    if (pecent > 0) {
                        feedbackProgress(pecent - 1, desc, null);
                    }
                } catch (Throwable throwable) {
                    // The failure is logged and rethrown inside the job on the pool thread;
                    // it is also recorded so that execute rethrows it after the latch.
                    batchFailure = throwable;
                    LOG.error("==================ActivityAddNotJoinTask==================", throwable);
                    throw new KDBizException(throwable, BosErrorCode.systemError);
                } finally {
                    // Both steps must run for every job: a missed release would permanently remove
                    // a permit, and a missed countDown would leave execute waiting forever.
                    SEMAPHORE.release();
                    atomicInteger.countDown();
                    LOG.info("==================release semaphore ActivityAddNotJoinTask==================");
                }
            }, RequestContext.get());
        } catch (InterruptedException interruptedException) {
            // Reached only if the wait for a permit is interrupted; the batch is then not
            // submitted.
            LOG.error("==================ActivityAddNotJoinTask InterruptedException==================", interruptedException);
            throw new KDBizException(interruptedException, BosErrorCode.systemError);
        }

    }
}
