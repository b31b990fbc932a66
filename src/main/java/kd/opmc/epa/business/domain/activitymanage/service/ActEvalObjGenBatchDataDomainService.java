/*
 * Builds the evaluation records for a batch of activity evaluation objects, each paired with a
 * workflow task. generateBatchData turns the caller's id maps into loaded evaluation objects, and
 * genBatchData does the work. For each object it sorts the area instances into normative,
 * plus/minus and attach areas, then builds one header record per area instance, with one entry row
 * per indicator. It also builds one record per custom area configured on the assess form, and one
 * summary record per object. Each record type is written by first deleting rows for the batch's
 * task ids and then saving, all inside one transaction.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * 活动管理评价对象生成子表评价记录领域服务
 */
public class ActEvalObjGenBatchDataDomainService {

	/**
	 * Maps an area registration key to the entity service that loads that area's instance records.
	 * Only the normative, plus/minus and attach areas have an entry here, so getAreaRecordMap
	 * works only for those three keys.
	 */
	private final Map<Long, BaseOpmcEntityService> AREA_INDICATOR_INS_ENTITY_MAP;
	
	/**
	 * Builds the lookup once per service instance. Each new ActEvalObjGenBatchDataDomainService
	 * creates its own three entity service objects.
	 */
	public ActEvalObjGenBatchDataDomainService() {
		Map<Long, BaseOpmcEntityService> tempMap = new HashMap<>(16);
		
		tempMap.put(AssessRuleConstants.NORM_INDCTR_AREA_PK, new ObjGenAreaInsEntityService());
		tempMap.put(AssessRuleConstants.PLUS_MINUS_AREA_PK, new ObjAddSubAreaInsEntityService());
		tempMap.put(AssessRuleConstants.ATTACH_AREA_PK, new ObjAttachAreaInsEntityService());
		
		// Wrapped as unmodifiable, so a put after construction throws instead of changing how
		// areas are loaded.
		AREA_INDICATOR_INS_ENTITY_MAP = Collections.unmodifiableMap(tempMap);
	}
	
	/**
	 * 生成子表评价记录
	 * @param actEvalObjTaskList 待生成子表评价记录数据集合
	 */
	public void generateBatchData(List<Map<String, Object>> actEvalObjTaskList) {
		// A null or empty batch returns at once, with no query and no transaction.
		if (actEvalObjTaskList == null || actEvalObjTaskList.isEmpty()) {
			return;
		}
		// Each map must hold a Long under "actEvalObjId"; any other type fails this cast with a
		// ClassCastException.
		List<Long> actEvalObjIdList = actEvalObjTaskList.stream().map(obj -> (Long)obj.get("actEvalObjId")).collect(Collectors.toList());
		ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		// Loads the full evaluation objects, whose "areaentry" rows the assemble methods read
		// later.
		DynamicObject[] actEvalObjs = activityEvaluationObjectEntityService.queryActEvalObjByIds(actEvalObjIdList);
		// Builds evaluation object id to task id. If one object appears twice, the later task id
		// wins: entries (7→100) and (7→200) leave 7→200.
		Map<Long, Long> actEvalObjTaskMap = actEvalObjTaskList.stream().collect(Collectors.toMap(x -> (Long)x.get("actEvalObjId"), y -> (Long)y.get("taskId"), (v1, v2) -> v2));
		genBatchData(actEvalObjs, actEvalObjTaskMap);
	}
	
