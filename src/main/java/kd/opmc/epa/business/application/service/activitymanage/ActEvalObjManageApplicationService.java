/*
 * Application-layer entry point for managing the evaluation objects of an activity. Every method
 * builds a fresh ActEvalObjManageDomainService and hands back its result unchanged: status counts
 * per activity, object, flow, task and handler lookups, cross evaluators, the reset of an
 * evaluation and the clean-up after a return to formulation.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;

public class ActEvalObjManageApplicationService {

    public Map<Long, ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds) {
        return new ActEvalObjManageDomainService().countActObjStatusByActivityIds(activityIds);
    }

    public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
        return new ActEvalObjManageDomainService().queryByPkValues(primaryKeyValues);
    }

    public DynamicObject[] queryFlowByPkValue(Set<Object> pkValues) {
        return new ActEvalObjManageDomainService().queryFlowByPkValue(pkValues);
    }

    public DynamicObject queryFlowProcPkValue(Long pkValue) {
        return new ActEvalObjManageDomainService().queryFlowProcPkValue(pkValue);
    }

    public Map<Long, List<DynamicObject>> queryHandlerByRoleIds(List<Long> ruRoleIds) {
        return new ActEvalObjManageDomainService().queryHandlerByRoleIds(ruRoleIds);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return new ActEvalObjManageDomainService().queryTaskByIds(taskIds);
    }

    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] ids) {
        return new ActEvalObjManageDomainService().getEvaluatorMap(nodeDefId, ids);
    }

    public Map<Long, String> resetEval(List<Long> objIds) {
        return new ActEvalObjManageDomainService().resetEval(objIds);
    }

    public void dealWithAfterBaskFormulate(List<Long> objIds) {
        new ActEvalObjManageDomainService().dealWithAfterBaskFormulate(objIds);
    }
}
