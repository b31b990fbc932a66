// Small working replacement of a sibling module (workflow engine, plain stand-in): before a
// process starts, every "pbs_flowrutask" row of an evaluation object must name a handler.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

public class FlowRuProcDomainService {

    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> actEvalObjIds) {
        FlowCommonResultBo result = new FlowCommonResultBo();
        QFilter filter = new QFilter("actevalobj", "in", actEvalObjIds);
        for (DynamicObject task : new HRBaseServiceHelper("pbs_flowrutask").query("", new QFilter[]{filter})) {
            if (task.getLong("handler.id") == 0L) {
                Map<Long, String> msg = Collections.singletonMap(task.getLong("node.id"), "no handler for the node");
                result.getMsgMap().computeIfAbsent(task.getLong("actevalobj"), k -> new ArrayList<>()).add(msg);
            }
        }
        result.setCode(result.getMsgMap().isEmpty() ? "0" : "-1");
        return result;
    }
}
