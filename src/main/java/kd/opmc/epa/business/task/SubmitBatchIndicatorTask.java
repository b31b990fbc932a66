/*
 * Submits a batch of indicator-formulation workflow tasks as a scheduled background job and
 * reports progress and results back to the calling page. execute decodes its Base64 parameters,
 * finds workflow nodes locked by other users, and loads the evaluation objects, their activity and
 * assess form into one event-args object. Either a built-in status check or the extension plugin
 * then fills the shared lists msgList, successObj and canSubmitTask, which the submit step reads
 * afterwards. The helper methods look up lock holders, format per-person messages and decide
 * whether a node is the last formulate node.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.task.extpoint.impl.IndicatorBatchSubmitExtPluginImpl;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.sdk.opmc.epa.business.extpoint.IndicatorBatchSubmitExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.IndicatorBatchSubmitEventArgs;

/**
 * Each execute call builds all of its collections locally, so nothing is carried over between runs
 * except the logger.
 */
public class SubmitBatchIndicatorTask extends AbstractTask {

	private static final Log LOG = LogFactory.getLog(SubmitBatchIndicatorTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// Every key read here must be present in the parameter map, because toString on a missing
		// value throws NullPointerException before any progress is reported.
		List<Long> objIds = (List<Long>) SerializationUtils
				.deSerializeFromBase64(map.get("evaluationObjectIds").toString());
		List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(map.get("taskIds").toString());
		List<Long> verifyEvalObjIds = (List<Long>) SerializationUtils
				.deSerializeFromBase64(map.get("verifyEvalObjIds").toString());
		Map<Long, Long> taskMap = (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(map.get("taskMap").toString());
		Map<String, List<String>> indicatorMustInputMap = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(map.get("indicatorMustInputMap").toString());
		// doValidate is later compared with the string "true", so any other value, null included,
		// takes the same branch as false.
		String doValidate = (String) map.get("doValidate");
		// Progress counters for the two phases: both totals start at the task count and both
		// processed counts start at zero.
		Map<String, Object> resultMap = new HashMap<>(16);
		// 将本次任务分为校验和规则实现两个阶段
		resultMap.put("valTotalNum", taskIds.size());
		// 校验数
		resultMap.put("valDealNum", 0);
		// 执行后台任务总数
		resultMap.put("startTotalNum", taskIds.size());
		// 提交数
		resultMap.put("startDealNum", 0);
		String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作。", "SubmitBatchIndicatorTask_0", "opmc-epa-business");

		// 10 progress
		feedbackProgress(10, desc, resultMap);

		// An empty task list ends the run after the first progress report, so no result data is
		// fed back.
		if(ObjectUtils.isEmpty(taskIds))
			return;

		List<String> msgList = new ArrayList<>(16);
		List<Long> successObj = new ArrayList<>(16);
		List<Long> canSubmitTask = new ArrayList<>(16);
		FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
		// 查询多个流程实例
		DynamicObject[] dynamicObjects = flowRuProcApplicationService.queryProcByEvaObjIds(objIds);
		DynamicObject[] taskDys = flowRuProcApplicationService.queryTaskByIds(taskIds);
		// 查询指标节点任务
		NodeIdAndTaskIdMapVO nodeIdAndTaskIdMapVO = flowRuProcApplicationService.getNodeIdAndTaskIdMapVO(taskIds);
		List<Long> nodeIds = nodeIdAndTaskIdMapVO.getNodeId();
		// task, nodeId
		Map<Long,Long> taskNodeIdMap = nodeIdAndTaskIdMapVO.getTaskNodeIdMap();
		// nodeId, user dy(当前锁定用户)
		Map<Long, DynamicObject> nodeIdUserDyMap = new HashMap<>(16);
		// task, user dy
		Map<Long, DynamicObject> taskIdUserDyMap = new HashMap<>(16);
		// 是否为最后一个节点，k为考核对象id
		Map<Long, Boolean> isLastNodeMap = new HashMap<>(16);
		// getLockedNode also fills nodeIdUserDyMap with the lock holder of each locked node; nodes
		// locked by the current user do not count as locked.
		List<Long> lockedNodeList = getLockedNode(nodeIds, nodeIdUserDyMap);
		// 被锁定节点对应的任务ID
		List<Long> lockedTaskList = new ArrayList<>(10);
		// Each locked node is checked against every task-to-node pair. A node shared by several
		// tasks marks all of those tasks as locked, each with the same lock holder.
		for (Long lockedNodeId : lockedNodeList) {
			//判断taskNodeIdMap节点的id是否在锁定中的id中
			taskNodeIdMap.forEach((taskId,nodeId)->{
				if(lockedNodeId.equals(nodeId)){
					lockedTaskList.add(taskId);
					taskIdUserDyMap.put(taskId,nodeIdUserDyMap.get(nodeId));
				}
			});
		}

		// 20 progress
		feedbackProgress(20, desc, resultMap);

		ActivityEvaluationObjectApplicationService actEvalObjApplicationService = new ActivityEvaluationObjectApplicationService();

		// 获取考核对象名字
		Map<Long, String> personNameAndNumberMap = actEvalObjApplicationService.getPersonNameAndNumberByIds(objIds);
		// 查询正在填报的流程数据
		List<Long> flowVid = getFlowVid(objIds);
		// Keeps only the process instances whose flow version is the formulate flow of one of the
		// evaluation objects.
		List<DynamicObject> flowsDys = Arrays.stream(dynamicObjects).filter(dynamicObject -> flowVid.contains(dynamicObject.getLong("flowv.id"))).collect(Collectors.toList());
		DynamicObject[] evalDynamicObject = actEvalObjApplicationService.loadDynamicObjectArray(objIds);
		if (HRArrayUtils.isEmpty(evalDynamicObject)) {
			LOG.error("evalDynamicObject is empty");
			return;
		}
		// Only the first evaluation object's activity is read, so the whole batch is treated as
		// sharing one activity and one assess form.
		DynamicObject actObj = new AssessActivityApplicationService().queryOne(evalDynamicObject[0].getLong("activity.id"));
		if (HRObjectUtils.isEmpty(actObj)) {
			LOG.error("actObj is empty");
			return;
		}
		long ruleId = actObj.getLong("assessform.id");
		DynamicObject ruleDy = actEvalObjApplicationService.queryAssessForm(ruleId);
		if (HRObjectUtils.isEmpty(ruleDy)) {
			LOG.error("ruleDy is empty");
			return;
		}

		// isLastNodeMap is keyed by evaluation object id. Each entry costs several queries inside
		// currentIsLastNode.
		for (DynamicObject dynamicObject : flowsDys) {
			long id = dynamicObject.getLong("actevalobj");
			boolean isLastNode = currentIsLastNode(id);
			isLastNodeMap.put(id, isLastNode);
		}
		// msgList, successObj and canSubmitTask are handed over as the same list instances, so
		// whatever the plugin adds to them is seen by the submit step below.
		IndicatorBatchSubmitEventArgs indicatorBatchSubmitEventArgs = new IndicatorBatchSubmitEventArgs();
		indicatorBatchSubmitEventArgs.setEvalObjTaskMap(taskMap);
		indicatorBatchSubmitEventArgs.setTaskDynamicObjects(taskDys);
		indicatorBatchSubmitEventArgs.setTaskIdUserDynamicObjectMap(taskIdUserDyMap);
		indicatorBatchSubmitEventArgs.setIsLastNodeMap(isLastNodeMap);
		indicatorBatchSubmitEventArgs.setLockedTaskList(lockedTaskList);
		indicatorBatchSubmitEventArgs.setPersonNameAndNumberMap(personNameAndNumberMap);
		indicatorBatchSubmitEventArgs.setFlowDynamicObject(flowsDys);
		indicatorBatchSubmitEventArgs.setEvalDynamicObject(evalDynamicObject);
		indicatorBatchSubmitEventArgs.setAssessFormDynamicObject(ruleDy);
		indicatorBatchSubmitEventArgs.setIndicatorMustInputMap(indicatorMustInputMap);
		indicatorBatchSubmitEventArgs.setVerifyEvalObjIds(verifyEvalObjIds);
		indicatorBatchSubmitEventArgs.setMsgList(msgList);
		indicatorBatchSubmitEventArgs.setSuccessObj(successObj);
		indicatorBatchSubmitEventArgs.setCanSubmitTask(canSubmitTask);

		// 判断当前节点是否是最后一个指标制定节点
		boolean isLastFormulateNode = this.isLastFormulateNode(evalDynamicObject[0].getLong("id"));
		// The built-in check runs only when doValidate is not "true" and the node is not the last
		// formulate node. Otherwise the plugin must fill canSubmitTask, or nothing is submitted.
		if(!HRStringUtils.equals(doValidate,"true") && !isLastFormulateNode){
			DynamicObject[] taskObjs = indicatorBatchSubmitEventArgs.getTaskDynamicObjects();
			for (DynamicObject taskDynObj : taskObjs) {
				// 已处理
				if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskDynObj.getString("taskstatus"))) {
					long taskId = taskDynObj.getLong("id");
					Long actEvalObjId = taskMap.get(taskId);
					String msg = getValidateMsg(personNameAndNumberMap, actEvalObjId, "{0}（{1}）：该任务已处理，请勿重复提交。", "SubmitBatchIndicatorTask_2");
					msgList.add(msg);
					continue;
				}
				// 已失效
				if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskDynObj.getString("taskstatus"))) {
					long taskId = taskDynObj.getLong("id");
					Long actEvalObjId = taskMap.get(taskId);
					String msg = getValidateMsg(personNameAndNumberMap, actEvalObjId, "{0}（{1}）：提交失败，该任务已失效。", "SubmitBatchIndicatorTask_3");
					msgList.add(msg);
					continue;
				}
				// 已退回
				if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskDynObj.getString("taskstatus"))) {
					long taskId = taskDynObj.getLong("id");
					Long actEvalObjId = taskMap.get(taskId);
					String msg = getValidateMsg(personNameAndNumberMap, actEvalObjId, "{0}（{1}）：提交失败，该任务已退回。", "SubmitBatchIndicatorTask_4");
					msgList.add(msg);
					continue;
				}
				canSubmitTask.add(taskDynObj.getLong("id"));
			}
			// successObj receives every object id on this path, including objects whose tasks were
			// skipped above.
			successObj.addAll(objIds);
		}else {
			// 扩展点：提交的验证和规则实现
			IndicatorBatchSubmitExtPlugin indicatorBatchSubmitExtPlugin = new IndicatorBatchSubmitExtPluginImpl();
			// The default implementation and the extension point name are passed to the HR plugin
			// proxy. onBatchSubmitCheck then receives the fully built event args.
			HRPluginProxy<IndicatorBatchSubmitExtPlugin> proxy = HRPlugInProxyFactory.create(indicatorBatchSubmitExtPlugin, IndicatorBatchSubmitExtPlugin.class,
					"kd.sdk.opmc.epa.business.extpoint.IndicatorBatchSubmitExtPlugin#onBatchSubmitCheck", (PluginFilter) null);
			proxy.callReplaceIfPresent(plugin -> {
				plugin.onBatchSubmitCheck(indicatorBatchSubmitEventArgs);
				return null;
			});
		}

		// The validation count is set to the number of objects, whichever path ran.
		resultMap.put("valDealNum", objIds.size());

		// 60 progress
		feedbackProgress(60, desc, resultMap);

		// 任务提交成功且工作流调用成功的id
		List<Long> submitTaskSuccessList = new LinkedList<>();
		// 提交任务
		Map<Long, Boolean> taskIdResultMap = new FlowRuProcApplicationService().submitTask(canSubmitTask);
		for (Long taskId : canSubmitTask) {
			Long id = taskMap.get(taskId);
			LOG.info("obj:{} ,submitTask taskId:{}",id,taskId);
			// A successful task records its evaluation object id from taskMap, not the task id, so
			// submitTaskSuccessList holds object ids.
			boolean submitTask = taskIdResultMap.get(taskId);
			if(submitTask){
				submitTaskSuccessList.add(id);
			}else{
				String msg = getValidateMsg(personNameAndNumberMap, id, "{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。", "SubmitBatchIndicatorTask_1");
				msgList.add(msg);
			}
		}

		// 更新可变权重与指标得分
		actEvalObjApplicationService.batchUpdateWeightAndIndctrScore(submitTaskSuccessList);

		// 80 progress
		resultMap.put("startDealNum", taskIds.size());
		// The submit count is set to the full task count, whether or not tasks were filtered out.
		feedbackProgress(80, desc, resultMap);

		// Duplicates are removed only when there are two or more messages; distinct keeps the
		// first occurrence of each message in order.
		resultMap.put("msgList", (ObjectUtils.isEmpty(msgList) || msgList.size() <= 1) ? msgList : msgList.stream().distinct().collect(Collectors.toList()));
		resultMap.put("success", submitTaskSuccessList.size());
		// Failures are the total minus the successes, so tasks dropped during validation count as
		// failures. For example, 5 tasks with 1 returned and 1 workflow error give success 3 and
		// fail 2.
		resultMap.put("fail", taskIds.size() - submitTaskSuccessList.size());
		resultMap.put("total", taskIds.size());
		resultMap.put("successObj", successObj);
		resultMap.put("evaluationObjectIds", objIds);
		resultMap.put("taskMap", taskMap);
		//回传数据到前端页面
		feedbackCustomdata(resultMap);
	}

	/**
	 * The stored value must be the name and the number separated by one space. "A 1001" fills {0}
	 * with A and {1} with 1001. Any other number of parts, such as a name that itself contains a
	 * space, leaves both placeholders empty.
	 */
	private String getValidateMsg(Map<Long, String> personNameAndNumberMap, long actEvalObjId, String description, String resourceId) {
		String personNameAndNumber = personNameAndNumberMap.get(actEvalObjId);
		String name = "";
		String number = "";
		if(HRStringUtils.isNotEmpty(personNameAndNumber)){
			String[] personNameAndNumbers = personNameAndNumber.split(" ");
			if(personNameAndNumbers.length == 2){
				name = personNameAndNumbers[0];
				number = personNameAndNumbers[1];
			}
		}
		// The name and number are substituted into the {0} and {1} placeholders of the localized
		// text.
		return  ResManager.loadKDString(description, resourceId, "opmc-epa-business", name, number);
	}

	/**
	 * Returns the ids of nodes locked by someone other than the current user and fills
	 * nodeIdUserDyMap with each lock holder's user record.
	 */
	private List<Long> getLockedNode(List<Long> nodeIds, Map<Long, DynamicObject> nodeIdUserDyMap) {
		List<Long> lockedNodeList = new ArrayList<>(10);
		// nodeId,UserId
		Map<Long, Long> nodeIdUserIdMap = new HashMap<>(16);
		List<Long> lockUserList = new ArrayList<>(10);
		for (Long nodeId : nodeIds) {
			DataMutex dataMutex = DataMutex.create();
			// The lock is looked up per node, with the node id as the key, in the default_netctrl
			// group for epa_actevalobj.
			Map<String, String> lockInfoMap =  dataMutex.getLockInfo(nodeId.toString(),"default_netctrl","epa_actevalobj");
			if (lockInfoMap != null) {
				Long currentUserId = UserServiceHelper.getCurrentUserId();
				if (lockInfoMap.get("userid") != null) {
					Long userId = Long.valueOf(lockInfoMap.get("userid"));
					// Locks held by the current user are ignored. A user id of 0 never matches
					// here, so such a node counts as locked.
					if (userId != 0 && currentUserId.equals(userId)) {
						continue;
					}
					lockedNodeList.add(nodeId);
					lockUserList.add(userId);
					nodeIdUserIdMap.put(nodeId,userId);
				}
			}
		}
		// 通过userid获取用户信息
		Map<Object, DynamicObject> idUserMap = BusinessDataServiceHelper.loadFromCache(lockUserList.toArray(), "bos_user");
		nodeIdUserIdMap.forEach((nodeId,userId)-> nodeIdUserDyMap.put(nodeId,idUserMap.get(userId)));
		return lockedNodeList;
	}

	/**
	 * 判断当前节点是否是最后一个指标制定节点
	 *
	 * @param actEvalObjId 考核对象实体Id
	 * @return true：是最后一个指标制定节点 false：不是
	 */
	protected boolean isLastFormulateNode(long actEvalObjId) {
		// Reads the object's formulate flow instance. The node count and index comparison below
		// determine the result.
		DynamicObject actEvalObj = new ActivityEvaluationObjectApplicationService().queryEvaluatedObj(actEvalObjId);
		long formulateFlowId = actEvalObj.getLong("formulateflowins.id");
		FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
		DynamicObject[] flowRuProcs = flowRuProcApplicationService.queryProcByProcIds(Collections.singletonList(formulateFlowId));
		if (flowRuProcs != null && flowRuProcs.length > 0) {
			DynamicObject flowRuProc = flowRuProcs[0];
			// 当前流程实例的当前节点的Index
			int currentNodeIndex = flowRuProc.getInt("currentnode.index");
			// 流程实例中，节点类型为指标制定的节点的最大的Index
			AtomicInteger lastNodeIndex = new AtomicInteger();
			DynamicObject[] flowRuNodes = flowRuProcApplicationService.queryAllNodeByProcId(formulateFlowId);
			if (flowRuNodes != null && flowRuNodes.length > 0) {
				// 找到节点类型为指标制定的节点中Index最大的节点
				Optional<DynamicObject> lastFlowRuNode = Arrays.stream(flowRuNodes)
						.filter(flowRuNode -> NodeTypeConstants.INDICATOR_FORMULATE.equals(flowRuNode.getLong("flownodedef.nodetype.id")))
						.max(Comparator.comparingInt(flowRuNode -> flowRuNode.getInt("index")));
				lastFlowRuNode.ifPresent(obj -> lastNodeIndex.set(obj.getInt("index")));
			}
			return currentNodeIndex == lastNodeIndex.get();
		}
		// 流程实例不存在时返回false
		return false;
	}

	/**
	 * Checks whether the object's current node is the workflow's final node by comparing the node
	 * definition's entryseq with the workflow's nodenum. Only the first matching process instance
	 * and the first workflow are used.
	 */
	private boolean currentIsLastNode(Long objId) {
		DynamicObject dynamicObject = new ActivityEvaluationObjectApplicationService().queryEvaluatedObj(objId);
		long flowId = dynamicObject.getLong("formulateflow.id");
		List<Long> flowIds = new ArrayList<>(16);
		flowIds.add(flowId);
		List<Long> objIds = new ArrayList<>(16);
		objIds.add(objId);
		DynamicObject[] dynamicObjects = new FlowRuProcApplicationService().queryProcByEvaObjIds(objIds);
		// Keeps only the process instances whose flow version equals the object's formulate flow;
		// with none left the result is false.
		List<DynamicObject> objects = Arrays.stream(dynamicObjects).filter(dyc -> HRObjectUtils.equals(dyc.getLong("flowv.id"), flowId)).collect(Collectors.toList());
		LOG.info("objects size {}",objects.size());
		if (ObjectUtils.isEmpty(objects)) {
			LOG.info("currentIsLastNode false");
			return false;
		}
		DynamicObject[] workFlows = new WorkFlowApplicationService().getWorkflowsByVid(flowIds);
		long currentNode = objects.get(0).getLong("currentnode.id");
		// A current node id of 0 means there is no current node, which also yields false.
		if (currentNode != 0) {
			FlowRuNodeBo ruNodeInstance = new FlowRuProcApplicationService().getRuNodeInstance(currentNode);
			DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
			String entrySeq = flowDefNode.getString("entryseq");
			LOG.info("entrySeq {}",entrySeq);
			if(HRArrayUtils.isNotEmpty(workFlows)) {
				LOG.info("--------------currentIsLastNode entrySeq:{};nodenum:{};-----------------------",entrySeq,workFlows[0].getString("nodenum"));
				return HRStringUtils.equals(entrySeq,workFlows[0].getString("nodenum"));
			}
		}
		LOG.info("currentIsLastNode false");
		return false;
	}

	/**
	 * Returns one formulate flow id per loaded object, in query order; objects sharing a flow give
	 * repeated ids.
	 */
	private List<Long> getFlowVid(List<Long> ids){
		DynamicObject[] dynamicObjects = new ActivityEvaluationObjectApplicationService().queryById("formulateflow", ids);
		return Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("formulateflow.id")).collect(Collectors.toList());
	}
}
