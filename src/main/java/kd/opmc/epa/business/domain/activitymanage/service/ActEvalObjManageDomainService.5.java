/*
 * Handles the evaluation objects of an assessment activity and their link rows to cross-evaluation
 * indicators, imported-score indicators, object records and flow instances. After a workflow reset
 * or a return to target formulating, the reset methods load the affected objects, delete or move
 * their intermediate rows, then rewrite the node, status and flow-instance fields and persist
 * them. Around this sit read helpers that resolve cross evaluators, runtime nodes, assessment
 * forms and object ids for a node. No state is shared between calls: every method builds the
 * entity services it needs each time it runs.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;

/**
 * Has no fields, so one instance can serve any number of calls; collaborators are created inside
 * each method.
 */
public class ActEvalObjManageDomainService {
	
	/**
     * 删除评估对象的交叉评价指标和导入评分指标数据
     * @param objIds 评估对象id
     */
    private void deleteCrossConfNImportScoreByFilter(List<Long> objIds) {
    	// One filter serves both deletes, so both tables lose exactly the rows whose actevalobj is
    	// in objIds.
    	QFilter qFilter =  new QFilter("actevalobj", "in", objIds);
    	new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[] { qFilter });
    	new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[] { qFilter });
    }
    
    /**
     * 重置流程后处理评估对象
     * @param objRefProInstMap map<key-评估对象id,value流程实例Id>   
     * @param targetFormulatingForm 为true时保留交叉评价和导入评分指标数据
     */
    public void dealWithAfterResetFormulate(Map<Long, Long> objRefProInstMap, boolean targetFormulatingForm) {
    	// The map keys are evaluation object ids; the values are read again per object in
    	// updateEvalObjFlowInfo.
    	List<Long> actEvalObjIds = new ArrayList<>(objRefProInstMap.keySet());
    	ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();
    	DynamicObject[] actEvalObjItAry = objectDomainService.queryEvaluationObjectById(actEvalObjIds);
    	// Returns before any delete, so intermediate rows of ids with no evaluation object are
    	// left untouched.
    	if(ObjectUtils.isEmpty(actEvalObjItAry)) {
    		return;
    	}
    	
    	QFilter qFilter =  new QFilter("actevalobj", "in", actEvalObjIds);
    	QFilter[] qFilters = new QFilter[] { qFilter };
    	
    	// Runs on the loaded objects before the intermediate rows are deleted and before the flow
    	// fields are reset.
    	objectDomainService.updateNodeIndiToUnify(actEvalObjItAry);
    	// 更新评估对象相关中间表数据：清空交叉评价数据
    	if (!targetFormulatingForm) {
    		// With targetFormulatingForm true, the cross-evaluation and import-score rows survive;
    		// only the object records below are removed.
    		new ObjCrossIndicatorEntityService().deleteByFilter(qFilters);
    		new ObjImportScoreIndEntityService().deleteByFilter(qFilters);
    	}
    	// Object records are deleted on both branches of the flag.
    	new ActivityObjRecordEntityService().deleteByFilter(qFilters);
    	
    	// 更新评估对象基本信息
    	updateEvalObjFlowInfo(actEvalObjItAry, objRefProInstMap);
    }
    
    /**
     * 面谈驳回流程后处理：面谈对象更新相关信息
     * @param objRefProInstMap
     */
    public void dealWithAfterResetInterview(Map<Long, Long> objRefProInstMap) {
    	List<Long> interviewObjIds = new ArrayList<>(objRefProInstMap.keySet());
    	InterviewObjEntityService interviewObjEntityService = new InterviewObjEntityService();
    	// Loads only the fields written below, plus the id used for the map lookup.
    	DynamicObject[] interviewObjs = interviewObjEntityService.queryInterviewobjsById("id, modifier, modifytime, interstatus, interflowins", interviewObjIds);
    	if (ObjectUtils.isEmpty(interviewObjs)) {
    		return;
    	}
    	for (DynamicObject interviewObj : interviewObjs) {
    		interviewObj.set("modifier", UserServiceHelper.getCurrentUserId());
    		interviewObj.set("modifytime", new Date());
    		interviewObj.set("interstatus", InterStatusEnum.JOINED.getStatus());
    		// An object whose id is missing from the map gets a null flow instance.
    		interviewObj.set("interflowins", objRefProInstMap.get(interviewObj.getLong("id")));
    	}
    	// All interview objects are persisted in one batch after the loop.
    	interviewObjEntityService.save(interviewObjs);
    }
    
    /**
     * 更新评估对象相关流程信息
     * @param evalObjArr
     * @param objRefProInstMap map<key-评估对象id,value流程实例Id>    
     */
    private void updateEvalObjFlowInfo(DynamicObject[] evalObjArr, Map<Long, Long> objRefProInstMap) {
        // Each object leaves its node: node index, node status and assessment node become null and
        // the status returns to JOINED.
        for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            evalObj.set("nodeindex", null);
            evalObj.set("nodestatus", null);
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            evalObj.set("assessnode", null);
            // Looked up by the object's id, so an object absent from the map gets a null formulate
            // flow instance.
            evalObj.set("formulateflowins", objRefProInstMap.get(evalObj.getLong("id")));
        }
        // No separate save happens here; the changed fields reach storage through updateEvalScore.
        new IndicatorGroupDomainService().updateEvalScore(evalObjArr);
    }

    /**
     * 退回目标制定后处理：清空交叉评价和导入评分指标数据，更新评估对象记录及评估对象状态
     * @param objIds 评估对象id
     */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
    	
    	// Unlike dealWithAfterResetFormulate, the deletes below run before the objects are loaded,
    	// so they happen even when no evaluation object is found.
    	QFilter evalObjFilter =  new QFilter("actevalobj", "in", objIds);
    	QFilter[] qFilters = new QFilter[] { evalObjFilter };
    	
    	// 更新评估对象相关中间表数据：评价对象记录、指标评价
    	new ObjCrossIndicatorEntityService().deleteByFilter(qFilters);
    	new ObjImportScoreIndEntityService().deleteByFilter(qFilters);
    	// Moves formulated records to target-changing before the objects themselves are reset.
    	updateEvalObjRecord(objIds);
    	
    	// 更新评估对应基本信息
    	DynamicObject[] actEvalObjItAry = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
    	// Nothing else remains to update when no object exists for the ids.
    	if(ObjectUtils.isEmpty(actEvalObjItAry)) {
    		return;
    	}
    	updateEvalObjTargetFormulating(actEvalObjItAry);
    }
    
    /**
     * 更新评估对象记录(目标制定->目标变更中)
     * @param objIds
     */
    private void updateEvalObjRecord(List<Long> objIds) {
    	// Selects only records whose node status, assessment node and node index all match
    	// TARGET_FORMULATED; note that nodeindex is compared with the node id, not with a separate
    	// index value.
    	DynamicObject[] selectorEvalObjRecArr = new ActivityObjRecordEntityService()
    			.query("nodestatus,assessnode", 
			    		new QFilter[] {
			    				new QFilter("actevalobj", "in", objIds)
			    				.and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
			    				.and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
			    				.and("nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
			    		});
    	
    	// Only the node status changes; the node and index of the record stay as they were.
    	for (DynamicObject obj : selectorEvalObjRecArr) {
    		obj.set("nodestatus", AssessNodeStatusEnum.TARGET_CHANGING.getStatus());
    	}
    	// A second entity-service instance performs the update of the changed records.
    	new ActivityObjRecordEntityService().update(selectorEvalObjRecArr);
    }
    
    /**
     * 更新评估对象信息(状态改为目标制定中)
     * @param evalObjArr
     */
    private void updateEvalObjTargetFormulating(DynamicObject[] evalObjArr) {
    	// Puts every object back at the target-formulating node with status HAVE_IN_HAND.
    	for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            evalObj.set("nodeindex", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            evalObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // The assessment node comes from the label id of ProcessManageApEnum, converted to
            // Long, not from AssessNodeStatusEnum.
            evalObj.set("assessnode", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()));
        }
        // Persisted through the domain service instead of an entity service.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjArr);
    }

	/**
	 * 通过交叉评价Id查询活动评价表记录
	 * @param pkValues 交叉评价Id
	 * @return
	 */
	public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
		// Pure delegation; the lookup by cross-evaluation ids lives in the entity service.
		return new ObjCrossIndicatorEntityService().queryActObjByCrossId(pkValues);
	}

	/**
	 * 通过指标Id列表查询该节点所有交叉评价人
	 * @param nodeId 流程节点Id
	 * @param indicatorIds 指标Id列表
	 * @return
	 */
	public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeId, List<Long> indicatorIds) {
		// Delegates to the workflow cross-score service for the given node and indicators.
		return new CrossScoreDomainService().queryCrossRoleSetByIndicatorList(nodeId, indicatorIds);
	}

	/**
	 * 通过流程节点ID获取角色列表
	 * @param nodeId 流程节点ID
	 * @return 查询到的流程定义角色动态对象数组
	 */
	public DynamicObject[] getDefRoleByDefNodeId(Long nodeId) {
		// Returns the role definitions of the flow node through the definition-role entity
		// service.
		return new FlowDefRoleEntityService().getDefRoleByDefNodeId(nodeId);
	}

	/**
	 * 设置评价人参数
	 * @param crossScoreBo 评价人参数
	 * @return
	 */
	public boolean setCrossEvaluaties(CrossScoreParamsBo crossScoreBo) {
		// The boolean result comes straight from setCrossScore.
		return new CrossScoreDomainService().setCrossScore(crossScoreBo);
	}

	/**
	 * 获取评价人信息
	 * @param nodeDefId 流程定义节点Id
	 * @param ids 交叉评价id
	 * @return
	 */
	public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] ids) {
		//指标Id和拼接好的评价人信息
		Map<Long, String> indicatorToInfoMap = new HashMap<>(16);
		//指标Id和交叉评价Id
		DynamicObject[] crossData = new ObjCrossIndicatorEntityService().queryActObjByCrossId(ids);
		// Maps each cross-evaluation id to its indicator; several cross ids may share one
		// indicator, and a repeated cross id keeps the later indicator.
		Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("indicator"), (v1, v2) -> v2));
		// Handler settings are fetched per indicator, so the evaluator text is built once and
		// reused by every cross id of that indicator.
		Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));
		// 排序分组
		for(Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
			List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
			// An indicator with no role sets gets no entry, and its cross ids end up with a null
			// value in the result.
			if (ObjectUtils.isEmpty(crossRoleSets)) {
				continue;
			}
			// Groups role sets by turnover sort; the groups are then visited in ascending sort
			// order.
			Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
			List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
			// Separators: "->" between sort groups, "&" between roles in one group, "," between
			// handlers of one role. Example: sort 1 has role A with handlers X(001) and Y(002),
			// sort 2 has role B with Z(003), giving "A:X(001),Y(002)->B:Z(003)".
			StringBuilder info = new StringBuilder();
			for (Integer sort : keyList) {
				// A separator is added only once the builder already holds text, so the string
				// never starts with one.
				if(StringUtils.isNotBlank(info)) {
					info.append("->");
				}
				List<DynamicObject> list = turnMap.get(sort);
				StringBuilder evalBuilder = new StringBuilder();
				for (DynamicObject dy : list) {
					if(StringUtils.isNotBlank(evalBuilder)) {
						evalBuilder.append("&");					}
					DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
					StringBuilder nameBuilder = new StringBuilder();
					for(DynamicObject obj : cols) {
						if(StringUtils.isNotBlank(nameBuilder)) {
							nameBuilder.append(",");
						}
						// Each handler is written as name followed by number in parentheses.
						nameBuilder.append(obj.getDynamicObject("handlerid").getString("name"))
							.append(String.format("(%s)", obj.getDynamicObject("handlerid").getString("number")));
					}
					evalBuilder.append(dy.getString("defroleid.rolename")).append(":").append(nameBuilder);
				}
				info.append(evalBuilder);
			}
			// Keyed by indicator id here; the next loop turns the key into the cross-evaluation
			// id.
			indicatorToInfoMap.put(set.getKey(), info.toString());
		}
		//把indicatorToInfoMap转化为交叉评价id->评价人信息
		Map<Long, String> crossIdToInfoMap = new HashMap<>(16);
		for(Map.Entry<Long, Long> set : idMap.entrySet()) {
			long crossId = set.getKey();
			long indicatorId = set.getValue();
			// Indicators with no entry in indicatorToInfoMap put a null value for their cross ids.
			crossIdToInfoMap.put(crossId, indicatorToInfoMap.get(indicatorId));
		}
		return crossIdToInfoMap;
	}

	/**
	 * 根据主键获取数据
	 * @param pkIds
	 * @return
	 */
	public DynamicObject[] queryRelationById(List<Object> pkIds) {
		// Direct lookup of relation rows by primary key.
		return new RutaskIndRelationEntityService().queryById(pkIds);
	}

	/**
	 * 根据交叉评价任务Id查询关联
	 * @param taskIdList 交叉评价任务id
	 * @return
	 */
	public Collection<DynamicObject> getIndicatorTask(Object[] taskIdList) {
		//查询出交叉评价任务
		DynamicObject[] indicatorTasks = new RutaskIndRelationEntityService().queryById(Arrays.asList((taskIdList)));
		//排除掉不需要的流程角色状态
		Set<String> taskStatus = Arrays.stream(new String[]{FlowRuRoleStatusEnum.RUNNING.getCode(), FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.PENDING.getCode()}).collect(Collectors.toSet());
		// Each task reaches its runtime flow role through the rutask.flowrurole path.
		List<Long> ruRoleIds = Arrays.stream(indicatorTasks).map(indicatorTask -> indicatorTask.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
		//查询到所有任务的流程角色状态
		DynamicObject[] ruRoleDys = new FlowRuRoleEntityService().queryByRuRoleIds(ruRoleIds);
		// A repeated role id keeps the later row.
		Map<Long, DynamicObject> ruRoleMap = Arrays.stream(ruRoleDys).collect(Collectors.toMap((ruRole -> ruRole.getLong("id")), Function.identity(), (v1, v2) -> v2));
		// Keeps tasks whose role status is in taskStatus, then keeps one task per role and
		// indicator pair, the first one met; the key is the role id text followed directly by the
		// indicator id text.
		Map<String, DynamicObject> indicatorTaskMap = Arrays.stream(indicatorTasks)
				.filter(indicatorTask -> taskStatus.contains(ruRoleMap.get(indicatorTask.getLong("rutask.flowrurole.id")).getString("rolestatus")))
				.collect(Collectors.toMap(indicatorTask-> indicatorTask.getString("rutask.flowrurole.id") + indicatorTask.getString("indicator"), Function.identity(),(val1, val2)-> val1));
		// Returns the values view of a HashMap, so the order of the tasks is not fixed.
		return indicatorTaskMap.values();
	}

	/**
	 * 根据指标Ids查询相关的交叉评价记录
	 * @param indicatorIds
	 * @return key:指标id；value：指标对应的交叉评价记录(员工、评估对象、指标)
	 */
	public Map<Long, DynamicObject> queryActObjByIndicatorId(Collection<Long> indicatorIds) {
		QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
		// Loads only the employee, evaluation object and indicator fields.
		DynamicObject[] indicatorDys = new ObjCrossIndicatorEntityService().query("employee, actevalobj, indicator",new QFilter[]{indicatorFilter});
		// When several records share an indicator, the first one wins, so each indicator maps to a
		// single representative record.
		return Arrays.stream(indicatorDys).collect(Collectors.toMap(indicatorDy -> indicatorDy.getLong("indicator"), Function.identity(),
				(val1, val2) -> val1));
	}

	/**
	 * 流程启动后添加交叉评价人
	 * @param addList 流程实例id, 指标id, 评价人角色, 评价人id
	 */
	public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> addList) {
		// Delegates adding cross handlers to a flow that is already running to the batch handler
		// service.
		return new FlowHandlerBatchDomainService().addHandlerCrossAfterStartProcess(addList);
	}

	/**
	 * 检查评估对象的评估结束方式是否为结束评估或结束后更新评估
	 *
	 * @param pkId
	 * @return
	 */
	public boolean checkEvalFinishType(Object pkId) {
		// Both filters must hold: the object with this id exists and its finish type is one of the
		// two listed.
		QFilter idFilter = new QFilter("id", "=", pkId);
		List<String> finishTypes = Arrays.stream(new String[]{EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType(), EvalfinishtypeEnum.FINISH_EVAL.getType()}).collect(Collectors.toList());
		QFilter finishTypeFilter = new QFilter("evalfinishtype", "in", finishTypes);
		return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{idFilter, finishTypeFilter});
	}

	/**
	 * 通过指标id获取指标名称
	 * @param indicators
	 * @return
	 */
	public Map<Object, String> getIndicatorIdNameMap(List<Long> indicators) {
		// A repeated indicator keeps the later name.
		DynamicObject[] objects = new ObjCrossIndicatorEntityService().queryNameByIndicatorId(indicators);
		return Arrays.stream(objects).collect(Collectors.toMap(dy -> dy.getLong("indicator"), dy -> dy.getString("indctrname"), (v1, v2) -> v2));
	}

	/**
	 * 通过活动编码获取评估表数据
	 * @param number
	 * @return
	 */
	public DynamicObject queryAssessFormByActivityNumber(String number) {
		// Loads the activity matching the number.
		DynamicObject atcivityDy = new AssessActivityEntityService().queryAssessFormByActivityNumber(number);
		// A null scheme id is treated like 0, the value for an activity without an execution
		// scheme.
		Object exeSchemeIdObj = atcivityDy.get("executescheme_id");
		//未关联执行方案时为0
		long exeSchemeId = exeSchemeIdObj == null ? 0L: Long.parseLong(exeSchemeIdObj.toString());
		// With a scheme, the form comes from the scheme's assessform_id; otherwise it is resolved
		// from the activity id.
		if (exeSchemeId != 0L) {
			DynamicObject executeSchemeDy = new ExecuteSchemeEntityService().queryOne(exeSchemeId);
			Long assessFormId = executeSchemeDy.getLong("assessform_id");
			return new AssessFormEntityService().queryAssessFormByPk(assessFormId);
		}
		long actId = atcivityDy.getLong("id");
		// Falls back to the application service when no execution scheme is linked.
		return new AssessActivityApplicationService().queryAssessFormByActId(actId);
	}

	/**
	 * 获取评估对象id
	 * @return
	 */
	public DynamicObject[] getActObjIds(Long activityId, Integer nodeIndex, Long nodeId, String nodeStatus, boolean isComplete) {
		// Filled by the branches below and used in the single query at the end.
		QFilter qFilter = null;
		//isComplete 表示是否是完成时节点的查询条件
		if (isComplete) {
			//评估活动表
			AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
			DynamicObject activity = assessActivityEntityService.queryActivityPAssessNode(activityId);
			//查看评估活动状态
			String assessStatus = activity.getString("activitystatus");
			int maxNodeIndex = assessActivityEntityService.queryMaxNodeIndexByActivity(activity);
			// A completed activity returns an empty array without querying objects.
			if(ActivityStatusEnum.COMPLETED.getValue().equals(assessStatus)) {
				return new DynamicObject[] {};
			}else if(ActivityStatusEnum.EXECUTING.getValue().equals(assessStatus)) {
				// At the last node index, completion means the whole assessment is done, so all
				// completed objects of the activity match; earlier nodes match on exact index,
				// node and status.
				if(maxNodeIndex == nodeIndex) {
					qFilter = new QFilter("activity", "=", activityId).and("assessstaus", "=",AssessStausEnum.COMPLETED.getStatus());
				}else if(maxNodeIndex > nodeIndex){
					qFilter = new QFilter("activity", "=", activityId).and("nodeindex", "=", nodeIndex)
							.and("assessnode", "=", nodeId).and("nodestatus", "=", nodeStatus);
				}
			}else {
				//活动既未完成也未执行时，使用查不到数据的条件
				qFilter = new QFilter("activity", "=", 0L);
			}
		}else {
			// Outside completion queries, objects are matched on the exact node position and
			// status given.
			qFilter = new QFilter("activity", "=", activityId).and("nodeindex", "=", nodeIndex)
					.and("assessnode", "=", nodeId).and("nodestatus", "=", nodeStatus);
		}
		// Only ids are loaded, matching the purpose of the method.
		return new ActivityEvaluationObjectEntityService().query("id", new QFilter[] {qFilter});
	}

	public List<Long> queryNodeByDef(Object nodeDefId) {
		// Runtime nodes are found by their node definition.
		QFilter nodeDefFilter = new QFilter("flownodedef", "=", nodeDefId);
		DynamicObject[] dys = new FlowRuNodeEntityService().queryOriginalArray("id", new QFilter[]{nodeDefFilter});
		// Returns the runtime node ids in query order.
		return Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
	}

	public Map<Long, Long> queryNodeDefById(Set<Long> nodeRuIds) {
		// Loads each runtime node's definition node type so that the type id can be read by path.
		DynamicObject[] ruNodes = new FlowRuNodeEntityService().query("flownodedef.nodetype", new QFilter[]{new QFilter("id", "in", nodeRuIds)});
		// Maps runtime node id to the node type id of its definition; a repeated id keeps the
		// later value.
		return Arrays.stream(ruNodes).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flownodedef.nodetype.id"), (v1, v2) -> v2));
	}

	/**
	 * Counts import-score indicator rows of the given evaluation objects; the entity name is
	 * passed explicitly.
	 */
	public int queryIndicatorCount(List<Long> actIds) {
		QFilter filter = new QFilter("actevalobj", "in", actIds);
		return new ObjImportScoreIndEntityService().count("epa_objimportscoreind", new QFilter[]{filter});
	}

	/**
	 * 更新评估对象对应的目标制定和评价流程实例
	 * @return
	 */
	public boolean updateActEvaObjFlowInstance(Map<Long, Long> fomulateInsMap, Map<Long, Long> evalInsMap) {
		// The union of both key sets, so one query covers objects changed in either map.
		Set<Long> actEvaObjIdSet = new HashSet<>(16);
		actEvaObjIdSet.addAll(fomulateInsMap.keySet());
		actEvaObjIdSet.addAll(evalInsMap.keySet());
		QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
		DynamicObject[] actEvaObjDyns = new ActivityEvaluationObjectEntityService().query("id,formulateflowins,evalflowins,startstatus", new QFilter[]{qFilter});
		for(DynamicObject actEvaObjDyn : actEvaObjDyns) {
			// A field is overwritten only when its map holds a non-null value, so an object in one
			// map keeps its other instance.
			if(null != fomulateInsMap.get(actEvaObjDyn.getLong("id"))) {
				actEvaObjDyn.set("formulateflowins", fomulateInsMap.get(actEvaObjDyn.getLong("id")));
			}
			if(null != evalInsMap.get(actEvaObjDyn.getLong("id"))) {
				actEvaObjDyn.set("evalflowins", evalInsMap.get(actEvaObjDyn.getLong("id")));
			}
		}
		// startstatus is loaded but not changed; all loaded objects are saved in one call.
		new ActivityEvaluationObjectEntityService().save(actEvaObjDyns);
		// The result is true whenever save returns normally.
		return Boolean.TRUE;
	}

	/**
	 * 查询已设定交叉评价人的指标id
	 * @param activityId
	 * @param flowId 流程id
	 */
	public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
		//查询评估对象的交叉评价记录表
		DynamicObject[] objects = new ObjCrossIndicatorEntityService().queryIndicator(activityId, flowId, lastNodeStatus, lastNodeId, lastIndex);
		List<Long> indicatorIds = Arrays.stream(objects).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
		//根据节点id和指标列表查询指标的交叉评价人设置
		Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId, indicatorIds);
		List<Long> list = new ArrayList<>(10);
		for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
			List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
			// Only indicators whose settings hold at least one role set count as set; the ids come
			// from the map keys.
			if (!ObjectUtils.isEmpty(crossRoleSets)) {
				list.add(set.getKey());
			}
		}
		return list;
	}
}
