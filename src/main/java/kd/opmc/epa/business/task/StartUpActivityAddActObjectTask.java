/*
 * Adds to an assessment activity the assessment objects that are not yet in it, when the task
 * parameters carry an activity_id. It locks the activity and marks a shared cache entry with the
 * activity id. It then selects objects of the activity's scheme and group scope whose perfile is
 * not yet joined and whose archive status is "1", and deduplicates them. The objects go through
 * the "addevalobj" operation in batches of 100 on a shared pool, and a latch holds the main thread
 * until every batch ends. Afterwards the cache entry is cleared and the activity's joined count is
 * reported as custom data.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.scheme.service.AssessObjectDomainService;
import kd.opmc.pbs.common.utils.OperationServiceUtil;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * 启动活动时，将尚未加入活动的评估对象自动添加到活动中
 *
 */
public class StartUpActivityAddActObjectTask extends AbstractTask {


    private static final Log LOG = LogFactory.getLog(StartUpActivityAddActObjectTask.class);
    /**
     * Static, so every run of this task, for any activity, submits its batches to the same pool.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("StartUpActivityAddActObjectTask#&", 3, 5);
    /**
     * The activity id is appended, so only starts of the same activity exclude each other.
     */
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";

    /**
     * First error raised by a batch on a pool thread, checked after all batches count down.
     */
    private volatile Throwable batchError;

