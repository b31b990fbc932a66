/*
 * Starts result confirmation for performance evaluation objects in batches. doStartConfirm checks
 * each object, applies the caller's update to those that pass, and persists them with their
 * activity records through saveEvaluationObject. It then either submits them to the
 * epa_actevalobj_confirm workflow or messages each employee's user through doStartConfirmBatch.
 * splitBatchHandle cuts the work into 200-object batches, running a lone batch on the calling
 * thread and several on a shared static pool, and all batches write per-object failures into one
 * concurrent map. Other helpers load selected objects from a list view, fill adjusted scores
 * before saving, and run a list through a consumer in fixed-size slices.
 */
package kd.opmc.epa.business.utils;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;

/**
 * Holds only static helpers; the private constructor blocks instantiation.
 */
public class ListUtils {
    private ListUtils() {}

    private static final Log log = LogFactory.getLog(ListUtils.class);

    //结果确认启动消息模板
    private final static Long EPA_CONFIRM_START = 1802961363883146240L;

    /**
     * Hands the consumer consecutive subList views of at most limit elements: with 5 elements and
     * limit 2 it receives [0,2), [2,4), [4,5). When the list is no longer than limit, the whole
     * list arrives in one call, and an empty list never calls the consumer. The slices are views,
     * so structurally changing the source list while a slice is in use invalidates it.
     */
    public static <T> void excute(List<T> list, int limit, Consumer<List<T>> consumer) {
        for (int index = 0; index < list.size(); index = Math.min(index + limit, list.size())) {
            int offset = (list.size() > limit) ? Math.min(index + limit, list.size()) : list.size();
            consumer.accept(list.subList(index, offset));
        }

    }

    public static boolean isWorkFlow() {
        // 验证是否存在可用的工作流
        List<Map<String, Object>> enabledProcDefByEntityNumberList =
                WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
        // True when at least one enabled process definition exists for epa_actevalobj_confirm.
        // doStartConfirm reads this once, so one call takes either the workflow path or the
        // message path for every object.
        return !ObjectUtils.isEmpty(enabledProcDefByEntityNumberList);
    }

