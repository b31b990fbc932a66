/*
 * Reads and writes the records an evaluation task keeps for its indicators, and syncs them into
 * the indicator entities. Each area type (normal indicator, plus/minus, attach) maps to its own
 * indicator service and evaluation-record service. Those services are picked from the two maps or
 * by comparing area-type IDs. Filters always pair the workflow task ("flowrutask") with an
 * indicator or area instance. Workflow questions such as the first node, earlier roles and earlier
 * tasks go to FlowRunSupDomainService. queryIndicatorEvalRecordOfPreRoleLastTask chains those
 * lookups to fetch the previous role's finished records for the current task.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

public class ActEvalObjDetailDomainService {

	/**
	 * Indicator entity service for each area type, read by queryIndicatorForActEval and
	 * syncIndicatorInfo. A ConcurrentHashMap rejects null keys, so callers must pass a real
	 * AreaRegEnum to those methods.
	 */
	private final Map<AreaRegEnum, BaseOpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new ConcurrentHashMap<>(16);

	/**
	 * Evaluation-record entity service for each area type, used by every method that reads or
	 * saves per-indicator evaluation records.
	 */
	private final Map<AreaRegEnum, BaseOpmcEntityService> IND_RECORD_ENTITY_MAP;
	
	
	/**
	 * Loads one task's evaluation records for the given indicators and keys them by indicator ID;
	 * if two records share an indicator, the later one loaded wins.
	 */
	public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, List<Long> indicaterIds, AreaRegEnum areaReg) {
		// A null task or ID list gives an empty mutable map without querying; an empty list still
		// queries.
		if (taskId == null || indicaterIds == null) {
			return new HashMap<>(16);
		}
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
		QFilter indicatorFilter = new QFilter("indicator", "in", indicaterIds);
		
		// Only taskFilter is passed to the load, so the indicator condition has to be and-ed into
		// it first.
		taskFilter.and(indicatorFilter);
		DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
		return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
				Function.identity(), (v1, v2) -> v2));
	}

	/**
	 * Loads every evaluation record of one task inside one area instance, unkeyed and in load
	 * order; there are no null guards here.
	 */
	public DynamicObject[] queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg, Long areaInstanceId){
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
		QFilter areaInstanceFilter = new QFilter("area", "=", areaInstanceId);

		taskFilter.and(areaInstanceFilter);
		DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
		return indRecordDys;

	}

	/**
	 * 查询活动考核对象考核指标
	 *
	 * @param areaId 领域实例ID
	 * @param areaReg 领域类型
	 * @param isCrossEvaluate 是否是跨角色评估
	 * @param crossIndicatorIds 跨角色指标ID
	 * @return
	 */
	public DynamicObject[] queryIndicatorForActEval(Long areaId, AreaRegEnum areaReg, Boolean isCrossEvaluate,
													List<Long> crossIndicatorIds) {
		// The area type chooses both the entity service and the fields that are read.
		BaseOpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
		//指标所属领域实例id
		QFilter filter = new QFilter("instanceid", "=", areaId);
		// With cross-role evaluation, only the indicators named in crossIndicatorIds are read; a
		// null list becomes an empty ID list rather than dropping the ID condition.
		if (isCrossEvaluate != null && isCrossEvaluate) {
			List<Long> indicatorIds = new ArrayList<>(10);
			if (crossIndicatorIds != null) {
				indicatorIds.addAll(crossIndicatorIds);
			}
			QFilter idFilter = new QFilter("id", "in", indicatorIds);
			filter.and(idFilter);
		}
		String orderField = "entryseq asc";
		String selectedFields = "";
		// Area types are matched by their PK IDs. Attach reads the single customfield.
		// Normal-indicator reads scoring bounds and the five custom fields, and skips system-input
		// indicators. Plus/minus reads the basic result fields. Any other type falls through to a
		// full query. Every branch sorts by entryseq.
		if (areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
			selectedFields = "id,realfinishdate,customfield";
			//查询指标信息
			return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
		} else if (areaReg != null && AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
			//已实达成, 完成情况说明, 考核评分依据,
			selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq,evalmode,minevalscore,maxevalscore"
					+ ",customfield1,customfield2,customfield3,customfield4,customfield5";
			//排除系统自动生成类型
			filter.and("evalmode", "!=", EvalModeEnum.SYS_INPUT.getCode());
			//查询指标信息
			return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
		} else if (areaReg != null && AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
			selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq";
			//查询指标信息
			return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
		}
		//查询指标信息
		return indicatorEntity.query(new QFilter[]{filter}, orderField);
	}

	/**
	 * 保存待办任务中的指标评估记录, 此时存在指标的扣分内容
	 *
	 * @param areaReg    领域定义
	 * @param collection 数据实体
	 */
	public void saveIndicatorEvalRecord(AreaRegEnum areaReg, DynamicObjectCollection collection) {
		// Saves the whole collection through the area's record service; a null collection is
		// skipped.
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		if (collection != null) {
			indRecordEntity.save(collection);
		}
	}
	
	/**
	 * Returns the normal-indicator area records of one task and area instance, reading only their
	 * id and the entry row ids.
	 */
	public DynamicObject[] queryAreaRecord(Long taskId, Long areaInstanceId) {
		QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
		QFilter areaInsFilter = new QFilter("area", "=", areaInstanceId);
		
		taskFilter.and(areaInsFilter);
		new ObjGenAreaRecordEntityService().loadDynamicObject(taskFilter);
		
		DynamicObject[] genAreaRecords = new ObjGenAreaRecordEntityService()
				.query("id, entryentity.id", new QFilter[]{taskFilter});
		return genAreaRecords;
	}
	
	/**
	 * 根据主键ID, 删除普通指标汇总记录
	 *
	 * @param idList 主键ID集合
	 */
	public void deleteAreaRecordByPkID(List<Long> idList) {
		// A null or empty ID list returns before any delete is issued.
		if (idList == null || idList.isEmpty()) {
			return;
		}
		QFilter taskFilter = new QFilter("id", "in", idList);
		//删除任务汇总的领域记录
		new ObjGenAreaRecordEntityService().deleteByFilter(new QFilter[]{taskFilter});
	}

	/**
	 * 查询活动指标域指标
	 *
	 * @param areaId    领域实例
	 * @return
	 */
	public DynamicObject[] queryIndicatorForGen(Long areaId) {
		// The filter takes only system-input indicators, the opposite of the normal-indicator
		// branch in queryIndicatorForActEval. Together the two queries cover an area's indicators.
		// Unlike that method, this query sets no sort order.
		BaseOpmcEntityService indicatorEntity = new ObjGenAreaIndicatorEntityService();
		//指标所属领域实例id
		QFilter filter = new QFilter("instanceid", "=", areaId);
		//仅查询系统自动生成类型的指标
		filter.and("evalmode", "=", EvalModeEnum.SYS_INPUT.getCode());
		//已完成, 完成情况说明, 原因分析,
		StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,evalmode,iecs,minevalscore,maxevalscore");
		selectPropBuild.append(",customfield1,customfield2,customfield3,customfield4,customfield5");
		//查询指标信息
		return indicatorEntity.query(selectPropBuild.toString(), new QFilter[]{filter});
	}
	
	/**
	 * 判断任务和领域实例, 对应的汇总信息是否存在
	 *
	 * @param taskId
	 * @param areaId
	 * @param areaTypeId
	 * @return
	 */
	public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
		// A null or zero task or area ID means nothing can exist, so no query is issued.
		if (taskId == null || taskId == 0 || areaId == null || areaId == 0) {
			return false;
		}
		BaseOpmcEntityService opmcEntityService = null;
		// Area-type PK selects the summary-record service. An unmatched type leaves it null, and
		// the method returns false.
		if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAddSubAreaRecordEntityService();
		} else if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjGenAreaRecordEntityService();
		} else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAttachAreaRecordEntityService();
		}
		// Existence is checked on the same task and area pair that deleteAreaRecordByTaskAndAreaId
		// removes.
		if (opmcEntityService != null) {
			QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
			QFilter areaFilter = new QFilter("area", "=", areaId);
			deleteFilter.and(areaFilter);
			return opmcEntityService.isExists(new QFilter[]{deleteFilter});
		}
		return false;
	}
	
	/**
	 * 删除任务和领域实例, 对应的汇总记录
	 *
	 * @param taskId
	 * @param areaId
	 */
	public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
		// Null or zero IDs, or an unknown area type, leave the data untouched.
		if (taskId == null || taskId == 0 || areaId == null || areaId == 0) {
			return;
		}
		BaseOpmcEntityService opmcEntityService = null;
		if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAddSubAreaRecordEntityService();
		} else if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjGenAreaRecordEntityService();
		} else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAttachAreaRecordEntityService();
		}
		if (opmcEntityService != null) {
			QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
			QFilter areaFilter = new QFilter("area", "=", areaId);
			deleteFilter.and(areaFilter);
			opmcEntityService.deleteByFilter(new QFilter[]{deleteFilter});
		}
	}
	
	/**
	 * 判断任务对应的总分汇总信息是否存在
	 *
	 * @param taskId
	 * @return
	 */
	public boolean isExistsSumAreaRecordByTaskId(Long taskId) {
		// The total-score summary is keyed only by task, since there is one per task rather than
		// one per area.
		if (taskId == null || taskId == 0) {
			return false;
		}
		QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
		return new ObjSumAreaRecordEntityService().isExists(new QFilter[]{deleteFilter});
	}
	
	/**
	 * 删除任务对应的总分汇总记录
	 *
	 * @param taskId
	 */
	public void deleteSumAreaRecordByTaskId(Long taskId) {
		// A null or zero task ID returns without deleting.
		if (taskId == null || taskId == 0) {
			return;
		}
		QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
		new ObjSumAreaRecordEntityService().deleteByFilter(new QFilter[]{deleteFilter});
	}
	
	/**
	 * 保存总分汇总结果数据
	 *
	 * @param sumRecordDy 数据实体
	 */
	public void saveSumAreaRecord(DynamicObject sumRecordDy) {
		// Null input is ignored rather than passed to saveOne.
		if (sumRecordDy == null) {
			return;
		}
		
		new ObjSumAreaRecordEntityService().saveOne(sumRecordDy);
	}


	/**
	 * 删除任务和领域实例, 对应的加减分汇总记录
	 *
	 * @param taskId
	 * @param areaId
	 */
	public void deleteAddSubAreaRecordByTaskAndAreaId(Long taskId, Long areaId) {
		// Plus/minus-only variant of deleteAreaRecordByTaskAndAreaId; it needs no area-type
		// argument.
		if (taskId == null || taskId == 0 || areaId == null || areaId == 0) {
			return;
		}
		QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
		QFilter areaFilter = new QFilter("area", "=", areaId);
		deleteFilter.and(areaFilter);
		new ObjAddSubAreaRecordEntityService().deleteByFilter(new QFilter[]{deleteFilter});
	}
	
	/**
	 * 保存领域汇总结果数据, 按照领域类型保存, 分别为：
	 * 加减分、普通指标、附加指标
	 *
	 * @param areaRecord 领域汇总记录
	 * @param areaTypeId 领域类型ID
	 */
	public void saveAreaRecord(DynamicObject areaRecord, Long areaTypeId) {
		// Same type dispatch as the exists and delete methods. Nothing is saved when the type is
		// unmatched or the record is null.
		BaseOpmcEntityService opmcEntityService = null;
		if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAddSubAreaRecordEntityService();
		} else if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjGenAreaRecordEntityService();
		} else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)) {
			opmcEntityService = new ObjAttachAreaRecordEntityService();
		}
		if (opmcEntityService != null && areaRecord != null) {
			opmcEntityService.saveOne(areaRecord);
		}
	}
	
	/**
	 * 查询历史评估记录
	 *
	 * @param areaReg    领域类型
	 * @return
	 */
	public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indicatorIds, AreaRegEnum areaReg) {
		// Builds the evaluation history, oldest first, of each indicator across tasks.
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
		// Only records of tasks in PROCESSED status count as history, so records of still-open
		// tasks are left out.
		QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		// Sorting by node index, then role ID, then modify time orders records by flow position.
		// groupingBy with toList keeps that order inside each indicator's list.
		DynamicObject[] indRecordDys = indRecordEntity
				.query("id,indicator,flowrunode,flowrunode.iscrossnode,flowrurole,evaldesc,soe,modifier,modifytime,realfinishdate",
						new QFilter[]{taskFilter, indicatorFilter}
						, "flowrunode.index asc, flowrurole.id asc, modifytime asc");
		//按照指标ID分组
		Map<Long, List<DynamicObject>> recordByIndicatorMap = Arrays.stream(indRecordDys)
				.collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
		return recordByIndicatorMap;
	}
	
	/**
	 * 查询历史评估记录
	 *
	 * @param areaReg    领域类型
	 * @return
	 */
	public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHisDesc(List<Long> indicatorIds, AreaRegEnum areaReg) {
		// Newest-first variant that also reads the task ID and the modifier's name and picture.
		BaseOpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
		QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		DynamicObject[] indRecordDys = indRecordEntity
				.query("id,indicator,flowrutask.id,flowrunode,flowrunode.iscrossnode, flowrurole,evaldesc,soe,modifier,"
						+ "modifier.name,modifier.picturefield,modifytime,realfinishdate",
						new QFilter[]{taskFilter, indicatorFilter}
						, "modifytime desc");
		//按照指标ID分组
		Map<Long, List<DynamicObject>> recordByIndicatorMap = Arrays.stream(indRecordDys)
				.collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
		return recordByIndicatorMap;
	}

	/**
	 * Each of these delegates creates a fresh service per call and keeps no state.
	 */
	public BigDecimal queryTaskWeight(Long taskId) {
		return new FlowRunSupDomainService().queryTaskWeight(taskId);
	}

	public DynamicObject queryExecuteScheme(long pkId) {
		// A zero key returns null at once instead of querying.
		if (pkId == 0) {
			return null;
		}
		return new ExecuteSchemeEntityService().queryOne(pkId);
	}

	/**
	 * Unlike queryExecuteScheme, a zero key is still passed on to the query.
	 */
	public DynamicObject queryExecuteAssessForm(long pkId) {
		return new AssessFormEntityService().queryOne(pkId);
	}

	/**
	 * Grades a score against an assess form's levels, using AssessFormDomainService.
	 */
	public String calculateLevel(Long assessFormId,BigDecimal ose){
		return new AssessFormDomainService().calculateLevel(assessFormId,ose);
	}

	public DynamicObject processTaskAndGetTask(Long taskId) {
		return new FlowRuProcDomainService().processTaskAndGetTask(taskId);
	}

	public boolean processTask(Long taskId) {
		return new FlowRuProcDomainService().processTask(taskId);
	}

	/**
	 * 指标信息数据同步, 指标已实达成、完成说明和指标自定义字段的同步
	 *
	 * @param recordEntry      评分记录
	 * @param areaReg          领域类型
	 * @param excludeIndicatorIds 不需要同步的指标id
	 */
	public void syncIndicatorInfo(DynamicObjectCollection recordEntry, AreaRegEnum areaReg, List<Long> excludeIndicatorIds) {
		// Copies the results entered in the evaluation records back onto the indicator entities,
		// then saves those entities.
		BaseOpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
		//Key是指标id, Value是评估记录
		Map<Long, DynamicObject> recordMapOfIndicator = recordEntry.stream()
				.collect(Collectors.toMap(record -> record.getLong("indicator.id"), Function.identity(), (v1, v2) -> v2));
		// The fields read must match the fields set below, so each area type has its own list.
		String selectFields = "qualityres, realfinishdate, finishdesc";
		if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
			selectFields = "qualityres, realfinishdate, finishdesc,customfield1,customfield2,customfield3,customfield4,customfield5";
		} else if (AreaRegEnum.ATTACH_AREA == areaReg) {
			selectFields = "realfinishdate,customfield";
		} else {
			selectFields = "qualityres, realfinishdate, finishdesc";
		}
		//查询指标信息
		Set<Long> indicatorIdSet = recordMapOfIndicator.keySet();
		// keySet() is a view of the map. removeAll therefore drops those entries from
		// recordMapOfIndicator, and the query leaves out excluded indicators.
		if (excludeIndicatorIds != null) {
			indicatorIdSet.removeAll(excludeIndicatorIds);
		}
		// Every queried indicator ID comes from the map's keys, so the record lookup below finds a
		// match for each row returned.
		QFilter idFilter = new QFilter("id", "in", indicatorIdSet);
		DynamicObject[] indicators = indicatorEntity.query(selectFields, new QFilter[]{idFilter});
		for (DynamicObject indicator : indicators) {
			// Normal-indicator areas copy the result, date, description and five custom fields.
			// Attach copies the date and one custom field. Other types copy the result, date and
			// description.
			DynamicObject record = recordMapOfIndicator.get(indicator.getLong("id"));
			//同步已实达成、完成情况说明和自定义字段
			if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
				indicator.set("qualityres", record.get("qualityres"));
				indicator.set("realfinishdate", record.get("realfinishdate"));
				indicator.set("finishdesc", record.get("finishdesc"));
				indicator.set("customfield1", record.get("customfield1"));
				indicator.set("customfield2", record.get("customfield2"));
				indicator.set("customfield3", record.get("customfield3"));
				indicator.set("customfield4", record.get("customfield4"));
				indicator.set("customfield5", record.get("customfield5"));
			} else if (AreaRegEnum.ATTACH_AREA == areaReg) {
				//同步实际完成日期和自定义字段
				indicator.set("realfinishdate", record.get("realfinishdate"));
				indicator.set("customfield", record.get("customfield"));
			} else {
				indicator.set("qualityres", record.get("qualityres"));
				indicator.set("realfinishdate", record.get("realfinishdate"));
				indicator.set("finishdesc", record.get("finishdesc"));
			}
		}
		// All changed indicators are saved in one call.
		indicatorEntity.save(indicators);
	}

	/**
	 * 查询当前节点是否是第一个节点第一个角色(且根据节点顺序判断第一个节点, 而非根据节点流顺序),
	 * 注意：节点流转过程中可能会出现跨角色节点, 即第一个节点可能会有多个角色创建了任务
	 *
	 * @param taskId 当前任务ID
	 * @return
	 */
	public boolean queryIsFirstNodeAndRole(Long taskId) {
		// True only when the task sits on the first node and its role is that node's first role; a
		// task that cannot be found is treated as first.
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		if (taskObj == null) {
			return true;
		}
		// A task not on the first node returns false before the role is checked.
		if (new FlowRunSupDomainService().queryIsFirstNode(taskId)) {
			long flowRuRoleId = taskObj.getLong("flowrurole.id");
			return isFirstRole(flowRuRoleId);
		}
		return false;
	}

	/**
	 * 查询当前任务前面的节点的所有角色
	 *
	 * @param flowRuRoleId 流任务角色实体ID
	 * @return
	 */
	public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
		// Roles ranked before the given role, as ordered by FlowRunSupDomainService.
		return new FlowRunSupDomainService().queryLessThanRoleSortRoles(flowRuRoleId);
	}

	/**
	 * 返回传入的角色是否是该节点第一个角色
	 *
	 * @param flowRuRoleId 流任务角色实体ID
	 * @return
	 */
	public boolean isFirstRole(Long flowRuRoleId) {
		return new FlowRunSupDomainService().isFirstRole(flowRuRoleId);
	}

	/**
	 * 查询当前任务前面的非跨角色节点的所有角色
	 *
	 * @param flowRuRoleId 流任务角色实体ID
	 * @return
	 */
	public DynamicObject[] queryLessThanRoleSortNotCrossRoles(Long flowRuRoleId) {
		// Same as queryLessThanRoleSortRoles, minus cross-role nodes.
		return new FlowRunSupDomainService().queryLessThanNotCrossRoleSortRoles(flowRuRoleId);
	}

	public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
		// A null or empty role list yields null without asking the workflow service.
		if (ruRoleIds == null || ruRoleIds.isEmpty()) {
			return null;
		}
		// Returns the ID of the last task created by any of the roles, or null if there is none.
		DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(ruRoleIds);
		if (taskObj == null) {
			return null;
		}
		return taskObj.getLong("id");
	}


	public Long queryPreNodeLastTaskByTaskId(Long taskId) {
		// Resolves the previous node's last roles, then their last task; a null result means no
		// earlier task.
		List<Long> lastRoleIds = new FlowRunSupDomainService().queryPreNodeLastRole(taskId);
		DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(lastRoleIds);
		if (taskObj == null) {
			return null;
		}
		return taskObj.getLong("id");
	}

	public Long queryPreNotCrossNodeLastTaskByTaskId(Long taskId) {
		// Like queryPreNodeLastTaskByTaskId, but cross-role nodes are skipped when the previous
		// node is resolved.
		List<Long> lastRoleIds = new FlowRunSupDomainService().queryPreNotCrossNodeLastRole(taskId);
		DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(lastRoleIds);
		if (taskObj == null) {
			return null;
		}
		return taskObj.getLong("id");
	}


	/**
	 * The map comes straight from FlowRunSupDomainService; its keys and values are whatever
	 * queryPreNodeLastRoleMap defines.
	 */
	public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
		Map<Long,Long> roleDefMap = new FlowRunSupDomainService().queryPreNodeLastRoleMap(taskId);
		return roleDefMap;
	}


	public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {
		Map<Long,Long> roleDefMap = new FlowRunSupDomainService().queryPreNotCrossNodeLastRoleMap(taskId);
		return roleDefMap;
	}

	/**
	 * 查询前面流程中有效评估的指标评分记录, 如果查询不到, 说明是第一次评估或者评估流程出现错误
	 *
	 * @param taskId   当前任务ID
	 * @param areaReg  活动和活动指标领域定义实体
	 * @return
	 */
	public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaReg) {
		// Finds the most recent finished task from earlier in the flow and returns its records
		// keyed by indicator. An empty map means first evaluation or a broken flow.
		if (areaReg == null) {
			return new HashMap<>(16);
		}
		// A missing task returns an empty map rather than null.
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
		if (taskObj == null) {
			return indEvalRecordMap;
		}
		//1、查询排序号小于当前角色的所有角色
		//2、查询小于排序号角色所发出的已经完成的,且最新的
		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		// First source: roles ranked before the current one, read from the task's flowrurole.id.
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		// With no earlier roles, the method falls back to the previous node's last task.
		if (roles == null || roles.length == 0) {
			Long lastTaskIdOfFinish = queryPreNodeLastTaskByTaskId(taskId);
			if (lastTaskIdOfFinish != null) {
				//3.查询指标的有效评分记录, 并以指标ID分组存入Map集合
				indEvalRecordMap = queryIndicatorEvalRecord(lastTaskIdOfFinish, areaReg);
			}
			// Both paths turn a null result into an empty map, so callers never get null.
			return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
		}
		// Narrows the earlier roles to those with the highest sort among them, then takes the last
		// task they created.
		List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
		//其次, 查询前面节点中, 排序号最大的角色
		Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
		// When those roles have no task yet, the empty map made above is returned.
		if (lastTaskIdOfFinish != null) {
			//3.查询指标的有效评分记录, 并以指标ID分组存入Map集合
			indEvalRecordMap = queryIndicatorEvalRecord(lastTaskIdOfFinish, areaReg);
		}
		return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
	}

}