	/**
	 * Generates and saves every record type for the given objects. Every object's id must be a key
	 * in actEvalObjTaskMap, and every task id must exist as a task. Otherwise the lookups in the
	 * assemble methods fail, and the whole batch is rolled back.
	 */
	public void genBatchData(DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap) {
		if (actEvalObjs == null || actEvalObjs.length <= 0) {
			return;
		}
		// Task ids are taken from the map values, so two objects sharing a task give that id
		// twice. The same list also bounds every delete below.
		List<Long> taskIdList = new ArrayList<>(actEvalObjTaskMap.values());
		FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
		DynamicObject[] taskObjs = flowRuTaskEntityService.queryTaskByPks(taskIdList);
		// Indexes the loaded tasks by id. If an id is duplicated, the last task wins.
		Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
		// These id lists only decide which area instances get loaded. The records themselves are
		// rebuilt by walking each object's areaentry again.
		List<Long> genAreaInsIdList = new ArrayList<>(10);
		List<Long> addSubAreaInsIdList = new ArrayList<>(10);
		List<Long> attachAreaInsIdList = new ArrayList<>(10);
		for (DynamicObject actEvalObj: actEvalObjs) {
			DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
			for (DynamicObject areaObj: areaEntry) {
				Long areaId = areaObj.getLong("areareg.id");
				Long areaInsId = areaObj.getLong("areains");
				// Rows of any other area type are not collected here. Custom areas are taken from
				// the assess form instead, not from these rows.
				if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaId)) {
					genAreaInsIdList.add(areaInsId);
				} else if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaId)) {
					addSubAreaInsIdList.add(areaInsId);
				} else if (AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaId)) {
					attachAreaInsIdList.add(areaInsId);
				}
			}
		}
		// Every delete and save below runs under this one handle, so a failure in any step undoes
		// the earlier steps too.
		TXHandle txHandle = TX.required();
		try {
			//规范性指标
			List<DynamicObject> genAreaInsRecord = assembleGenAreaEvalRecord(genAreaInsIdList, actEvalObjs, actEvalObjTaskMap, taskMap);
			// The guard tests the collected id list, not genAreaInsRecord. So this block runs
			// whenever a normative area instance id was collected, even if no record was built for
			// it.
			if (!genAreaInsIdList.isEmpty()) {
				ObjGenAreaRecordEntityService objGenAreaRecordEntityService = new ObjGenAreaRecordEntityService();
				// 先根据flowrutask删除数据，然后再保存
				QFilter filter = new QFilter("flowrutask", "in", taskIdList);
				// Removing existing records for these tasks first means that running the same
				// batch again replaces records instead of duplicating them.
				objGenAreaRecordEntityService.deleteByFilter(new QFilter[]{filter});
				objGenAreaRecordEntityService.save(genAreaInsRecord.toArray(new DynamicObject[0]));
			}
			// Plus/minus records are deleted and saved only when at least one header was built. If
			// none was built, older records for these tasks stay in place.
			List<DynamicObject> addSubAreaInsRecord = assembleAddSubAreaEvalRecord(addSubAreaInsIdList, actEvalObjs, actEvalObjTaskMap, taskMap);
			if (!addSubAreaInsRecord.isEmpty()) {
				//加减分指标
				ObjAddSubAreaRecordEntityService objAddSubAreaRecordEntityService = new ObjAddSubAreaRecordEntityService();
				// 先根据flowrutask删除数据，然后再保存
				QFilter filter = new QFilter("flowrutask", "in", taskIdList);
				objAddSubAreaRecordEntityService.deleteByFilter(new QFilter[]{filter});
				objAddSubAreaRecordEntityService.save(addSubAreaInsRecord.toArray(new DynamicObject[0]));
			}
			
			// Same delete-then-save pattern for attach area records, again skipped when nothing
			// was built.
			List<DynamicObject> attachAreaInsRecord = assembleAttachAreaEvalRecord(attachAreaInsIdList, actEvalObjs, actEvalObjTaskMap, taskMap);
			if (!attachAreaInsRecord.isEmpty()) {
				//附加分指标
				ObjAttachAreaRecordEntityService objAttachAreaRecordEntityService = new ObjAttachAreaRecordEntityService();
				// 先根据flowrutask删除数据，然后再保存
				QFilter filter = new QFilter("flowrutask", "in", taskIdList);
				objAttachAreaRecordEntityService.deleteByFilter(new QFilter[]{filter});
				objAttachAreaRecordEntityService.save(attachAreaInsRecord.toArray(new DynamicObject[0]));
			}
			
			//自定义领域
			List<DynamicObject> customAreaInsRecord = assembleCustomAreaEvalRecord(actEvalObjs, actEvalObjTaskMap, taskMap);
			if (!customAreaInsRecord.isEmpty()) {
				ObjCustomAreaInsEntityService objCustomAreaInsEntityService = new ObjCustomAreaInsEntityService();
				// 先根据flowrutask删除数据，然后再保存
				QFilter filter = new QFilter("flowrutask", "in", taskIdList);
				objCustomAreaInsEntityService.deleteByFilter(new QFilter[]{filter});
				objCustomAreaInsEntityService.save(customAreaInsRecord.toArray(new DynamicObject[0]));
			}
			
			// 主表
			List<DynamicObject> sumAreaInsRecord = assembleSumAreaEvalRecord(genAreaInsRecord, addSubAreaInsRecord, actEvalObjs, actEvalObjTaskMap, taskMap);
			if (!sumAreaInsRecord.isEmpty()) {
				ObjSumAreaInsEntityService objSumAreaInsEntityService = new ObjSumAreaInsEntityService();
				// 先根据flowrutask删除数据，然后再保存
				QFilter filter = new QFilter("flowrutask.id", "in", taskIdList);
				objSumAreaInsEntityService.deleteByFilter(new QFilter[]{filter});
				objSumAreaInsEntityService.save(sumAreaInsRecord.toArray(new DynamicObject[0]));
			}
		} catch (Exception ex) {
			// Any failure marks the transaction for rollback and is rethrown as a KDBizException
			// with the system error code, keeping the original exception as its cause.
			txHandle.markRollback();
			throw new KDBizException(ex, BosErrorCode.systemError);
		} finally {
			// Always closes the handle, whether the work committed or was rolled back.
			txHandle.close();
		}
	}

	/**
	 * 组装主表评价记录
	 * @param genAreaInsRecord
	 * @param addSubAreaInsRecord
	 * @param actEvalObjs
	 * @param actEvalObjTaskMap
	 * @param taskMap
	 * @return
	 */
	private List<DynamicObject> assembleSumAreaEvalRecord(List<DynamicObject> genAreaInsRecord,
														  List<DynamicObject> addSubAreaInsRecord,
														  DynamicObject[] actEvalObjs,
														  Map<Long, Long> actEvalObjTaskMap,
														  Map<Long, DynamicObject> taskMap) {
		// Builds one summary record per evaluation object. Each record holds a score, ose, and a
		// level, ole, worked out from that score.
		List<DynamicObject> sumAreaEvalRecordList = new ArrayList<>(10);
		ObjSumAreaInsEntityService objSumAreaInsEntityService = new ObjSumAreaInsEntityService();
		// The assess form is taken from the first object's activity and used for every object, so
		// the batch must share one activity. The array is known to be non-empty because
		// genBatchData returned early otherwise.
		DynamicObject actObj = actEvalObjs[0];
		long actId = actObj.getLong("activity.id");
		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		DynamicObject activityObj = assessActivityEntityService.queryAssessFormByActivity(actId);
		long assessFormId = activityObj.getLong("assessform.id");
		AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
		assessFormEntityService.queryOne(assessFormId);
		ActEvalObjOverallDomainService actEvalObjOverallDomainService = new ActEvalObjOverallDomainService();
		// Creator, modifier and both timestamps come from the current request user and a single
		// clock reading, so all records in one call carry the same values.
		Long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		for (DynamicObject actEvalObj: actEvalObjs) {
			long actEvalObjId = actEvalObj.getLong("id");
			long taskId = actEvalObjTaskMap.get(actEvalObjId);
			// ose starts as null and is folded through ActivityNoEvalCalUtils.add with the "ssr"
			// of this object's assembled records. If it has none, ose stays null.
			BigDecimal ose = null;
			if (!genAreaInsRecord.isEmpty()){
				for (DynamicObject obj : genAreaInsRecord) {
					if (obj.getLong("actevalobj") == actEvalObjId) {
						ose = ActivityNoEvalCalUtils.add(ose,obj.getBigDecimal("ssr"));
					}
				}
			}
			if(!addSubAreaInsRecord.isEmpty()){
				for (DynamicObject obj : addSubAreaInsRecord) {
					if (obj.getLong("actevalobj") == actEvalObjId) {
						ose = ActivityNoEvalCalUtils.add(ose,obj.getBigDecimal("ssr"));
					}
				}
			}
			// The task comes from the object's mapped task id. A task that was not loaded gives
			// null here, and the next getLong on it fails.
			DynamicObject taskObj = taskMap.get(taskId);
			long activityId = actEvalObj.getLong("activity.id");
			DynamicObject sumAreaInsRecord = objSumAreaInsEntityService.generateEmptyDynamicObject();
			sumAreaInsRecord.set("activity", activityId);
			sumAreaInsRecord.set("actevalobj", actEvalObjId);
			sumAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
			sumAreaInsRecord.set("ose", ose );
			// The level is worked out from the assess form and the score by
			// ActEvalObjOverallDomainService.calculateLevel.
			String ole = actEvalObjOverallDomainService.calculateLevel(assessFormId, ose);
			sumAreaInsRecord.set("ole", ole);
			// The evaluation text starts empty.
			sumAreaInsRecord.set("eval", "");
			sumAreaInsRecord.set("creator", userId);
			sumAreaInsRecord.set("modifier", userId);
			sumAreaInsRecord.set("createtime", now);
			sumAreaInsRecord.set("modifytime", now);
			sumAreaEvalRecordList.add(sumAreaInsRecord);
		}
		return sumAreaEvalRecordList;
	}
	
	/**
	 * 组装自定义领域评价记录
	 * @param actEvalObjs
	 * @param actEvalObjTaskMap
	 * @param taskMap
	 * @return
	 */
	private List<DynamicObject> assembleCustomAreaEvalRecord(DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap, Map<Long, DynamicObject> taskMap) {
		// Builds one custom area record per evaluation object for each custom area configured on
		// the assess form.
		List<DynamicObject> customAreaEvalRecordList = new ArrayList<>(10);
		ObjCustomAreaInsEntityService objCustomAreaInsEntityService = new ObjCustomAreaInsEntityService();
		DynamicObject actObj = actEvalObjs[0];
		long actId = actObj.getLong("activity.id");
		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		DynamicObject activityObj = assessActivityEntityService.queryAssessFormByActivity(actId);
		long assessFormId = activityObj.getLong("assessform.id");
		AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
		DynamicObject assessFormObj = assessFormEntityService.queryOne(assessFormId);
		// Keeps only the form's area configuration rows whose registration id equals the custom
		// area key. If the form has none, the method returns an empty list and genBatchData skips
		// the custom area delete.
		List<DynamicObject> areaList = assessFormObj.getDynamicObjectCollection("areaconfentry").stream().filter(obj -> AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(obj.getLong("areareg.id"))).collect(Collectors.toList());
		Long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		for (DynamicObject actEvalObj: actEvalObjs) {
			long actEvalObjId = actEvalObj.getLong("id");
			// The result is a cross product: 2 evaluation objects and 3 custom areas give 6
			// records, each carrying its own "areaconf" id.
			for (DynamicObject areaObj: areaList) {
				Long areaConfId = areaObj.getLong("areaconf");
				// Unboxing to long throws NullPointerException if the object has no mapped task.
				long taskId = actEvalObjTaskMap.get(actEvalObjId);
				DynamicObject taskObj = taskMap.get(taskId);
				long activityId = actEvalObj.getLong("activity.id");
				DynamicObject customAreaInsRecord = objCustomAreaInsEntityService.generateEmptyDynamicObject();
				customAreaInsRecord.set("activity", activityId);
				customAreaInsRecord.set("actevalobj", actEvalObjId);
				customAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
				// The custom text fields start as empty strings.
				customAreaInsRecord.set("customfield1", "");
				customAreaInsRecord.set("customfield2", "");
				customAreaInsRecord.set("customfield3", "");
				customAreaInsRecord.set("customfield5", "");
				customAreaInsRecord.set("customfield6", "");
				customAreaInsRecord.set("customfield7", "");
				customAreaInsRecord.set("customfield8", "");
				customAreaInsRecord.set("areaconf", areaConfId);
				customAreaInsRecord.set("creator", userId);
				customAreaInsRecord.set("modifier", userId);
				customAreaInsRecord.set("createtime", now);
				customAreaInsRecord.set("modifytime", now);
				customAreaEvalRecordList.add(customAreaInsRecord);
			}
		}
		return customAreaEvalRecordList;
	}

	/**
	 * 组装附加分
	 * @param attachAreaInsIdList
	 * @param actEvalObjs
	 * @param actEvalObjTaskMap key:评价对象ID，value:任务ID
	 * @param taskMap
	 * @return
	 */
	private List<DynamicObject> assembleAttachAreaEvalRecord(List<Long> attachAreaInsIdList, DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap, Map<Long, DynamicObject> taskMap) {
		// Loads every collected attach area instance by id. Objects whose attach row points at an
		// instance that did not load are skipped without error.
		Map<Long, DynamicObject> objAttachAreaInsMap = getAreaRecordMap(attachAreaInsIdList, AssessRuleConstants.ATTACH_AREA_PK);
		List<DynamicObject> attachAreaEvalRecordList = new ArrayList<>(10);
		ObjAttachAreaRecordEntityService objAttachAreaRecordEntityService = new ObjAttachAreaRecordEntityService();
		Long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		for (DynamicObject actEvalObj: actEvalObjs) {
			long actEvalObjId = actEvalObj.getLong("id");
			DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
			for (DynamicObject areaObj: areaEntry) {
				Long areaId = areaObj.getLong("areareg.id");
				Long areaInsId = areaObj.getLong("areains");
				if (AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaId)) {
					DynamicObject objAttachAreaInsObj = objAttachAreaInsMap.get(areaInsId);
					if (objAttachAreaInsObj != null) {
						DynamicObjectCollection indEntry = objAttachAreaInsObj.getDynamicObjectCollection("entryentity");
						// A new collection is filled for each header, so entry rows are never
						// shared between records.
						DynamicObjectCollection entry = new DynamicObjectCollection();
						long taskId = actEvalObjTaskMap.get(actEvalObjId);
						DynamicObject taskObj = taskMap.get(taskId);
						long activityId = actEvalObj.getLong("activity.id");
						for (DynamicObject indicator: indEntry) {
							// Each indicator on the area instance becomes one entry row, linked
							// back to the area instance, activity, evaluation object and the
							// task's process, node and role.
							DynamicObject attachAreaEvalRecord = objAttachAreaRecordEntityService.generateEmptyEntryDynamicObject("entryentity");
							attachAreaEvalRecord.set("indicator", indicator.getLong("id"));
							attachAreaEvalRecord.set("realfinishdate", indicator.getDate("realfinishdate"));
							attachAreaEvalRecord.set("indarea", areaInsId);
							attachAreaEvalRecord.set("indactivity", activityId);
							attachAreaEvalRecord.set("indactevalobj", actEvalObjId);
							attachAreaEvalRecord.set("indflowrutask", taskObj.getLong("id"));
							attachAreaEvalRecord.set("indflowruproc", taskObj.getLong("flowruproc.id"));
							attachAreaEvalRecord.set("indflowrunode", taskObj.getLong("flowrunode.id"));
							attachAreaEvalRecord.set("indflowrurole", taskObj.getLong("flowrurole.id"));
							// The adjustment value starts empty, and the row starts editable.
							attachAreaEvalRecord.set("adjustval", null);
							// Copies the indicator's single "customfield" as it is.
							attachAreaEvalRecord.set("customfield", indicator.get("customfield"));
							attachAreaEvalRecord.set("iscanedit", true);
							attachAreaEvalRecord.set("indcreator", userId);
							attachAreaEvalRecord.set("indmodifier", userId);
							attachAreaEvalRecord.set("indcreatetime", now);
							attachAreaEvalRecord.set("indmodifytime", now);
							entry.add(attachAreaEvalRecord);
						}
						// One header per attach area instance per evaluation object. Unlike the
						// scored areas, it carries no ssr total.
						DynamicObject attachAreaInsRecord = objAttachAreaRecordEntityService.generateEmptyDynamicObject();
						attachAreaInsRecord.set("area", areaInsId);
						attachAreaInsRecord.set("activity", activityId);
						attachAreaInsRecord.set("actevalobj", actEvalObjId);
						attachAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
						attachAreaInsRecord.set("flowruproc", taskObj.getLong("flowruproc.id"));
						attachAreaInsRecord.set("flowrunode", taskObj.getLong("flowrunode.id"));
						attachAreaInsRecord.set("flowrurole", taskObj.getLong("flowrurole.id"));
						// The entry rows built above become this header's "entryentity"
						// collection.
						attachAreaInsRecord.set("entryentity", entry);
						attachAreaInsRecord.set("creator", userId);
						attachAreaInsRecord.set("modifier", userId);
						attachAreaInsRecord.set("createtime", now);
						attachAreaInsRecord.set("modifytime", now);
						attachAreaEvalRecordList.add(attachAreaInsRecord);
					}
				}
			}
		}
		return attachAreaEvalRecordList;
	}

	/**
	 * 组装加减分
	 * @param addSubAreaInsIdList
	 * @param actEvalObjs
	 * @param actEvalObjTaskMap key:评价对象ID，value:任务ID
	 * @param taskMap
	 * @return
	 */
	private List<DynamicObject> assembleAddSubAreaEvalRecord(List<Long> addSubAreaInsIdList, DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap, Map<Long, DynamicObject> taskMap) {
		// Same shape as the attach assembly, but each row also carries a score, soe, and the
		// header keeps a running total, ssr.
		Map<Long, DynamicObject> objAddSubAreaInsMap = getAreaRecordMap(addSubAreaInsIdList, AssessRuleConstants.PLUS_MINUS_AREA_PK);
		List<DynamicObject> addSubAreaEvalRecordList = new ArrayList<>(10);
		ObjAddSubAreaRecordEntityService objAddSubAreaRecordEntityService = new ObjAddSubAreaRecordEntityService();
		Long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		for (DynamicObject actEvalObj: actEvalObjs) {
			long actEvalObjId = actEvalObj.getLong("id");
			DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
			for (DynamicObject areaObj: areaEntry) {
				Long areaId = areaObj.getLong("areareg.id");
				Long areaInsId = areaObj.getLong("areains");
				if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaId)) {
					DynamicObject objGenAreaInsObj = objAddSubAreaInsMap.get(areaInsId);
					if (objGenAreaInsObj != null) {
						DynamicObjectCollection indEntry = objGenAreaInsObj.getDynamicObjectCollection("entryentity");
						// ssr starts as null, so an area instance with no indicator rows keeps a
						// null ssr on its header.
						BigDecimal ssr = null;
						DynamicObjectCollection entry = new DynamicObjectCollection();
						// Every generated row gets the same starting score of 1. This one
						// BigDecimal instance is shared by all rows of this area instance.
						BigDecimal soe = new BigDecimal("1");
						long taskId = actEvalObjTaskMap.get(actEvalObjId);
						DynamicObject taskObj = taskMap.get(taskId);
						long activityId = actEvalObj.getLong("activity.id");
						for (DynamicObject indicator: indEntry) {
							DynamicObject addSubAreaEvalRecord = objAddSubAreaRecordEntityService.generateEmptyEntryDynamicObject("entryentity");
							addSubAreaEvalRecord.set("indicator", indicator.getLong("id"));
							addSubAreaEvalRecord.set("soe", soe);
							// Folds each row's score into the area total through
							// ActivityNoEvalCalUtils.add, so the total follows the number of
							// indicator rows.
							ssr = ActivityNoEvalCalUtils.add(ssr, soe);
							addSubAreaEvalRecord.set("evaldesc", "");
							addSubAreaEvalRecord.set("realfinishdate", indicator.getDate("realfinishdate"));
							// Carries over the indicator's quality result and finish description.
							// The evaluation description starts empty.
							addSubAreaEvalRecord.set("qualityres", indicator.getString("qualityres"));
							addSubAreaEvalRecord.set("finishdesc", indicator.getString("finishdesc"));
							addSubAreaEvalRecord.set("indarea", areaInsId);
							addSubAreaEvalRecord.set("indactivity", activityId);
							addSubAreaEvalRecord.set("adjustval", null);
							addSubAreaEvalRecord.set("indactevalobj", actEvalObjId);
							addSubAreaEvalRecord.set("indflowrutask", taskObj.getLong("id"));
							addSubAreaEvalRecord.set("indflowruproc", taskObj.getLong("flowruproc.id"));
							addSubAreaEvalRecord.set("indflowrunode", taskObj.getLong("flowrunode.id"));
							addSubAreaEvalRecord.set("indflowrurole", taskObj.getLong("flowrurole.id"));
							addSubAreaEvalRecord.set("iscanedit", true);
							addSubAreaEvalRecord.set("indcreator", userId);
							addSubAreaEvalRecord.set("indmodifier", userId);
							addSubAreaEvalRecord.set("indcreatetime", now);
							addSubAreaEvalRecord.set("indmodifytime", now);
							entry.add(addSubAreaEvalRecord);
						}
						DynamicObject addSubAreaInsRecord = objAddSubAreaRecordEntityService.generateEmptyDynamicObject();
						// "ssr" and "ssrec" are both set to the same total when the record is
						// first generated.
						addSubAreaInsRecord.set("ssr", ssr);
						addSubAreaInsRecord.set("ssrec", ssr);
						addSubAreaInsRecord.set("area", areaInsId);
						addSubAreaInsRecord.set("activity", activityId);
						addSubAreaInsRecord.set("actevalobj", actEvalObjId);
						addSubAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
						addSubAreaInsRecord.set("flowruproc", taskObj.getLong("flowruproc.id"));
						addSubAreaInsRecord.set("flowrunode", taskObj.getLong("flowrunode.id"));
						addSubAreaInsRecord.set("flowrurole", taskObj.getLong("flowrurole.id"));
						addSubAreaInsRecord.set("entryentity", entry);
						addSubAreaInsRecord.set("creator", userId);
						addSubAreaInsRecord.set("modifier", userId);
						addSubAreaInsRecord.set("createtime", now);
						addSubAreaInsRecord.set("modifytime", now);
						addSubAreaEvalRecordList.add(addSubAreaInsRecord);
					}
				}
			}
		}
		return addSubAreaEvalRecordList;
	}

	/**
	 * 组装规范性指标领域评价子表数据
	 * @param genAreaInsIdList
	 * @param actEvalObjs
	 * @param actEvalObjTaskMap key:评价对象ID，value:任务ID
	 * @param taskMap
	 * @return
	 */
	public List<DynamicObject> assembleGenAreaEvalRecord(List<Long> genAreaInsIdList, DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap, Map<Long, DynamicObject> taskMap) {
		// Builds the normative area headers and rows. Besides what the plus/minus assembly does,
		// it copies five custom fields per indicator and the instance's area score bounds. This
		// method is public and is also the first step of genBatchData.
		Map<Long, DynamicObject> objGenAreaInsMap = getAreaRecordMap(genAreaInsIdList, AssessRuleConstants.NORM_INDCTR_AREA_PK);
		List<DynamicObject> genAreaEvalRecordList = new ArrayList<>(10);
		ObjGenAreaRecordEntityService objGenAreaRecordEntityService = new ObjGenAreaRecordEntityService();
		Long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		for (DynamicObject actEvalObj: actEvalObjs) {
			long actEvalObjId = actEvalObj.getLong("id");
			DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
			for (DynamicObject areaObj: areaEntry) {
				Long areaId = areaObj.getLong("areareg.id");
				Long areaInsId = areaObj.getLong("areains");
				if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaId)) {
					DynamicObject objGenAreaInsObj = objGenAreaInsMap.get(areaInsId);
					if (objGenAreaInsObj != null) {
						DynamicObjectCollection indEntry = objGenAreaInsObj.getDynamicObjectCollection("entryentity");
						BigDecimal ssr = null;
						DynamicObjectCollection entry = new DynamicObjectCollection();
						// As with plus/minus areas, every row starts at a shared score of 1, and
						// ssr stays null when there are no indicators.
						BigDecimal soe = new BigDecimal("1");
						long taskId = actEvalObjTaskMap.get(actEvalObjId);
						DynamicObject taskObj = taskMap.get(taskId);
						long activityId = actEvalObj.getLong("activity.id");
						for (DynamicObject indicator: indEntry) {
							DynamicObject genAreaEvalRecord = objGenAreaRecordEntityService.generateEmptyEntryDynamicObject("entryentity");
							genAreaEvalRecord.set("indicator", indicator.getLong("id"));
							genAreaEvalRecord.set("soe", soe);
							// The running total is folded the same way as in
							// assembleAddSubAreaEvalRecord.
							ssr = ActivityNoEvalCalUtils.add(ssr, soe);
							genAreaEvalRecord.set("evaldesc", "");
							genAreaEvalRecord.set("realfinishdate", indicator.getDate("realfinishdate"));
							genAreaEvalRecord.set("qualityres", indicator.getString("qualityres"));
							genAreaEvalRecord.set("finishdesc", indicator.getString("finishdesc"));
							genAreaEvalRecord.set("indarea", areaInsId);
							genAreaEvalRecord.set("adjustval", null);
							genAreaEvalRecord.set("indactivity", activityId);
							genAreaEvalRecord.set("indactevalobj", actEvalObjId);
							genAreaEvalRecord.set("indflowrutask", taskObj.getLong("id"));
							genAreaEvalRecord.set("indflowruproc", taskObj.getLong("flowruproc.id"));
							genAreaEvalRecord.set("indflowrunode", taskObj.getLong("flowrunode.id"));
							genAreaEvalRecord.set("indflowrurole", taskObj.getLong("flowrurole.id"));
							genAreaEvalRecord.set("iscanedit", true);
							// The indicator's custom fields 1 to 5 are copied without conversion.
							genAreaEvalRecord.set("customfield1", indicator.get("customfield1"));
							genAreaEvalRecord.set("customfield2", indicator.get("customfield2"));
							genAreaEvalRecord.set("customfield3", indicator.get("customfield3"));
							genAreaEvalRecord.set("customfield4", indicator.get("customfield4"));
							genAreaEvalRecord.set("customfield5", indicator.get("customfield5"));
							genAreaEvalRecord.set("indcreator", userId);
							genAreaEvalRecord.set("indmodifier", userId);
							genAreaEvalRecord.set("indcreatetime", now);
							genAreaEvalRecord.set("indmodifytime", now);
							entry.add(genAreaEvalRecord);
						}
						DynamicObject genAreaInsRecord = objGenAreaRecordEntityService.generateEmptyDynamicObject();
						genAreaInsRecord.set("ssr", ssr);
						genAreaInsRecord.set("ssrec", ssr);
						genAreaInsRecord.set("area", areaInsId);
						genAreaInsRecord.set("activity", activityId);
						genAreaInsRecord.set("actevalobj", actEvalObjId);
						genAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
						genAreaInsRecord.set("flowruproc", taskObj.getLong("flowruproc.id"));
						genAreaInsRecord.set("flowrunode", taskObj.getLong("flowrunode.id"));
						genAreaInsRecord.set("flowrurole", taskObj.getLong("flowrurole.id"));
						// The minimum and maximum area scores are copied from the loaded area
						// instance, not from the evaluation object.
						genAreaInsRecord.set("minareascore", objGenAreaInsObj.getBigDecimal("minareascore"));
						genAreaInsRecord.set("maxareascore", objGenAreaInsObj.getBigDecimal("maxareascore"));
						genAreaInsRecord.set("entryentity", entry);
						genAreaInsRecord.set("creator", userId);
						genAreaInsRecord.set("modifier", userId);
						genAreaInsRecord.set("createtime", now);
						genAreaInsRecord.set("modifytime", now);
						genAreaEvalRecordList.add(genAreaInsRecord);
					}
				}
			}
		}
		return genAreaEvalRecordList;
	}

	/**
	 * 获取领域实例
	 * @param areaInsIdList
	 * @param areaRegId
	 * @return
	 */
	public Map<Long, DynamicObject> getAreaRecordMap(List<Long> areaInsIdList, Long areaRegId) {
		// Selects the loader for the given area registration key. A key other than the three
		// registered in the constructor gives null, and the next call then throws a
		// NullPointerException.
		BaseOpmcEntityService opmcEntityService =  AREA_INDICATOR_INS_ENTITY_MAP.get(areaRegId);
		// Loads all requested area instances with one call, using the id list passed in as an
		// Object array.
		DynamicObject[] objAreaInsObjs = opmcEntityService.loadDynamicObjectArray(areaInsIdList.toArray());
		// Indexes the loaded instances by id. If an id appears twice, the last one wins. Ids that
		// did not load are simply absent, which is what the null checks in the assemble methods
		// rely on.
		return Arrays.stream(objAreaInsObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
	}
	
}
