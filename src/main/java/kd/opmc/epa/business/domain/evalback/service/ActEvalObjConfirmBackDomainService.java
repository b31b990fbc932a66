/*
 * Takes evaluation objects back out of the result-confirmation node of their activity, as the
 * reset of that node in AssessActivityAggregationInterfaceService asks. Each object, whether it is
 * still on the confirmation node or already completed there, returns to the node before
 * confirmation with that node's completed status (or, when confirmation is the activity's first
 * node, to joined with no node), and its activity records on the confirmation node are removed.
 * Objects whose results are archived are refused. The objects the caller passes are assumed to
 * belong to the activity of the first request.
 */
package kd.opmc.epa.business.domain.evalback.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;

/**
 * @description 绩效结果确认退回领域服务
 */
public class ActEvalObjConfirmBackDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjConfirmBackDomainService.class);

    /**
     * @description 绩效结果确认退回
     * @Param [evalBatchBackDtoList] 退回参数
     * @return 结果
     **/
    public EvalBatchBackResult evalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        // The total count is the number of requests, and it is set before any object is loaded, so
        // an empty list returns a result whose total is zero.
        EvalBatchBackResult ret = EvalBatchBackResult.createResultWithTotalCount(evalBatchBackDtoList.size());
        if (evalBatchBackDtoList.isEmpty()) {
            return ret;
        }
        // Only the first request's activity is read; its node layout and its record filter below
        // apply to every object in the batch.
        Long activityId = evalBatchBackDtoList.get(0).getActivityId();
        List<Long> objIds = evalBatchBackDtoList.stream().map(EvalBatchBackDto::getEvalObjId).collect(Collectors.toList());
        ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] evalObjs = evalObjEntityService.loadDynamicObjectArray(objIds.toArray());

        // 确认节点在活动中的位置及其上一节点
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        // The activity is loaded with only its perfworkflow field, which is what the two node
        // lookups read to place the confirmation node.
        DynamicObject activity = activityEntityService.queryOne("perfworkflow", activityId);
        int confirmNodeIndex = activityEntityService.queryNodeIndexByActivityNodeId(activity, PassNodeConstants.CONFIRM_PERFRESULT);
        Long preNodeId = activityEntityService.queryPreNodeIdByActivityNodeId(activity, PassNodeConstants.CONFIRM_PERFRESULT);
        // An index of 0 or 1 takes the joined branch. For example, index 1 resets objects to
        // joined, while index 3 sends them back to node index 2.
        boolean isFirstNode = confirmNodeIndex <= 1;
        // The previous node's status is looked up once and shared by all objects. It may be null,
        // and the else branch then stores a null nodestatus.
        AssessNodeStatusEnum preNodeLastStatus = AssessNodeStatusEnum.getLastNodeStatus(preNodeId);

        // Every object returned in this batch gets the same modifier and the same modify time.
        long userId = UserServiceHelper.getCurrentUserId();
        Date now = new Date();
        List<DynamicObject> backObjs = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            // An archived object is reported as a failure with its id and message and is not added
            // to backObjs, so it is neither saved nor has its records deleted.
            if (HRStringUtils.equals(evalObj.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
                ret.addFailureBackInfoList(evalObj.getLong("id"), ResManager.loadKDString("绩效结果已归档，不支持重置。",
                        "ActEvalObjConfirmBackDomainService_0", "opmc-epa-business"));
                ret.addFailureCount(1);
                continue;
            }
            if (isFirstNode) {
                // 第一个考核节点：回到已加入
                evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("nodestatus", null);
            } else {
                // 回到上一节点的完成状态
                evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                evalObj.set("assessnode", preNodeId);
                evalObj.set("nodeindex", confirmNodeIndex - 1);
                evalObj.set("nodestatus", preNodeLastStatus == null ? null : preNodeLastStatus.getStatus());
            }
            // The completion time is cleared in both branches, because the object is no longer
            // finished on any node.
            evalObj.set("completetime", null);
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", now);
            backObjs.add(evalObj);
            // Success entries are added before saving. If the save fails, the exception below
            // replaces the result, so these entries are never returned.
            ret.getSucessBackInfoList().add(new EvalBackInfoResult(evalObj.getLong("id"), null));
        }
        ret.addSuccessCount(backObjs.size());
        // If every object was refused, the method returns without opening a transaction or
        // touching the database.
        if (backObjs.isEmpty()) {
            return ret;
        }

        // Only the ids of returned objects go into the record filter, so the confirmation records
        // of refused objects are kept.
        List<Long> backIds = backObjs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // The save and the record deletion share one transaction, so a failed deletion also undoes
        // the status changes.
        TXHandle txHandle = TX.required();
        try {
            evalObjEntityService.save(backObjs.toArray(new DynamicObject[0]));
            // 删除确认节点的活动记录
            QFilter recordFilter = new QFilter("actevalobj", "in", backIds);
            recordFilter.and("activity", "=", activityId);
            // Records of the same objects on other nodes, or on other activities, are not affected
            // by this filter.
            recordFilter.and("assessnode", "=", PassNodeConstants.CONFIRM_PERFRESULT);
            new ActivityObjRecordEntityService().deleteByFilter(new QFilter[]{recordFilter});
        } catch (Exception exc) {
            // The transaction is marked for rollback before the error is wrapped as a system
            // error, and the finally block closes the handle in both the success and the failure
            // case.
            txHandle.markRollback();
            LOG.error("ActEvalObjConfirmBackDomainService evalBatchBack -- e ", exc);
            throw new KDBizException(exc, BosErrorCode.systemError);
        } finally {
            txHandle.close();
        }
        return ret;
    }
}
