/*
 * Reads and sets cooperators of workflow tasks through FlowCooperateDomainService. Both readers
 * fetch cooperators grouped by main task id: one turns them into display text with each handler's
 * status, and the other into lists of handler ids. The setter passes a map of task to handler ids
 * straight through.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowCooperateDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class CooperatorManageDomainService {
    public static CooperatorManageDomainService getInstance() {
        return ServiceFactory.getService(CooperatorManageDomainService.class);
    }

    /**
     * Tasks with no cooperators get no entry, and expired cooperators are left out of the text, so
     * a task whose cooperators are all expired maps to an empty string. E.g. two live handlers A
     * and B give "A (status)-B (status)", with empty status text for an unknown code.
     */
    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        final Map<Long, String> taskCooperator = new HashMap<>(16);
        Map<Long, List<DynamicObject>> cooperatorByMainTaskIds =  new FlowCooperateDomainService().getCooperatorByMainTaskIds(taskIds);
        cooperatorByMainTaskIds.forEach((taskId, dycs) -> {
            if(!dycs.isEmpty()){
                List<String> cooperatorName = new ArrayList<>(16);
                for (DynamicObject dyc : dycs) {
                    if(FlowRuTaskStatusEnum.EXPIRED.getCode().equals(dyc.getString("taskstatus"))){
                        continue;
                    }
                    FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(dyc.getString("taskstatus"));
                    cooperatorName.add(MessageFormat.format("{0} ({1})", dyc.getString("handler.name"),taskStatus==null ?"" : taskStatus.getText()));
                }
                String names = String.join("-", cooperatorName);
                taskCooperator.put(taskId, names);
            }
        });

        return taskCooperator;
    }

    /**
     * Unlike getTasksCooperator, expired cooperators are kept and every returned task id gets an
     * entry, which is an empty list when the task has no cooperators.
     */
    public Map<Long,List<Long>> getTasksCooperatorIds(List<Long> taskIds) {
        final Map<Long,List<Long>> taskCooperatorIds = new HashMap<>(16);
        Map<Long, List<DynamicObject>> cooperatorByMainTaskIds = new FlowCooperateDomainService().getCooperatorByMainTaskIds(taskIds);
        cooperatorByMainTaskIds.forEach((taskId,dycs)->{
            List<Long> cooperatorIds = new ArrayList<>(16);
            if(!dycs.isEmpty()){
                for (DynamicObject dyc:dycs){
                    cooperatorIds.add(dyc.getLong("handler.id"));
                }
            }
            taskCooperatorIds.put(taskId,cooperatorIds);
        });
        return taskCooperatorIds;
    }


    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperatorMap, FlowCooperatorEnum cooperatorEnum) {
        return new FlowCooperateDomainService().setCooperator(cooperatorMap, cooperatorEnum);
    }
}
