/*
 * Application-layer entry point for evaluation objects on the adjustment side. Each method builds a
 * fresh domain service and hands back its result unchanged: the ids of the objects of an activity
 * that went through formulation or evaluation come from AssessEvaluatedDomainService, one object by
 * id from ActEvalObjAdjDomainService.
 */
package kd.opmc.epa.business.application.service.evaladjustment;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.service.AssessEvaluatedDomainService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;

public class ActEvalObjAdjApplicationService {

    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        return new AssessEvaluatedDomainService().queryFormulatedObjIdByActivityId(activityId);
    }

    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        return new AssessEvaluatedDomainService().queryEvaluatedObjIdByActivityId(activityId);
    }

    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        return new ActEvalObjAdjDomainService().queryActEvalObjById(actEvalObjId);
    }
}
