/*
 * Handles a performance-result save event by turning the event's business keys into Long ids and
 * asking PerfResultDomainService to save those records into the hrpi attachment table. It always
 * returns null.
 */
package kd.opmc.epa.business.application.event;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

/**
 * @Description: 绩效结果保存事件，同步保存至hrpi附表
 */
public class PerfResultSynSaveEventServicePlugin implements IEventServicePlugin {

    private static final Log LOG = LogFactory.getLog(PerfResultSynSaveEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {

        EntityEvent entityEvent = (EntityEvent) kdBizEvent;
        // An event with no business keys only logs a warning, and the domain service is never
        // called.
        if (entityEvent.getBusinesskeys().size()==0){
            LOG.warn("PerfResultSynSaveEventServicePlugin_businesskeys_is_empty, nothing to process.");
            return null;
        }
        // Each business key is converted with Long.valueOf, keeping the event's order. The ids
        // alone drive the save; event variables are not read.
        List<Long> idList = entityEvent.getBusinesskeys().stream().map(Long::valueOf).collect(Collectors.toList());

        // 调用服务层保存方法
        PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
        perfResultDomainService.synSaveToHrpiAttachTable(idList);
        return null;
    }
}
