/*
 * Writes pre-created workflow instance ids back onto evaluation objects and saves them. excute
 * sends the whole request list to the batch pre-creation service in one call. It takes the
 * returned map of object id to instance id, puts each id into interflowins, then saves the array
 * through a helper for the form given at construction.
 */
package kd.opmc.epa.business.domain.interview.service.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 面谈流程流程类型为同步预创建
 */
public class SyncPreInstanceFlowHandler implements PreInstanceFlowHandler {
    private String formId;

    public SyncPreInstanceFlowHandler(String formId) {
        this.formId = formId;
    }

    /**
     * 执行
     *
     * @param evaluationObjectArr
     * @param formulatFlowRuProcBoList
     */
    @Override
    public void excute(DynamicObject[] evaluationObjectArr, List<FlowRuProcBo> formulatFlowRuProcBoList){
        CommonResultBo indicatorResultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(formulatFlowRuProcBoList, null);
        Map<Long, Long> indicatorResMap = indicatorResultBo.getResultMap();
        for (DynamicObject evaObj : evaluationObjectArr) {
            // An object whose id is missing from the result map gets null in interflowins.
            evaObj.set("interflowins", indicatorResMap.get(evaObj.getLong("id")));
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
        serviceHelper.save(evaluationObjectArr);
    }
}
