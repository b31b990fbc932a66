/*
 * Turns one batch of parsed import rows, all read from a single sheet, into entity objects. It
 * fills defaults and fields derived from the sheet's area configuration and score system, then
 * saves them either as indicator-group entries or as evaluation-object indicators, and
 * recalculates weights afterwards. The task runs as a Callable submitted by IndSaveOpDispatcher
 * and shares two AtomicInteger counters and the dispatcher's semaphore with it. The constructor
 * increments dataCanStopFlag, while call() increments childThreadMonitor and always decrements it
 * and releases a semaphore permit in its finally block. Finished and successful bill counts are
 * accumulated on the shared ImportContext.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.save.DataConvertDynamicObject;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.indicatorlib.service.IndicatorTypeDomainService;

/**
 * 调用单据操作
 */
public class CallSingleOperationTask implements Callable<Object> {

	private static final Log log = LogFactory.getLog(CallSingleOperationTask.class);

	/**
	 * Gives access to the ImportContext, the monitor, the stop flag and the error-log writers for
	 * the whole import.
	 */
	private final IndImportStart importStart;

	/**
	 * The rows handled by this task; it must be non-empty because the constructor reads the sheet
	 * name from its first element.
	 */
	private final List<ImportBillData> tempBilldatas;

	/**
	 * Key into the context's area config map, taken from the first row only, so the whole batch is
	 * configured as that sheet.
	 */
	private String sheetName;

	/**
	 * Per-row entry row indexes keyed by the row's pk id; built in call() from the blank object's
	 * properties.
	 */
	private Map<Object, Map<String, Object>> idMapRowIndex;

	/**
	 * Maps a row's pk id to its import row so that save failures can be reported against the rows
	 * of the objects being saved.
	 */
	private Map<Object, ImportBillData> idAndbillDataMap;

	/**
	 * Count of tasks currently running: incremented at the start of call() and decremented in its
	 * finally block.
	 */
	private final AtomicInteger childThreadMonitor;

	/**
	 * Incremented when the task is built, before it runs; call() decrements it on the
	 * empty-conversion and exception paths.
	 */
	private final AtomicInteger dataCanStopFlag;

	/**
	 * Entity id used to build the blank object and the save helper, and the value that
	 * addIndicator and deleteIndicator switch on.
	 */
	private final String formId;

	/**
	 * Supplies cached blank objects per form and the child-thread semaphore that this task
	 * releases when it ends.
	 */
	private final IndSaveOpDispatcher dispatcher;

	private final IndicatorGroupDomainService indicatorGroupDomainService;

	private final IndicatorGroupApplicationService indicatorService;


	/**
	 * With an empty list, get(0) throws IndexOutOfBoundsException, and by then dataCanStopFlag has
	 * already been incremented.
	 */
	public CallSingleOperationTask(List<ImportBillData> tempBilldatas, IndImportStart importStart, String formId,
								   IndSaveOpDispatcher dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
		this.childThreadMonitor = childThreadMonitor;
		this.dataCanStopFlag = dataCanStopFlag;
		this.dataCanStopFlag.getAndIncrement();
		this.tempBilldatas = tempBilldatas;
		this.sheetName = tempBilldatas.get(0).getSheetName();
		this.importStart = importStart;
		this.formId = formId;
		this.dispatcher = dispatcher;
		this.indicatorGroupDomainService = new IndicatorGroupDomainService();
		this.indicatorService = new IndicatorGroupApplicationService();
	}

	@Override
	public Object call() {
		// Paired with the decrement in finally, so the counter also drops on the early returns.
		childThreadMonitor.getAndIncrement();
		long start = System.currentTimeMillis();
		// Called before any logging in this worker thread, using the import context's rc.
		MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());

		log.info(CallSingleOperationTask.class.getSimpleName() + "_started.");
		// Passes true before conversion, so referenced basedata loaded by this thread does not go
		// through that cache.
		CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
		ImportContext importContext = importStart.getImportContext();

