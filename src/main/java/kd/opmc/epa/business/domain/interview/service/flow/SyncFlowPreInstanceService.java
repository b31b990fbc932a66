/*
 * Turns a batch of interview objects into workflow pre-creation requests for the synchronous
 * handler. genFlowRuProcBo reads the interview activity from the first object only. It looks up
 * that activity's performance workflow and handler setting mode once, then maps every object
 * through interObj2ProcBo with that shared mode, so the batch is expected to belong to one
 * activity. getHandler supplies a SyncPreInstanceFlowHandler bound to the epa_interobj form, and
 * the base class is left to combine it with the built list.
 */
package kd.opmc.epa.business.domain.interview.service.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.interview.service.handler.PreInstanceFlowHandler;
import kd.opmc.epa.business.domain.interview.service.handler.SyncPreInstanceFlowHandler;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

/**
 * 面谈流程流程预创建
 */
public class SyncFlowPreInstanceService extends AbstractFlowPreInstanceService {

    /**
     * 构造FlowRuProcBo
     *
     * @param interObjectArr
     */
    @Override
    protected List<FlowRuProcBo> genFlowRuProcBo(DynamicObject[] interObjectArr) throws KDException {
        // Objects are added in input order, so each request's list index matches its object's
        // array index.
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        //面谈对象为空或第一个为空时，抛出异常
        if (interObjectArr.length != 0 && interObjectArr[0] != null) {
            // The first object's interact value picks the workflow for the whole batch; the
            // activities of the later objects are not checked.
            DynamicObject perfWorkFlow = new InterviewActivityConfApplication().queryPerfWorkFlow(interObjectArr[0].getLong("interact"));
            // Computed once outside the loop, so every request in the batch carries the same
            // setting mode.
            String settingmode = new FlowDefProcDomainService().getHandlerSettingMode(perfWorkFlow.getLong("id"), "7");
            for (DynamicObject dynamicObject : interObjectArr) {
                formulatFlowRuProcBoList.add(interObj2ProcBo(dynamicObject, settingmode));
            }

            return formulatFlowRuProcBoList;
        } else {
            // Raised for an empty array or a null first element, before any workflow lookup is
            // made.
            throw new KDException(ResManager.loadKDString("请添加面谈对象。","SyncFlowPreInstanceService_0", "opmc-epa-business", new Object[0]));
        }
    }

    /**
     * 构造handler
     */
    @Override
    protected PreInstanceFlowHandler getHandler() {
        SyncPreInstanceFlowHandler syncPreInstanceFlowHandler = new SyncPreInstanceFlowHandler("epa_interobj");
        return syncPreInstanceFlowHandler;
    }

    /**
     * 将DynamicObject 类型的面谈对象转换为 FlowRuProcBo
     *
     * @param interObj
     * @param settingmode
     */
    private FlowRuProcBo interObj2ProcBo(DynamicObject interObj,String settingmode) {
        DynamicObject employee = interObj.getDynamicObject("employee");
        long actEvalObjId = interObj.getLong("id");
        long perfOrgId = interObj.getLong("perforg.id");
        long activityId = interObj.getLong("interact");
        // flowId is the interflow value cast straight to Long, while perfOrgId is read through the
        // perforg.id path of the related object.
        return FlowRuProcBo.builder()
                .flowId((Long) interObj.get("interflow"))
                .employee(employee)
                .perfOrgId(perfOrgId)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .settingMode(settingmode)
                .workflowType("3")//流程类型3面谈流程
                .build();
    }

}
