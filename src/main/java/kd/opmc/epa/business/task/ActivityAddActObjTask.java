/*
 * Adds a list of performance-file ids to an assessment activity as evaluation objects, running as
 * a scheduled job. execute locks the activity, loads it once, and splits the ids from the
 * success_list parameter into batches sized by getBatchCount. For each batch,
 * batchsaveEvaluationObject builds the new records and runs the opKey operation on them. Progress
 * goes to 20 after loading, rises toward 89 as batches finish, and ends at 100.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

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
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService;
import kd.opmc.pbs.common.utils.OperationServiceUtil;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * 任务：为活动自动添加评估对象
 */
public class ActivityAddActObjTask extends AbstractTask {

    /**
     * Prefix of the distributed lock key; the activity id is appended, so runs for the same
     * activity are serialized, including ActivityAddNotJoinTask, which uses the same prefix.
     */
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";

    /**
     * Parameter key holding the List<Long> of performance-file ids to add.
     */
    private static final String SUCCESS_LIST = "success_list";

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String PMDORG = "pmdorg";

    private static final Log LOG = LogFactory.getLog(ActivityAddActObjTask.class);




    public void feedbackProgress(int progress, String desc) {
        super.feedbackProgress(progress, desc, null);

    }

    /**
     * 获取批处理条数
     *
     * @return 批处理条数
     */
    private int getBatchCount() {
        /* 默认条数 */
        int batchSize = 5000;
        // Falls back to 5000 when there is no ADD_OBJ_COUNT config or its num is zero or negative,
        // so the result is always at least 1, as Lists.partition requires; any lookup failure is
        // logged and rethrown as a system-error KDBizException.
        try {
            BatchDataConfigApplicationService configApplicationService = new BatchDataConfigApplicationService();
            DynamicObject addObjCountConfigDy = configApplicationService.getBatchDataConfigByKey("ADD_OBJ_COUNT");
            if (addObjCountConfigDy != null) {
                int num = addObjCountConfigDy.getInt("num");
                if (num > 0) {
                    batchSize = num;
                }
            }
            return batchSize;
        } catch (Exception e) {
            LOG.error("get pbs batch count error", e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 进度从20开始
        if (map.containsKey("activity_id")) {

            // The whole run happens while this per-activity lock is held, and try-with-resources
            // closes it when the block ends, even on an exception.
            try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))) {
                lock.lock();
                final String desc = ResManager.loadKDString("正在为您自动添加评估对象。", "ActivityAddActObjTask_0", "opmc-epa-business", new Object[0]);
                // Going through String.valueOf before parseLong accepts the id whether it arrives
                // as a number or as a string.
                long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));
                DynamicObject activityDynObj = new AssessActivityApplicationService().queryOne(assessActivityPkId);

                feedbackProgress(20, desc, null);
                // 按配置的批处理条数分割数据

                int batchSize = getBatchCount();
                // With 12000 ids and a batch size of 5000 this gives batches of 5000, 5000 and
                // 2000; an empty list gives no batches, so progress jumps from 20 to 100.
                List<List<Long>> perfileIds = Lists.partition((List<Long>) map.get(SUCCESS_LIST), batchSize);
                int count = perfileIds.size();
                for (int i = 0; i < count; i++) {
                    List<Long> perfileIdsubList = perfileIds.get(i);
                    // Share of 90 reached after this batch: with count 3 it is 30, 60 and 90, and
                    // each is reported one lower, so 100 is only sent after the loop.
                    int pecent = (i + 1) * 90 / count;
                    batchsaveEvaluationObject(perfileIdsubList, activityDynObj, desc, pecent, (String) map.get("opKey"));
                }

                feedbackProgress(100, desc, null);
            }
        }
    }

    private void batchsaveEvaluationObject(List<Long> perfileIds, DynamicObject activityDynObj, String desc, int pecent, String opKey) {
        // One evaluation object is built per loaded file, so the record count follows what this
        // query returns rather than the length of the id list.
        DynamicObject[] perffileArr = new PerffileApplicationService().getPerffileListByIds("id,archivesstatus,employee", perfileIds);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
        DynamicObject[] evalObjs = new DynamicObject[perffileArr.length];
        for (int i = 0; i < perffileArr.length; i++) {

            DynamicObject evalObj = new DynamicObject(entityType);
            evalObj.set("activity", activityDynObj);
            evalObj.set("perffile", perffileArr[i]);

            evalObjs[i] = evalObj;
        }
        // The batch is saved in-process through the caller-supplied opKey operation, with
        // ishasright and skipCheckDataPermission set to true.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        OperationServiceUtil.localInvokeOperation(evalObjs, opKey, option);
        if (pecent > 0) {
            feedbackProgress(pecent - 1, desc, null);
        }
    }
}
