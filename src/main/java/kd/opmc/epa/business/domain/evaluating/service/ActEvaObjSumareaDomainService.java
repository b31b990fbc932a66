/*
 * Creates or updates the summary-area instance record for one flow task. It looks for an existing
 * record by flowrutask. Only when none exists does it create one and copy the task, node, role,
 * process, object, activity, org and period identifiers from the bo. The ose, eval and ole values
 * are written in either case, so a repeat call for the same task overwrites those three fields
 * instead of adding a record. The saved record's id is returned in a CommonResultBo with code 1.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.pbs.business.domain.param.bo.ActEvaObjSumareaInsBo;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class ActEvaObjSumareaDomainService {

    public CommonResultBo saveActEvaObjSumareaIns(ActEvaObjSumareaInsBo actEvaObjSumareaInsBo) {
        CommonResultBo resultBo = new CommonResultBo();
        Long flowrutaskId = actEvaObjSumareaInsBo.getFlowrutask();

        //库里是否已有该任务的汇总区记录
        QFilter filter = new QFilter("flowrutask", "=", flowrutaskId);
        ObjSumAreaInsEntityService objSumAreaInsEntityService = new ObjSumAreaInsEntityService();
        DynamicObject actEvaObjSumareaInsDyn = objSumAreaInsEntityService.loadDynamicObject(filter);
        if (null == actEvaObjSumareaInsDyn) {
            actEvaObjSumareaInsDyn = objSumAreaInsEntityService.generateEmptyDynamicObject();
            actEvaObjSumareaInsDyn.set("flowrutask", flowrutaskId);
            actEvaObjSumareaInsDyn.set("flowrunode", actEvaObjSumareaInsBo.getFlowrunode());
            actEvaObjSumareaInsDyn.set("flowrurole", actEvaObjSumareaInsBo.getFlowrurole());
            actEvaObjSumareaInsDyn.set("flowruproc", actEvaObjSumareaInsBo.getFlowruproc());
            actEvaObjSumareaInsDyn.set("actevalobj", actEvaObjSumareaInsBo.getActevalobj());
            actEvaObjSumareaInsDyn.set("activity", actEvaObjSumareaInsBo.getActivity());
            actEvaObjSumareaInsDyn.set("perforg", actEvaObjSumareaInsBo.getPerforg());
            actEvaObjSumareaInsDyn.set("assessyear", actEvaObjSumareaInsBo.getAssessyear());
            actEvaObjSumareaInsDyn.set("assessperiod", actEvaObjSumareaInsBo.getAssessperiod());
        }
        actEvaObjSumareaInsDyn.set("ose", actEvaObjSumareaInsBo.getOse());
        actEvaObjSumareaInsDyn.set("eval", actEvaObjSumareaInsBo.getEval());
        actEvaObjSumareaInsDyn.set("ole", actEvaObjSumareaInsBo.getOle());
        // The single record is wrapped in a one-element array for the batch save, and the id is
        // read from the first element the save returns.
        Object[] sumAreaDyns = objSumAreaInsEntityService.save(Collections.singleton(actEvaObjSumareaInsDyn).toArray(new DynamicObject[0]));
        resultBo.setIdList(Collections.singletonList(((DynamicObject) sumAreaDyns[0]).getLong("id")));

        resultBo.setCode(1);
        return resultBo;
    }

}
