/*
 * Base of the services that create the workflow instances of interview objects in advance. A
 * subclass says how the process requests are built from the objects (genFlowRuProcBo) and which
 * handler creates the instances (getHandler); preInstance runs the two in that order on one batch.
 */
package kd.opmc.epa.business.domain.interview.service.flow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.opmc.epa.business.domain.interview.service.handler.PreInstanceFlowHandler;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public abstract class AbstractFlowPreInstanceService {

    /**
     * 流程预创建：构造流程参数后交给处理器执行
     *
     * @param interObjectArr 面谈对象
     */
    public void preInstance(DynamicObject[] interObjectArr) {
        // The requests are built before the handler is asked for, so a batch that fails to build
        // (genFlowRuProcBo throws) reaches no handler.
        List<FlowRuProcBo> flowRuProcBoList = genFlowRuProcBo(interObjectArr);
        getHandler().excute(interObjectArr, flowRuProcBoList);
    }

    /**
     * 构造FlowRuProcBo
     *
     * @param interObjectArr 面谈对象
     */
    protected abstract List<FlowRuProcBo> genFlowRuProcBo(DynamicObject[] interObjectArr) throws KDException;

    /**
     * 构造handler
     */
    protected abstract PreInstanceFlowHandler getHandler();
}
