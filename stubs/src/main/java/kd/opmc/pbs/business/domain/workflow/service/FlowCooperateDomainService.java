// Small working replacement of a sibling module (workflow engine, plain stand-in): cooperators of
// a task are "pbs_flowrutask" rows whose maintask is that task.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FlowCooperateDomainService {

    private static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("pbs_flowrutask");

    public Map<Long, List<DynamicObject>> getCooperatorByMainTaskIds(List<Long> mainTaskIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (Long id : mainTaskIds) {
            result.put(id, new ArrayList<>());
        }
        for (DynamicObject task : TASK.query("", new QFilter[]{new QFilter("maintask", "in", mainTaskIds)})) {
            result.get(task.getLong("maintask")).add(task);
        }
        return result;
    }

    /** Adds a pending cooperator task per user to each main task, or expires the users' tasks. */
    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperatorMap, FlowCooperatorEnum cooperatorEnum) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> e : cooperatorMap.entrySet()) {
            DynamicObject main = TASK.queryOne(e.getKey());
            for (Long userId : e.getValue()) {
                QFilter same = new QFilter("maintask", "=", e.getKey()).and("handler", "=", userId);
                DynamicObject task = TASK.queryOne("", new QFilter[]{same});
                if (cooperatorEnum == FlowCooperatorEnum.REMOVE) {
                    if (task != null) {
                        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                        TASK.save(task);
                        ids.add(task.getLong("id"));
                    }
                    continue;
                }
                if (task == null) {
                    task = TASK.generateEmptyDynamicObject();
                    task.set("maintask", e.getKey());
                    task.set("flowruproc", main == null ? null : main.get("flowruproc"));
                    DynamicObject handler = new DynamicObject("bos_user");
                    handler.set("id", userId);
                    task.set("handler", handler);
                }
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                TASK.save(task);
                ids.add(task.getLong("id"));
            }
        }
        CommonResultBo result = new CommonResultBo();
        result.setCode(0);
        result.setIdList(ids);
        return result;
    }
}