    /**
     * 业务状态校验
     * 启动工作流
     * 更新评估对象
     * 得到评估对象修改的结果-->执行评估对象结果修改
     * @param evaluationObjects      评估对象
     * @param validateFunction       校验评估对象，返回失败信息
     * @param updateEvalObjConsumer  变更评估对象数据(暂存)
     */
    public static Map<Long, String> doStartConfirm(DynamicObject[] evaluationObjects,
            Function<DynamicObject, String> validateFunction, Consumer<DynamicObject> updateEvalObjConsumer){
        // 操作状态
        Map<Long, String> errorMap = new ConcurrentHashMap<>(16);
        // A null or empty array returns the empty map, and an empty result means no object failed.
        if (!ObjectUtils.isEmpty(evaluationObjects)) {
            // 验证是否存在可用的工作流
            boolean isWorkFlow = isWorkFlow();
            // User ids and enable flags are only looked up on the message path; on the workflow
            // path both maps stay empty and are never read.
            Map<Long, Long> employeeIdUserIdMap = new HashMap<>(16);
            Map<Long, Boolean> userEnableMap = new HashMap<>(16);
            if (!isWorkFlow) {
                // 消息发送准备userId数据
                List<Long> employeeIdList = new ArrayList<>(10);
                for (DynamicObject evalObj : evaluationObjects) {
                    employeeIdList.add(evalObj.getLong("employee.id"));
                }
                // 获取员工id对应的bos用户id
                employeeIdUserIdMap = getBosUserIdsByEmployeeIds(employeeIdList);
                // Enable flags are keyed by user id, so each object is checked in two hops:
                // employee id to user id, then user id to flag.
                userEnableMap = batchQueryUserIsEnable(new ArrayList<>(employeeIdUserIdMap.values()));
            }
            // Copies of the maps are needed because the batch lambda can only capture effectively
            // final variables.
            Map<Long, Long> finalEmployeeIdUserIdMap = employeeIdUserIdMap;
            Map<Long, Boolean> finalUserEnableMap = userEnableMap;
            // Batches can run on several pool threads at once, which is why errorMap is a
            // ConcurrentHashMap. If a batch throws, the exception handler puts the generic message
            // on every object in that batch, replacing any message already stored for them.
            splitBatchHandle(Arrays.asList(evaluationObjects), 200, subList -> {
                // 校验通过的评估对象集合
                List<DynamicObject> passValidateEvalObjList = new ArrayList<>(10);
                DynamicObject[] evalObjs = subList.toArray(new DynamicObject[0]);
                for (DynamicObject evalObj : evalObjs) {
                    long evaObjId = evalObj.getLong("id");
                    // 业务校验
                    String failedMes = validateFunction.apply(evalObj);
                    if (!isWorkFlow){
                        Long userId = finalEmployeeIdUserIdMap.get(evalObj.getLong("employee.id"));
                        // An object with no mapped user, or whose user has no TRUE flag, fails,
                        // and this message replaces whatever validateFunction returned.
                        if (!Boolean.TRUE.equals(finalUserEnableMap.get(userId))){
                            failedMes = ResManager.loadKDString("员工的系统账号已禁用。", "ListUtils_1", "opmc-epa-business");
                        }
                    }
                    // Only objects with no failure message are passed to the update consumer and
                    // saved; failed objects are left untouched.
                    if (HRStringUtils.isNotEmpty(failedMes)) {
                        errorMap.put(evaObjId, failedMes);
                    } else {
                        // 评估对象结果修改
                        updateEvalObjConsumer.accept(evalObj);
                        passValidateEvalObjList.add(evalObj);
                    }
                }
                DynamicObject[] passValidateEvalObjs = passValidateEvalObjList.toArray(new DynamicObject[0]);
                // Objects are saved before the workflow or messages start, so their changes stay
                // saved even if the start step fails; nothing here reverts them.
                saveEvaluationObject(passValidateEvalObjs);
                OperationResult operationResult = doStartConfirmBatch(passValidateEvalObjs, isWorkFlow, finalEmployeeIdUserIdMap);
                if (!operationResult.isSuccess()) {
                    // One error text is built for the whole batch and stamped on every object that
                    // passed validation.
                    String errMsg = getOperationResultErrorMes(operationResult);
                    Arrays.stream(passValidateEvalObjs)
                            .forEach(evalObj -> errorMap.put(evalObj.getLong("id"), errMsg));
                }
            }, subList -> subList.stream()
                    .forEach(evalObj -> errorMap.put(evalObj.getLong("id"),
                            ResManager.loadKDString("未知异常，请联系管理员。", "ListUtils_2", "opmc-epa-business"))));
        }
        return errorMap;
    }

    /**
     * 启动结果确认：存在工作流时提交工作流，否则发送消息
     * @param evalObjs 评估对象
     * @return Result
     */
    public static OperationResult doStartConfirmBatch(DynamicObject[] evalObjs, boolean isWorkFlow, Map<Long, Long> personIdUserIdMap) {
        // On the workflow path the whole array is submitted in one local submit operation, with
        // the option variables ishasright and skipCheckDataPermission set to "true".
        if (isWorkFlow){
            log.info("工作流启动-----------");
            OperationServiceImpl operationService = new OperationServiceImpl();
            // 获取评估对象提交
            List<Long> evalObjList = Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            return operationService.localInvokeOperation("submit", "epa_actevalobj_confirm", evalObjList.toArray(new Long[0]), operateOption);
        } else {
            log.info("无工作流，发送消息启动-----------");
            // Each object is messaged alone. The lookup key is employee.id, and objects with no
            // entry in the map are skipped without recording an error.
            for (DynamicObject evalObj : evalObjs) {
                // 用户id
                Long userId = personIdUserIdMap.get(evalObj.getLong("employee.id"));
                if (userId != null) {
                    // 消息发送
                    sendMessageWithUrl(EPA_CONFIRM_START, evalObj, Collections.singletonList(userId),
                            ResManager.loadKDString("结果确认-启动", "ListUtils_0", "opmc-epa-business"));
                }
            }
            // The message path always hands back a freshly constructed OperationResult.
            return new OperationResult();
        }
    }

