/*
 * Starts an interview activity by generating its interview objects under a distributed lock keyed
 * by the activity id, reporting progress at 20, 40 and 100.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;

/**
 * 面谈活动 启动任务
 */
public class StartIntActivityTask extends AbstractTask {
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/intactivity/startup/";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The lock key joins the prefix with the raw map value, so starts of the same activity run
        // one at a time. The finally block below releases the lock even if generation throws.
        DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("int_activity_id"));
        lock.lock();
        try {
            String desc = ResManager.loadKDString("正在初始化，请勿退出页面或执行保存等操作。", "StartIntActivityTask_0", "opmc-epa-business", new Object[0]);
            feedbackProgress(20, desc, null);
            // The id is parsed from its string form, so a missing value becomes "null" and throws
            // NumberFormatException.
            long intActivityPkId = Long.parseLong(String.valueOf(map.get("int_activity_id")));
            InterviewActivityConfApplication interviewActivityConfApplication = new InterviewActivityConfApplication();
            interviewActivityConfApplication.genInterobjFromActi(intActivityPkId);
            feedbackProgress(40, desc, null);
            feedbackProgress(100, desc, null);
        } finally {
            lock.unlock();
        }
    }

}
