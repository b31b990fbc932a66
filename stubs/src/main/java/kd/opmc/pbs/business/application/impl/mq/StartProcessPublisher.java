// Small working replacement of a sibling module (MQ publisher, plain stand-in): publishing batch
// flow tasks records them as pushed ("taskstatus" of their "pbs_batchflowtask" rows); nothing
// consumes the message.
package kd.opmc.pbs.business.application.impl.mq;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;

public class StartProcessPublisher {

    public static void publish(List<Long> batchTaskIds, String taskType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_batchflowtask");
        for (DynamicObject batch : helper.loadDynamicObjectArray(batchTaskIds.toArray())) {
            batch.set("taskstatus", TaskStatusEnum.PUSHED.getValue());
            batch.set("tasktype", taskType);
            helper.saveOne(batch);
        }
    }
}