    /**
     * 批量查询用户是否启用
     */
    public static Map<Long,Boolean> batchQueryUserIsEnable(List<Long> userIds){
        return new FlowHandlerDomainService().batchQueryUserIsEnable(userIds);
    }

    /**
     * 发送带URL跳转的消息
     *
     * @param templateId 业务模板id
     * @param evalObj 评估对象
     * @param userIds    接收用户ID集合
     */
    public static void sendMessageWithUrl(Long templateId, DynamicObject evalObj, List<Long> userIds, String tag) {
        // The URL parameters make the message open the epa_actevalobj_confirm form on this
        // object's id.
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(16);
        // 当前表单ID
        urlParams.put("formId", "epa_actevalobj_confirm");
        // 当前评估对象ID
        urlParams.put("pkId", String.valueOf(evalObj.getLong("id")));
        MsgSendDomainService msgSendDomainService = new MsgSendDomainService();
        msgSendDomainService.sendMessageWithUrl(templateId, userIds, evalObj, urlParams, tag);
    }

    /**
     * 业务人员id获取对应bos用户id
     *
     * @param employeeIds 员工 id
     * @return 返回用户的id
     */
    public static Map<Long, Long> getBosUserIdsByEmployeeIds(List<Long> employeeIds) {
        return OPMCEmployeeServiceImpl.getInstance().queryUserIdsByEmployeeIds(employeeIds);
    }

    /**
     * 获取API返回值中的错误信息
     * @param operationResult api返回信息
     * @return 错误信息
     */
    public static String getOperationResultErrorMes(OperationResult operationResult) {
        // A successful result yields the empty string.
        String errMsg = "";
        if (!operationResult.isSuccess()) {
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            // When no validation detail is available, the top-level message is used; otherwise
            // only the first error's first info line is returned and any others are dropped.
            if (ObjectUtils.isEmpty(validateResult) || ObjectUtils.isEmpty(validateResult.getValidateErrors())
                    || ObjectUtils.isEmpty(validateResult.getMessage())) {
                errMsg = operationResult.getMessage();
            } else {
                errMsg = validateResult.getValidateErrors().get(0).getAllErrorInfo().get(0).toString();
            }
        }
        return errMsg;
    }

