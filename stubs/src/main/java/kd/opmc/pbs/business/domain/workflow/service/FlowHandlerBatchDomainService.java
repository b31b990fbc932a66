// Small working replacement of a sibling module (workflow engine, plain stand-in): handler changes on "pbs_flowrutask" rows.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FlowHandlerBatchDomainService {

    /**
     * Each task found takes the first handler of its request as its handler; one result per task.
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");
        List<AssignHandlerVO> result = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject task = taskHelper.loadSingle(param.getTaskId());
            if (task == null || param.getHandlerIds() == null || param.getHandlerIds().isEmpty()) {
                continue;
            }
            DynamicObject handler = new DynamicObject("bos_user");
            handler.set("id", param.getHandlerIds().get(0));
            task.set("handler", handler);
            taskHelper.saveOne(task);
            AssignHandlerVO vo = new AssignHandlerVO();
            vo.setId(param.getTaskId());
            vo.setTaskId(param.getTaskId());
            result.add(vo);
        }
        return result;
    }
}
