/*
 * Application-layer entry point for the overall evaluation of evaluation objects. It builds a
 * fresh ActEvalObjOverallDomainService and hands back its result unchanged.
 */
package kd.opmc.epa.business.application.service.evaloverall;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;

public class ActEvalObjOverallApplicationService {

    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        return new ActEvalObjOverallDomainService().querySumAreaEvalRecord(taskId);
    }
}