    /**
     * 批量更新评估对象(更新前)
     * 1，更新活动记录
     * 2，更新最后一个节点的评估对象
     * @param evaluationObjects 评估对象
     */
    public static void saveEvaluationObject(DynamicObject[] evaluationObjects) {
        // The empty check must come first, because the next step reads evaluationObjects[0].
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        // 构建评估对象的绩效活动记录集合
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        // All objects are compared against the maximum node index of the first object's activity,
        // so callers must pass objects from a single activity.
        int maxNodeIndex = new AssessActivityEntityService()
                .queryMaxNodeIndexByActivityId(evaluationObjects[0].getLong("activity.id"));
        for (DynamicObject evaluationObject : evaluationObjects) {
            // 保存前生成一条绩效活动记录
            DynamicObject activityRecord = generateActivityRecord(evaluationObject);
            activityRecordList.add(activityRecord);
            // 处理最后节点的状态
            String nodeStatus = evaluationObject.getString("nodestatus");
            // 已确认、已终止确认以活动状态为准
            if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(nodeStatus)
                    || AssessNodeStatusEnum.END_CONFIRM.getStatus().equals(nodeStatus)) {
                // 活动状态为已终止确定的处理最后一个节点的状态特殊处理
                evaluationObject.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
                // 判断当前绩效活动节点是否是最后一个节点
                int nodeIndex = evaluationObject.getInt("nodeindex");
                // For example, with a maximum index of 3, an object at nodeindex 3 is marked
                // completed, its node fields are cleared, and completetime is copied from
                // modifytime. One at nodeindex 2 keeps the CONFIRMED status.
                boolean isLastNode = maxNodeIndex == nodeIndex;
                if (isLastNode) {
                    evaluationObject.set("nodestatus", null);
                    evaluationObject.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                    evaluationObject.set("assessnode", null);
                    evaluationObject.set("nodeindex", null);
                    evaluationObject.set("completetime", evaluationObject.get("modifytime"));
                }
            }
        }
        // 更新评估对象
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evaluationObjects);
        // 插入绩效活动动态实体记录
        new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * 生成评估对象的绩效活动记录
     * @param evaluationObj 评估对象
     * @return 绩效活动记录
     */
    private static DynamicObject generateActivityRecord(DynamicObject evaluationObj){
        log.info(" ----------【构建评估对象的绩效活动记录】开始----------");
        // The record copies the object's node, period, year, activity, organisation and FSOP/FLOP
        // fields. Creator, modifier and both timestamps come from the object's modifier and
        // modifytime, so the record carries the time of the update.
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));//关联评估对象
        activityRecord.set("assessnode", evaluationObj.get("assessnode"));//评估节点
        activityRecord.set("nodestatus", evaluationObj.get("nodestatus"));//节点状态
        activityRecord.set("nodeindex", evaluationObj.get("nodeindex"));//节点顺序
        activityRecord.set("endtime", evaluationObj.get("modifytime"));//操作结束时间
        activityRecord.set("starttype", "20");//活动启动方式
        activityRecord.set("assessperiod",evaluationObj.getString("assessperiod"));//考核期间
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));//考核年度
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));//绩效活动
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));//绩效评估组织
        activityRecord.set("ose", evaluationObj.get(AssessScoreAbbrEnum.FSOP.getCode()));//期初主观评分
        activityRecord.set("ole", evaluationObj.get(AssessScoreAbbrEnum.FLOP.getCode()));//期初主观等级
        activityRecord.set("creator", evaluationObj.get("modifier"));//创建人
        activityRecord.set("createtime", evaluationObj.get("modifytime"));//创建时间
        activityRecord.set("modifier", evaluationObj.get("modifier"));//修改人
        activityRecord.set("modifytime", evaluationObj.get("modifytime"));//修改时间
        log.info(" ----------【构建评估对象的绩效活动记录】完成----------");
        return activityRecord;
    }

    /**
     * 获取评估对象集合
     * @param selectedRows 勾选的id集合
     * @return 返回对象集合
     */
    public static DynamicObject[] getEvaluationObjects(ListSelectedRowCollection selectedRows) {
        // 商业主键集合
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        // 获取评估对象数据
        return new ActivityEvaluationObjectDomainService()
                .queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * 评估对象更新
     * @param evalObj 评估对象
     * @param score FSOP评分
     * @param level FLOP等级
     * @param assessNodeStatusEnum 节点
     */
    public static void updateEvalObj(DynamicObject evalObj, BigDecimal score, String level,
            AssessNodeStatusEnum assessNodeStatusEnum){
        // Writes the same score and level into both the manager-adjusted CFSOP/CFLOP fields and
        // the final FSOP/FLOP fields, and marks each source accordingly. It also stamps the
        // current user and the current time, which saveEvaluationObject later reuses as the
        // completion time and the activity record times.
        log.info(" ----------【变更评估对象】CFSOP.getCode():{},CFLOP.getCode():{},NODESTATUS:{}----------", score, level, assessNodeStatusEnum.getStatus());
        // 结果修改+结果调整
        evalObj.set("nodestatus", assessNodeStatusEnum.getStatus());
        // 评估节点
        evalObj.set("assessnode", assessNodeStatusEnum.getNodeId());
        // 经理调整FSOP
        evalObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), score);
        // 经理调整等级
        evalObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), level);
        // 经理调整FSOP来源
        evalObj.set("cfsopsource", AssessScoreAbbrEnum.MCFSOAC.getCode());
        // 调整后FSOP
        evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
        // 调整后FLOP
        evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
        // 调整后FSOP来源
        evalObj.set("fsopsource", AssessScoreAbbrEnum.CFSOP.getCode());
        // 绩效档案版本
        evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
        // 修改人
        long userId = UserServiceHelper.getCurrentUserId();
        evalObj.set("modifier", userId);
        // 修改时间
        evalObj.set("modifytime", new Date());
    }

    /**
     * 将源数据按照splitSize拆分成若干份集合
     *
     * @param list      源数据
     * @param splitSize 拆分大小
     * @param <T>       类型
     * @return 拆分后数据
     */
    private static <T> List<List<T>> splitList(List<T> list, int splitSize) {
        // Each slice is copied into its own ArrayList, so batches do not share views of the source
        // list. With 450 items and size 200, it yields slices of 200, 200 and 50 starting at
        // positions 0, 200 and 400. A null or empty list gives an empty result.
        List<List<T>> lists = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(list)) {
            int listSize = list.size();
            int currentPosition = 0;
            while (currentPosition < listSize) {
                int remaining = listSize - currentPosition;
                int subListSize = (remaining >= splitSize) ? splitSize : remaining;
                List<T> subList = list.subList(currentPosition, currentPosition + subListSize);
                lists.add(new ArrayList<>(subList));
                currentPosition += subListSize;
            }
        }
        return lists;
    }

    /**
     * Static, so every splitBatchHandle call in the process shares this pool, and concurrent calls
     * compete for its threads.
     */
    private final static ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("ResultComfirmPool#&", 3, 3);

    /**
     * 拆分数据并启动多线程批量处理
     *
     * @param list             数据集合
     * @param splitSize        拆分大小
     * @param bizHandler       批量处理
     * @param exceptionHandler 异常处理
     */
    public static void splitBatchHandle(List<DynamicObject> list, int splitSize,
            Consumer<List<DynamicObject>> bizHandler, Consumer<List<DynamicObject>> exceptionHandler) {
        // A single batch runs on the caller's thread, and no batch at all does nothing. Only two
        // or more batches go to the pool.
        List<List<DynamicObject>> lists = splitList(list, splitSize);
        // 数据拆分后份数
        int batchCount = lists.size();
        try {
            if (batchCount == 1) {
                try {
                    bizHandler.accept(lists.get(0));
                } catch (Exception e) {
                    log.error(e);
                    exceptionHandler.accept(lists.get(0));
                }
            } else if (batchCount > 1) {
                //子线程总数
                CountDownLatch countDownLatch = new CountDownLatch(batchCount);
                //异步批量处理
                for (List<DynamicObject> subList : lists) {
                    try {
                        // Pauses 10 ms before each submission; an interrupt is only logged and
                        // submission continues.
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        log.error(e);
                    }
                    THREAD_POOL.execute(() -> {
                        try {
                            bizHandler.accept(subList);
                        } catch (Exception e) {
                            log.error(e);
                            exceptionHandler.accept(subList);
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                }
                try {
                    // If the waiting thread is interrupted, the interrupt is logged and the method
                    // returns, possibly while batches are still running.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    log.error(e);
                }
            }
        } catch (Exception e) {
            // Wraps any exception that escapes, such as one thrown by exceptionHandler on the
            // single-batch path, in a KDBizException carrying the system error code.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }
}