    /**
     * With no activity_id key in the parameters the task does nothing and reports nothing.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // get activity
        if(map.containsKey("activity_id")){
            // Try-with-resources releases the lock even when a query or the wait throws, so a
            // later start of the same activity is not blocked forever.
            try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))) {
                lock.lock();
                batchError = null;
                // Going through String.valueOf accepts the id as a Long or a String; a non-numeric
                // value throws NumberFormatException.
                long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));
                DistributeSessionlessCache epaCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
                // The entry holds the activity id while objects are being added; it is reset to
                // empty only after every batch has counted down, so it stays set if the wait is
                // interrupted or an earlier step throws.
                epaCache.put(String.valueOf(map.get("activity_id")), String.valueOf(map.get("activity_id")));
                DynamicObject activityDynObj = new AssessActivityApplicationService().queryOne(assessActivityPkId);
                // getFilter loads the activity again on its own, apart from activityDynObj.
                DynamicObject[] joinInAssessObjects = new AssessObjectApplicationService().queryByFilters(new QFilter[]{this.getFilter(assessActivityPkId)});
                // 对评估对象去重
                joinInAssessObjects = new AssessObjectDomainService().deduplicateByPerffile(joinInAssessObjects);
                String desc = ResManager.loadKDString("\u6b63\u5728\u4e3a\u60a8\u81ea\u52a8\u6dfb\u52a0\u8bc4\u4f30\u5bf9\u8c61\u3002", "StartUpActivityAddActObjectTask_0", "opmc-epa-business", new Object[0]);
                // Progress is fixed at 20 before any batch is submitted; the batches later report
                // up to 89.
                feedbackProgress(20, desc, null);
                List<DynamicObject> joinInAssessObjectColl = Arrays.stream(joinInAssessObjects).collect(Collectors.toList());
                // 每100个对象拆分为一组，每组交给一个线程处理
                List<List<DynamicObject>> joinInAssessObjPartitionLists = Lists.partition(joinInAssessObjectColl, 100);
                int count = joinInAssessObjPartitionLists.size();
                CountDownLatch atomicInteger = new CountDownLatch(count);
                for (int i = 0; i < count; i++) {
                    List<DynamicObject> joinInAssessObjs = joinInAssessObjPartitionLists.get(i);
                    // 按已处理的分组比例更新任务进度，最高90%
                    int pecent = (i + 1) * 90 / count;
                    this.batchsaveEvaluationObject(joinInAssessObjs, activityDynObj, desc, pecent, atomicInteger);
                }
                try {
                    // Blocks until every batch counts down, including failed ones; an exception
                    // thrown inside a worker is recorded and rethrown on this thread.
                    atomicInteger.await();
                    epaCache.put(String.valueOf(map.get("activity_id")), "");
                    if (batchError != null) {
                        throw new KDBizException(batchError, BosErrorCode.systemError, new Object[0]);
                    }
                    List<Long> activityIds = new ArrayList<Long>(10);
                    activityIds.add(assessActivityPkId);
                    // 查询此活动下的评估对象汇总数据。
                    Map<Long, ActObjStatBo> mapresult = new ActEvalObjManageApplicationService().countActObjStatusByActivityIds(activityIds);
                    HashMap<String, Object> taskInfoMap = new HashMap<>(16);
                    // An empty result means the count found no joined objects for this activity,
                    // so zero is reported under the key "sucess".
                    if (mapresult.isEmpty()) {
                        taskInfoMap.put("sucess", 0);
                    } else {
                        taskInfoMap.put("sucess", mapresult.get(assessActivityPkId).getJoined());
                    }
                    this.feedbackCustomdata(taskInfoMap);
                } catch (InterruptedException e) {
                    LOG.error("==================StartUpActivityAddActObjectTask==================" , e);
                    throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
                }
            }
        }
    }

    /**
     * Submits one batch to the pool and returns at once; the latch is decremented in finally, so
     * each submitted batch counts down exactly once whether it succeeds or fails.
     */
    private void batchsaveEvaluationObject(List<DynamicObject> assessObjectColls, DynamicObject activityDynObj, String desc, int pecent, CountDownLatch atomicInteger) {
        LOG.info("==================start StartUpActivityAddActObjectTask==================");
        try {
            THREAD_POOL.execute(() -> {
                try {
                    OperateOption operateOption = OperateOption.create();
                    // The activity id and the two flags are passed to the operation as string
                    // variables.
                    operateOption.setVariableValue("activityId", Long.toString(activityDynObj.getLong("id")));
                    operateOption.setVariableValue("ishasright", "true");
                    operateOption.setVariableValue("skipCheckDataPermission", "true");
                    // Runs the "addevalobj" operation locally on this batch only.
                    OperationServiceUtil.localInvokeOperation(assessObjectColls.toArray(new DynamicObject[0]), "addevalobj", operateOption);
                    // With more than 90 batches the first values are zero, for example 100 batches
                    // give 0 for the first batch, so the guard keeps the reported progress from
                    // going negative.
                    if (pecent > 0) {
                        this.feedbackProgress(pecent - 1, desc, null);
                    }
                } catch (Throwable exception) {
                    LOG.error("==================StartUpActivityAddActObjectTask==================" , exception);
                    // Recorded so that execute rethrows it after the wait.
                    batchError = exception;
                    throw new KDBizException(exception, BosErrorCode.systemError, new Object[0]);
                } finally {
                    atomicInteger.countDown();
                }
            }, RequestContext.get());
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * Public entry point that passes straight to the task's own feedbackProgress.
     */
    public void feedbackStartUpProgress(int progress, String desc, Map<String, Object> customData) {
        this.feedbackProgress(progress, desc, customData);
    }

    /**
     * Builds the query for objects still to add; when the activity has no scheme it returns a
     * filter on id -1 so the query matches nothing.
     */
    private QFilter getFilter(Long activityId) {
        DynamicObject activity = new AssessActivityApplicationService().queryOne(activityId);
        DynamicObject schemeDy = activity.getDynamicObject("scheme");
        long schemeId = schemeDy != null ? schemeDy.getLong("id") : 0l;
        if (schemeId == 0l) {
            return new QFilter("id", "=", -1L);
        }
        // Every further condition is added with and, so an object must belong to the scheme and a
        // scope group, be unjoined and have archive status "1".
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        Set<Long> groupIds = getScopeGroupsByAct(activity);
        QFilter groupFilter = new QFilter("assgroup", "in", groupIds);
        qFilter.and(groupFilter);
        Set<Long> objIds = getJoinedObjIdsByAct(activity);
        // Perfile ids already in the activity are excluded, so a rerun adds only what is still
        // missing.
        qFilter.and(new QFilter("perfile", "not in", objIds));
        qFilter.and(new QFilter("perfile.archivesstatus", "=", "1"));
        return qFilter;
    }

    /**
     * 获取活动下分组id
     *
     * @param activity 活动dy
     * @return 分组id
     */
    private Set<Long> getGroupIdsByActivity(DynamicObject activity) {
        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
        // Several entry rows with the same group collapse to one id in the set.
        Set<Long> groupIds = assgroupentry.stream().map(data -> data.getLong("assgroup.id")).collect(Collectors.toSet());
        return groupIds;
    }

    /**
     * 从活动获取对应的考核范围分组
     *
     * @param activity 活动dy
     * @return 分组id集合
     */
    private Set<Long> getScopeGroupsByAct(DynamicObject activity) {
        // With no execute scheme, or one with id 0, the scope falls back to the groups listed on
        // the activity itself.
        DynamicObject executeScheme = activity.getDynamicObject("executescheme");
        if (executeScheme == null || executeScheme.getLong("id") == 0l) {
            return getGroupIdsByActivity(activity);
        }
        Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");
        // Otherwise every group of the execute scheme's assess scope is in range, whatever groups
        // the activity lists.
        DynamicObject[] assessGroups = new AssessGroupApplicationService().queryListByScopeId(true, assessScopeId);
        Set<Long> groupIds = Arrays.stream(assessGroups).map(group -> group.getLong("id")).collect(Collectors.toSet());
        return groupIds;
    }

    /**
     * 获取活动当前评估对象id
     *
     * @param activity 活动dy
     * @return 已加入评估对象id
     */
    private Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        DynamicObject[] evaluationObject = new ActivityEvaluationObjectApplicationService().queryEvaluationObjectByActId((Long) activity.getPkValue());
        // Keyed by perffile.id so the set can be compared with the perfile field of the assessment
        // objects.
        Set<Long> objIds = Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
        return objIds;
    }

    /**
     * Builds a time tag from the first four characters of the period (the year), its fifth
     * character and the first letter of the scheme's start tag name. Example: start tag "H…" and
     * period "2023Q2" give 2/3+1=1, hence "2023H1". Start tag "Q…" and period "2023M5" give
     * (5-1)/3+1=2, hence "2023Q2". Any other first letter than Y, H or Q leaves the year followed
     * by the full start tag name.
     */
    private String getTimeTag(DynamicObject scheme, String period) {
        String timeTag = null;
        String startTagYear = scheme.getDynamicObject("starttimetag").getString("name");
        String tag = startTagYear.substring(0, 1);
        int periodYear = Integer.parseInt(period.substring(0, 4));
        String periodTag = period.substring(4, 5);
        int periodNumber = 0;
        timeTag = periodYear + startTagYear;
        switch (tag) {
            case "Y":
                timeTag = periodYear + tag;
                break;
            case "H":
                periodNumber = Integer.parseInt(period.substring(5));
                if ("H".equals(periodTag)) {
                    timeTag = periodYear + tag + periodNumber;
                } else if ("Q".equals(periodTag)) {
                    timeTag = periodYear + tag + (periodNumber / 3 + 1);
                } else {
                    timeTag = periodYear + tag + (periodNumber / 7 + 1);
                }
                break;
            case "Q":
                periodNumber = Integer.parseInt(period.substring(5));
                if ("Q".equals(periodTag)) {
                    timeTag = periodYear + tag + periodNumber;
                } else {
                    timeTag = periodYear + tag + ((periodNumber - 1) / 3 + 1);
                }
                break;
        }
        return timeTag;
    }


}
