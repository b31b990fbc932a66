/*
 * Handles a performance-result delete event. It first checks that the event carries business keys.
 * It then reads the event's JSON variables and takes the "numberList" entry as a list of codes.
 * PerfResultDomainService deletes the matching hrpi attachment-table rows. The handler always
 * returns null.
 */
package kd.opmc.epa.business.application.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

/**
 * @Description: 绩效结果删除事件，按编码同步删除hrpi附表数据
 */
public class PerfResultSynDeleteEventServicePlugin implements IEventServicePlugin {

    private static final Log LOG = LogFactory.getLog(PerfResultSynDeleteEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        EntityEvent entityEvent = (EntityEvent) kdBizEvent;
        // The event is cast to EntityEvent. Its business keys serve only as a guard here, because
        // the deletion is driven by the codes in the variables, not by the keys.
        if (entityEvent.getBusinesskeys().size()==0){
            LOG.warn("PerfResultSynDeleteEventServicePlugin_businesskeys_is_empty, nothing to process.");
            return null;
        }
        String variables = kdBizEvent.getVariables();
        LOG.info("PerfResultSynDeleteEventServicePlugin_variables:"+variables);
        // With empty variables nothing is deleted, and the method returns null without logging a
        // warning.
        if (StringUtils.isNotEmpty(variables)){
            JSONObject jsonObject = JSON.parseObject(variables);
            String numberStr = jsonObject.getString("numberList");
            // The extracted string is parsed again as a raw List, so element types are not
            // checked. The codes are passed on as they come out of the JSON array.
            List<String> numberList = JSON.parseObject(numberStr, List.class);

            // 调用服务层删除方法
            PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
            perfResultDomainService.synDeleteToHrpiAttachTable(numberList);
        }
        return null;
    }
}
