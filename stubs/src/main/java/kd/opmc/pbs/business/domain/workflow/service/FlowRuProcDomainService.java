// Small working replacement of a sibling module (workflow engine, plain stand-in): before a
// process starts, every "pbs_flowrutask" row of the process must name a handler. The ids asked
// for are process instances ("pbs_flowruproc" ids) or the evaluation objects they belong to; the
// messages are keyed by evaluation object.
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

    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> ids) {
        FlowCommonResultBo result = new FlowCommonResultBo();
        QFilter procFilter = new QFilter("id", "in", ids).or(new QFilter("actevalobj", "in", ids));
        HRBaseServiceHelper tasks = new HRBaseServiceHelper("pbs_flowrutask");
        for (DynamicObject proc : new HRBaseServiceHelper("pbs_flowruproc").query("", new QFilter[]{procFilter})) {
            for (DynamicObject task : tasks.query("", new QFilter[]{new QFilter("proc", "=", proc.getLong("id"))})) {
                if (task.getLong("handler.id") == 0L) {
                    Map<Long, String> msg = Collections.singletonMap(task.getLong("node.id"),
                            "no handler for node " + task.getString("node.name"));
                    result.getMsgMap().computeIfAbsent(proc.getLong("actevalobj"), k -> new ArrayList<>()).add(msg);
                }
            }
        }
        result.setCode(result.getMsgMap().isEmpty() ? "0" : "-1");
        return result;
    }
}