		Long taskId = importContext.getTaskId();
		try {
			dispatcher.
					getImportStart().getMonitor()
					.addOtherListData(CallSingleOperationTask.class.getSimpleName() + "_received",
							tempBilldatas.size());

			// Reuses the dispatcher's cached blank object for formId and builds an empty one only
			// when none is cached; the blank serves as the conversion template and as the source
			// of the property list.
			DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(formId);
			if (blankDynamicObject == null) {
				blankDynamicObject = new HRBaseServiceHelper(formId).generateEmptyDynamicObject();
			}
			DataConvertDynamicObject convert = new DataConvertDynamicObject(importStart, dispatcher);
			log.info("before_convert.toDynamicObject_count=" + tempBilldatas.size());
			DynamicObject[] dynamicObjects = convert.toDynamicObject(tempBilldatas, null, blankDynamicObject);
			log.info("after_convert.toDynamicObject_count=" + dynamicObjects.length);

			// Both maps are built before the empty check and before saving, because
			// getRelateBilldatas depends on idAndbillDataMap.
			idAndbillDataMap = initIdAndbillDataMap(tempBilldatas);
			idMapRowIndex = initIdMapRowIndex(tempBilldatas, blankDynamicObject.getDynamicObjectType().getProperties());

			// If conversion produced no objects, the whole batch counts as finished but not
			// successful; finally still runs and releases the permit.
			if (dynamicObjects.length == 0) {
				log.warn("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
				importContext.addFinishedBillCount(tempBilldatas.size());
				dataCanStopFlag.getAndDecrement();
				return null;
			}
			// The areaMap of this sheet supplies entityName, areaRegId, confid, confEntity and
			// areacustname for the steps below.
			Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
			Map<String, Object> areaMap = areaConfigMap.get(sheetName);
			String entityName = (String) areaMap.get("entityName");
			Long areaRegId = (Long) areaMap.get("areaRegId");
			// Starts from the context's score system; the normal indicator area replaces it with
			// the score system of its own config.
			Long scoreSystemId = importContext.getScoreSystemId();
			if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
				Long confId = (Long) areaMap.get("confid");
				DynamicObject conf = AssessFormDomainService.getInstance().queryNormalConfigByPk(confId);
				boolean isAllowEval = conf.getBoolean("reversepoints");
				scoreSystemId = conf.getLong("scoresystem.id");
				// Only when reverse points are allowed and adjusttype is the NORMAL value are
				// lowerscore and upperscore copied into each object's eval range; for
				// epa_genareaind_assign, realweight also mirrors weight.
				if (isAllowEval && HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
					for (DynamicObject dynamicObject : dynamicObjects) {
						dynamicObject.set("minevalscore", conf.getBigDecimal("lowerscore"));
						dynamicObject.set("maxevalscore", conf.getBigDecimal("upperscore"));
						if (entityName.equals("epa_genareaind_assign")) {
							dynamicObject.set("realweight", dynamicObject.get("weight"));
						}
					}
				}
			}

			// For the add/sub, general and attach areas, at both object level and area level, a
			// null subscoremin or addscoremax becomes zero; values already present are kept.
			if (entityName.equals(IndAreaRegEnum.ADDSUB_AREA_IND.getObjAreaIndEntity()) ||
					entityName.equals(IndAreaRegEnum.ADDSUB_AREA_IND.getAreaIndEntity()) ||
					entityName.equals(IndAreaRegEnum.GEN_AREA_IND.getObjAreaIndEntity()) ||
					entityName.equals(IndAreaRegEnum.GEN_AREA_IND.getAreaIndEntity()) ||
					entityName.equals(IndAreaRegEnum.ATTACH_AREA_IND.getObjAreaIndEntity()) ||
					entityName.equals(IndAreaRegEnum.ATTACH_AREA_IND.getAreaIndEntity())) {
				for (DynamicObject dynamicObject : dynamicObjects) {
					BigDecimal subscoremin = dynamicObject.getBigDecimal("subscoremin");
					if (subscoremin == null) {
						dynamicObject.set("subscoremin", BigDecimal.ZERO);
					}
					BigDecimal addscoremax = dynamicObject.getBigDecimal("addscoremax");
					if (addscoremax == null) {
						dynamicObject.set("addscoremax", BigDecimal.ZERO);
					}
				}
			}

			// Loads the score system chosen above and collects the scoreinterval object of each
			// systeminterval row, so that imported interval names can be resolved.
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_scoresystem");
			DynamicObject scoresystem = serviceHelper.queryOne(scoreSystemId);
			DynamicObjectCollection systemintervalColl = scoresystem.getDynamicObjectCollection("systeminterval");
			List<DynamicObject> systemintervals = systemintervalColl.stream()
					.map(obj -> obj.getDynamicObject("scoreinterval"))
					.collect(Collectors.toList());

			// Each object has its indicator type resolved by number and its interval score
			// resolved by name before it is saved.
			for (DynamicObject dynamicObject : dynamicObjects) {
				convertIndctrType(dynamicObject);
				convertIntervalScore(dynamicObject, systemintervals);
			}
			//按指标组或评估对象保存
			if (importContext.getGroupFlag()) {
				// Group mode saves as-is here; the area fields and entryseq are filled inside
				// saveGroupObj.
				saveGroupObj(dynamicObjects, areaMap);
			} else {
				// Stays 0 when there is no flow task, so addnodeindex is 0 in that case.
				int nodeIndex = 0;
				Date currDate = new Date();
				// A non-null, non-zero task id loads the flow task and stamps the task, its
				// activity and its node index onto every object.
				if (taskId != null && taskId != 0L) {
					HRBaseServiceHelper tasKServiceHelper = new HRBaseServiceHelper("pbs_flowrutask");
					DynamicObject taskObj = tasKServiceHelper.queryOne(taskId);
					nodeIndex = taskObj.getInt("flowrunode.index");
					for (DynamicObject dynamicObject : dynamicObjects) {
						dynamicObject.set("flowrutask", taskId);
						dynamicObject.set("activity", taskObj.getLong("activity"));
						dynamicObject.set("addnodeindex", nodeIndex);
						// iseditable is set to true only for the normal and plus/minus areas;
						// other areas keep their converted value.
						if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
							dynamicObject.set("iseditable", true);
						}
						dynamicObject.set("datacreatetime", currDate);
						dynamicObject.set("areaconfentity", areaMap.get("confEntity"));
						dynamicObject.set("areaconfid", areaMap.get("confid"));
						dynamicObject.set("areaconfcustname", areaMap.get("areacustname"));
						// 评估对象字段赋值
						dynamicObject.set("actevalobj", importContext.getActevalObjid());
						// The evaluation object id is written to both the reference field and its
						// _id column.
						dynamicObject.set("actevalobj_id", importContext.getActevalObjid());
					}
				} else {
					// Without a task, only the node index, the creation time, the area config
					// fields and the evaluation object are stamped.
					for (DynamicObject dynamicObject : dynamicObjects) {
						dynamicObject.set("addnodeindex", nodeIndex);
						dynamicObject.set("datacreatetime", currDate);
						dynamicObject.set("areaconfentity", areaMap.get("confEntity"));
						dynamicObject.set("areaconfid", areaMap.get("confid"));
						dynamicObject.set("areaconfcustname", areaMap.get("areacustname"));
						// 评估对象字段赋值
						dynamicObject.set("actevalobj", importContext.getActevalObjid());
						dynamicObject.set("actevalobj_id", importContext.getActevalObjid());
					}
				}
				saveEvalObj(dynamicObjects);
			}


		} catch (Throwable e) {
			importStart.getImportContext().addFinishedBillCount(tempBilldatas.size());
			log.error(CallSingleOperationTask.class.getSimpleName() + "_exception.", e);
			importStart.writeErrorLog(e);
			ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
			dataCanStopFlag.getAndDecrement();
			return null;
		} finally {
			// Runs on every exit path, including the early returns, so elapsed time is always
			// recorded and a permit is always returned to the dispatcher's semaphore.
			long end = System.currentTimeMillis() - start;
			importStart.getMonitor()
					.addExpenseStatistics(CallSingleOperationTask.class.getSimpleName(), end,
							false);
			childThreadMonitor.getAndDecrement();
			dispatcher.getChildThreadSemaphore().release();
		}
		return null;

	}



	//处理导入区间得分情况
	private void convertIntervalScore(DynamicObject dynamicObject, List<DynamicObject> systemintervals) {
		importStart.getImportContext();
		DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
		// When the entity has both fields and evalmode equals the SYS_INPUT code, the interval
		// score is cleared and no name lookup happens.
		if (properties.containsKey("intervalscore") && properties.containsKey("evalmode")) {
			String evalmode = dynamicObject.getString("evalmode");
			if (EvalModeEnum.SYS_INPUT.getCode().equals(evalmode)) {
				dynamicObject.set("intervalscore", null);
				return;
			}
		}
		// A value that is still a JSONObject holds only a name; the first score-system interval
		// with that name replaces it. For example, {"name":"B"} with intervals A and B becomes
		// interval B, and an unmatched name leaves the JSONObject in place.
		if (dynamicObject.getDynamicObjectType().getProperties().containsKey("intervalscore")) {
			Object intervalscore = dynamicObject.get("intervalscore");
			if (intervalscore instanceof JSONObject) {
				String name = ((JSONObject) dynamicObject.get("intervalscore")).getString("name");
				if (HRStringUtils.isNotEmpty(name) && systemintervals != null && !systemintervals.isEmpty()) {
					DynamicObject intervalScoreObj = systemintervals.stream().filter(obj -> name.equals(obj.getString("name"))).findFirst().orElse(null);
					if(intervalScoreObj != null) {
						dynamicObject.set("intervalscore", intervalScoreObj);
					}
				}
			}
		}
	}

	//处理指标类型
	private void convertIndctrType(DynamicObject dynamicObject) {
		// A JSONObject value carrying a number is replaced by the first indicator type found with
		// that number; a blank number or no match leaves it unchanged. A new service and query are
		// made for each object.
		if (dynamicObject.getDynamicObjectType().getProperties().containsKey("indctrtype")) {
			Object indctrType = dynamicObject.get("indctrtype");
			if (indctrType instanceof JSONObject) {
				String number = ((JSONObject) dynamicObject.get("indctrtype")).getString("number");
				if (HRStringUtils.isNotEmpty(number)) {
					IndicatorTypeDomainService indicatorTypeDomainService = new IndicatorTypeDomainService();
					QFilter numberQFilter = new QFilter("number", "=", number);
					DynamicObject[] typeDynamicObjects = indicatorTypeDomainService.queryOneByFilters("id,number,name", new QFilter[]{numberQFilter});
					if (HRArrayUtils.isNotEmpty(typeDynamicObjects)) {
						DynamicObject typeDynamicObject = typeDynamicObjects[0];
						dynamicObject.set("indctrtype", typeDynamicObject);
					}
				}
			}
		}
	}

	/**
	 * 进行指标组的导入操作
	 */
	private void saveGroupObj(DynamicObject[] dynamicObjects, Map<String, Object> areaInfoMap) {
		ImportContext importContext = importStart.getImportContext();
		List<ImportBillData> relateBilldatas = null;
		try {
			// Resolved before anything else, so that the catch block can log errors against the
			// matching rows.
			relateBilldatas = getRelateBilldatas(dynamicObjects);
			log.info("localInvokeOperation_dynamicObjects.size=" + dynamicObjects.length);

			// When the import has been stopped, the method returns without counting these objects
			// as finished or successful.
			if (importStart.getStoppedFlag()) {
				return;
			}

			HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
			// The instance id is read from the first object only, so the whole batch is treated as
			// belonging to one area instance.
			Long areaId = dynamicObjects[0].getLong("instanceid");
			QFilter qFilter = new QFilter("instanceid", "in", areaId);
			DynamicObject[] indicator = hrBaseServiceHelper.query(new QFilter[]{qFilter});
			List<Long> indicatorIds = Arrays.stream(indicator).map(ind -> ind.getLong("id")).collect(Collectors.toList());
			List<Long> importIndicatorIds = Arrays.stream(dynamicObjects).map(ind -> ind.getLong("id")).collect(Collectors.toList());
			// Existing rows of that instance that are not part of this import; their count becomes
			// the offset for new sequence numbers.
			List<DynamicObject> inds = Arrays.stream(indicator).filter(ind -> !importIndicatorIds.contains(ind.getLong("id"))).collect(Collectors.toList());

			// 进行指标添加操作
			addIndicator(dynamicObjects, areaId);
			Date currDate = new Date();
			// Objects with entryseq 0 are appended after the existing rows: with 4 existing rows,
			// index 0 gets 5 and index 2 gets 7. Only these objects also receive the creation time
			// and the area config fields.
			for (int index = 0; index < dynamicObjects.length; index++) {
				if (dynamicObjects[index].getInt("entryseq") == 0) {
					dynamicObjects[index].set("entryseq", inds.size() + index + 1);
					dynamicObjects[index].set("datacreatetime", currDate);
					dynamicObjects[index].set("areaconfentity", areaInfoMap.get("confEntity"));
					dynamicObjects[index].set("areaconfid", areaInfoMap.get("confid"));
					dynamicObjects[index].set("areaconfcustname", areaInfoMap.get("areacustname"));
				}
			}
			// addIndicator has already run for every object by this point, before the objects
			// themselves are saved.
			hrBaseServiceHelper.save(dynamicObjects);

			Long indicGroupId = importStart.getImportContext().getIndicatorgroupid();
			log.info("**********************indicGroupId={}***************", indicGroupId);
			// 保存成功后才进行指标类评估对象类权重与总分值的处理
			if (indicGroupId != null && indicGroupId != 0L) {
				// Refreshes the evaluation objects of the group first; the average-weight updates
				// below run only after that refresh.
				indicatorService.updateEvalObjByIndicGroupId(indicGroupId);
				// 获取指标分值计算方式
				String scoreCalcway = importContext.getScoreCalcWay();
				// 获取区域配置，平均权重方式且为规范指标区时进行平均权重计算
				Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
				Map<String, Object> areaMap = areaConfigMap.get(sheetName);
				Long areaRegId = (Long) areaMap.get("areaRegId");
				// Under the average-weight calculation in the normal indicator area, the group's
				// average weight is updated before the object weights derived from that group.
				if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcway) && AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
					// 更新单据上的指标平均权重值，评估对象指标的平均权重
					// 调用指标组中的平均权重计算接口：
					IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
					indicatorService.updateIndicatorGroupAvgWeight(indicGroupId);
					indicatorService.updateObjAvgWeightByGroup(indicGroupId);
				}
			}

			// Success and finished counts use the number of converted objects, not the number of
			// import rows in the batch.
			importContext.addSuccessedBillCount(dynamicObjects.length);

			importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
		} catch (Throwable e) {
			// The error is handled here and not rethrown, so call() treats the batch as done and
			// does not count it a second time.
			importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
			log.error(CallSingleOperationTask.class.getSimpleName() + "_exception.", e);
			importStart.writeErrorLog(e);
			ImportUtil.writeExceptionRowLog(relateBilldatas, importStart, e);
		}
	}

	/**
	 * Follows the same flow as saveGroupObj without addIndicator; the area fields have already
	 * been stamped in call(), so only entryseq is filled here.
	 */
	private void saveEvalObj(DynamicObject[] dynamicObjects) {
		ImportContext importContext = importStart.getImportContext();
		List<ImportBillData> relateBilldatas = null;
		try {
			relateBilldatas = getRelateBilldatas(dynamicObjects);
			log.info("localInvokeOperation_dynamicObjects.size=" + dynamicObjects.length);

			if (importStart.getStoppedFlag()) {
				return;
			}

			HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
			Long areaId = dynamicObjects[0].getLong("instanceid");
			QFilter qFilter = new QFilter("instanceid", "in", areaId);
			DynamicObject[] indicator = hrBaseServiceHelper.query(new QFilter[]{qFilter});
			List<Long> importIndicatorIds = Arrays.stream(dynamicObjects).map(ind -> ind.getLong("id")).collect(Collectors.toList());
			List<DynamicObject> inds = Arrays.stream(indicator).filter(ind -> !importIndicatorIds.contains(ind.getLong("id"))).collect(Collectors.toList());

			for (int index = 0; index < dynamicObjects.length; index++) {
				// Uses the same offset rule: rows already in the instance and not imported, plus
				// the index, plus one.
				if (dynamicObjects[index].getInt("entryseq") == 0) {
					dynamicObjects[index].set("entryseq", inds.size() + index + 1);
				}
			}
			hrBaseServiceHelper.save(dynamicObjects);

			// Post-save weight work runs only for a non-null, non-zero evaluation object id.
			Long actevalObjid = importStart.getImportContext().getActevalObjid();
			log.info("**********************actevalObjid={}***************", actevalObjid);
			// 保存成功后才进行指标类评估对象类权重与总分值的处理
			if (actevalObjid != null && actevalObjid != 0L) {
				// 更新单据上的权重与各个指标得分的总值
				indicatorService.updateWeightAndIndctrScore(actevalObjid);
				// 获取指标分值计算方式
				String scoreCalcway = importContext.getScoreCalcWay();
				// 获取区域配置，平均权重方式且为规范指标区时进行平均权重计算
				Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
				Map<String, Object> areaMap = areaConfigMap.get(sheetName);
				Long areaRegId = (Long) areaMap.get("areaRegId");
				if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcway) && AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
					// 更新评估对象指标的平均权重
					ActivityEvaluationObjectApplicationService APP_SERVICE  = new ActivityEvaluationObjectApplicationService();
					// Averaging runs only under the average-weight calculation and only for the
					// normal indicator area.
					APP_SERVICE.averageIndicatorWeight(actevalObjid);
				}
			}

			// Counted only after the save and the weight updates have finished without an
			// exception.
			importContext.addSuccessedBillCount(dynamicObjects.length);

			importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
		} catch (Throwable e) {
			// A failure here counts the objects as finished, writes the error log and marks their
			// rows, then returns normally to call().
			importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
			log.error(CallSingleOperationTask.class.getSimpleName() + "_exception.", e);
			importStart.writeErrorLog(e);
			ImportUtil.writeExceptionRowLog(relateBilldatas, importStart, e);
		}
	}

	/**
	 * Maps formId to its area constant and adds one area entry per object under areaId; any other
	 * formId adds nothing.
	 */
	private void addIndicator(DynamicObject[] dynamicObjects, Long areaId) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			switch (formId) {
				case "epa_genareaindicator":
					indicatorGroupDomainService.addObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK, areaId, dynamicObject);
					break;
				case "epa_addsubareaind":
					indicatorGroupDomainService.addObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, areaId, dynamicObject);
					break;
				case "epa_attachareaind":
					indicatorGroupDomainService.addObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, areaId, dynamicObject);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Mirrors addIndicator, removing the area entry of each id under the area constant that formId
	 * selects.
	 */
	private void deleteIndicator(List<Long> indicatorIds) {
		for (Long indicatorId : indicatorIds) {
			switch (formId) {
				case "epa_genareaindicator":
					indicatorGroupDomainService.deleteObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK, indicatorId);
					break;
				case "epa_addsubareaind":
					indicatorGroupDomainService.deleteObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, indicatorId);
					break;
				case "epa_attachareaind":
					indicatorGroupDomainService.deleteObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, indicatorId);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Keeps the order of the objects; an object whose pk value is not in idAndbillDataMap yields a
	 * null element.
	 */
	private List<ImportBillData> getRelateBilldatas(DynamicObject[] dynamicObjects) {
		List<ImportBillData> subBilldatas = new ArrayList<>(dynamicObjects.length);
		for (DynamicObject dy : dynamicObjects) {
			ImportBillData billData = idAndbillDataMap.get(dy.getPkValue());
			subBilldatas.add(billData);
		}
		return subBilldatas;
	}

	/**
	 * For each row, the main-entity JSON and the row's start and end indexes are checked against
	 * the blank object's properties; the result is keyed by pk id.
	 */
	private Map<Object, Map<String, Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas, DataEntityPropertyCollection properties) {
		Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
		for (ImportBillData data : tempBilldatas) {
			JSONObject obj = (JSONObject) data.getData().get(data.getMainEntityId());
			Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj,
					properties);
			map.put(data.getPkId(), childMap);
		}
		return map;
	}

	/**
	 * Rows with a duplicate pk id overwrite the earlier entry, so only the last such row is kept.
	 */
	private Map<Object, ImportBillData> initIdAndbillDataMap(List<ImportBillData> tempBilldatas) {
		Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
		tempBilldatas.forEach(item -> {
			ImportBillData data = idAndbillDataMap.put(item.getPkId(), item);
		});
		return idAndbillDataMap;
	}
}
