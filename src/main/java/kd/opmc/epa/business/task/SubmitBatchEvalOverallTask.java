/*
 * Batch task whose execute does nothing; its working part is the static startCheckTask, which
 * checks a set of evaluation objects before their process starts. It collects the actevalobj ids
 * and has FlowRuProcDomainService verify them. When the check returns nothing or code "-1",
 * buiderFailResult counts the failing objects from the result's two message maps, and setErrorInfo
 * adds one failure row per message. feedbackProgress is overridden public and only forwards to the
 * parent.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

import org.apache.commons.collections.MapUtils;

/**
 * 批量提交评价
 */
public class SubmitBatchEvalOverallTask extends AbstractTask {


    /**
     * Re-declared public so callers outside the task can report progress through the parent
     * implementation.
     */
    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

    }



    /**
     * 提交前校验
     * @param evalObjs 评估对象集合
     * @return 返回信息
     */
    public static HashMap<String, Object> startCheckTask(DynamicObjectCollection evalObjs) {
        HashMap<String, Object> resultMap = new HashMap<>(16);
        // An empty or null collection returns the empty map without calling the verification
        // service.
        if (ObjectUtils.isEmpty(evalObjs)) {
            return resultMap;
        }
        int total = evalObjs.size();
        int successSize = total;
        List<Map<String,String>> failList = Lists.newArrayListWithCapacity(10);
        // 评估对象ids
        List<Long> evalObjsIdList = evalObjs.stream().map(row -> row.getLong("actevalobj.id")).collect(Collectors.toList());
        // 执行前校验
        FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService().verifyHandlerBeforeStartProcess(evalObjsIdList);
        // Failures are counted only for a null result or code "-1"; any other code leaves
        // successSize equal to total.
        if (Objects.isNull(flowCommonResultBo) || HRStringUtils.equals(flowCommonResultBo.getCode(),"-1")) {
            // 构造失败信息
            int failureNum = buiderFailResult( evalObjs, failList, flowCommonResultBo);
            // For example, five objects with two failing give successSize 3.
            successSize = total - failureNum;
        }
        // The counts and failures go into the result under the keys EvalObjUtils.startCheckTask uses.
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", total);
        message.put("sucesscount", successSize);
        message.put("failcount", total - successSize);
        message.put("failList", failList);
        resultMap.put("data", message);
        resultMap.put("operationType", "0");
        return resultMap;
    }

    /**
     * 构造失败结果
     *
     * @param evalObjs           评估对象
     * @param failList           失败集合
     * @param flowCommonResultBo 流程结果响应结果
     * @return 失败数量
     */
    private static int buiderFailResult(DynamicObjectCollection evalObjs, List<Map<String,String>> failList, FlowCommonResultBo flowCommonResultBo) {
        // Returns zero for a null result, so the caller subtracts nothing.
        int failureNum = 0;
        if (Objects.isNull(flowCommonResultBo)) {
            return failureNum;
        }
        for (DynamicObject evalObj : evalObjs) {
            Map<Long, List<Map<Long, String>>> msgMap = flowCommonResultBo.getMsgMap();
            Map<Long, List<Map<Long, String>>> corssNodemsgMap = flowCommonResultBo.getCorssNodemsgMap();
            // When both message maps are empty no object can fail, so every object is skipped.
            if(MapUtils.isEmpty(msgMap) && MapUtils.isEmpty(corssNodemsgMap)){
                continue;
            }
            List<Map<Long, String>> detail = msgMap == null ? null : msgMap.get(evalObj.getLong("actevalobj.id"));
            List<Map<Long, String>> crossedDetail = corssNodemsgMap == null ? null : corssNodemsgMap.get(evalObj.getLong("actevalobj.id"));
            if(CollectionUtils.isEmpty(detail) && CollectionUtils.isEmpty(crossedDetail)){
                continue;
            }
            // An object counts once as a failure even when it has messages in both maps.
            failureNum += 1;
            if(CollectionUtils.isNotEmpty(detail)){
                setErrorInfo(failList, evalObj, detail);
            }
            if(CollectionUtils.isNotEmpty(crossedDetail)){
                setErrorInfo(failList, evalObj, crossedDetail);
            }
        }
        return failureNum;
    }

    /**
     * 设置错误信息
     *
     * @param failList 失败集合
     * @param evalObj  评估对象
     * @param detail   细节
     */
    private static void setErrorInfo(List<Map<String,String>> failList, DynamicObject evalObj, List<Map<Long, String>> detail) {
        // One failure row is added for every entry of every detail map; the entry key is ignored
        // and only its message text is kept, next to the object's employee name, employee number
        // and perffilev number.
        for (Map<Long, String> detailInfo : detail) {
            for (Map.Entry<Long,String> entry : detailInfo.entrySet()) {
                Map<String,String> failMessage = Maps.newHashMapWithExpectedSize(16);
                // 姓名
                failMessage.put("dealername",evalObj.getString("employee.name"));
                // 工号
                failMessage.put("dealernum",evalObj.getString("employee.empnumber"));
                // 评估对象编号
                failMessage.put("preffileno", evalObj.getString("perffilev.number"));
                // 失败详细原因
                failMessage.put("detail", entry.getValue());
                // 加入失败集合
                failList.add(failMessage);
            }
        }
    }





}
