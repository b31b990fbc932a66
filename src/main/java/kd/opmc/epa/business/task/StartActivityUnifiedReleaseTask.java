/*
 * Runs the unified release of an assessment activity as a background task. execute reads the
 * activity id ("activityId") and the ids of the evaluation objects to release ("evalObjectIds")
 * from the task parameters, loads those objects and hands them to the activity service, which
 * reports its stages through the two-argument feedbackProgress. The release's summary title and
 * failure lines come back to the caller as custom data under "data".
 *
 * Values: the parameter keys are the ones StartFormulateTask reads for the same two things; the
 * code leaves them open.
 */
package kd.opmc.epa.business.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;

/**
 * 活动统一发布任务
 */
public class StartActivityUnifiedReleaseTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long activityId = Long.valueOf(String.valueOf(params.get("activityId")));
        List<Long> evalObjectIds = (List<Long>) params.get("evalObjectIds");
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService()
                .loadDynamicObjectArray(evalObjectIds.toArray(new Long[0]));
        Tuple<String, String> message = new AssessActivityApplicationService()
                .startActivityUnifiedRelease(activityId, Arrays.asList(evalObjs), this);
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("data", message);
        this.feedbackCustomdata(resultMap);
    }

    /**
     * 反馈进度（无自定义数据）
     */
    public void feedbackProgress(int progress, String desc) {
        super.feedbackProgress(progress, desc, null);
    }
}
