/*
 * Handler of a batch of interview objects whose workflow instances are to be created in advance.
 * excute receives the objects together with the process requests built for them, in the same
 * order, pre-creates the instances and writes the instance ids back onto the objects.
 */
package kd.opmc.epa.business.domain.interview.service.handler;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public interface PreInstanceFlowHandler {

    /**
     * 执行流程预创建
     *
     * @param interObjArr     面谈对象
     * @param flowRuProcBoList 流程实例创建参数
     */
    void excute(DynamicObject[] interObjArr, List<FlowRuProcBo> flowRuProcBoList);
}
