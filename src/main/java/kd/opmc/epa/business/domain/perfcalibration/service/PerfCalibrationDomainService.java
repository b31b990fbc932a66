/*
 * Manages the calibration stage of activity evaluation objects. It reads which calibration groups
 * and calibration-activity objects each evaluation object belongs to, and groups those rows by
 * evaluation object id. The confirm step turns calibration results into final scores and moves the
 * node progress forward; the reset steps restore the original scores and move the objects back. It
 * also adds performance files to an activity as new evaluation objects, either as supplemented
 * calibration objects or on the performance-summary path, and it builds list parameters for
 * calibration records and performance-file lookup. Each write runs inside one required
 * transaction, so evaluation-object saves and activity-record changes commit or roll back
 * together.
 */
package kd.opmc.epa.business.domain.perfcalibration.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessTaskEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

import org.apache.commons.collections.MapUtils;

public class PerfCalibrationDomainService {

	private static final Log log = LogFactory.getLog(PerfCalibrationDomainService.class);

	/**
	 * Hands back the instance held by ServiceFactory rather than creating a new one; the service
	 * keeps no state apart from the static logger.
	 */
	public static PerfCalibrationDomainService getInstance() {
		return ServiceFactory.getService(PerfCalibrationDomainService.class);
	}

	/**
	 * 查询参与的校准组信息列表
	 * 
	 * @param evalIdList 评估对象id列表
	 * @return Map<Long, List<DynamicObject>> K-评估对象ID、V-该评估对象参与的校准组列表信息
	 */
	public Map<Long, List<DynamicObject>> queryTakePartInPerfCaliData(List<Long> evalIdList) {
		// The result is an empty map, never null, both when the input is empty and when no row
		// matches, so callers can test it with MapUtils.isEmpty alone.
		Map<Long, List<DynamicObject>> perfCaliDataMap = Maps.newHashMapWithExpectedSize(16);
		if (CollectionUtils.isEmpty(evalIdList)) {
			return perfCaliDataMap;
		}
		// Rows whose calibration-activity object has status RETURNED are left out, so an object
		// that was returned does not count as taking part in that group.
		QFilter filter = new QFilter("actevalobj", QCP.in, evalIdList);
		// 过滤已退回
		filter.and("calibactobj.status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue());
		// Only these properties are loaded; callers read id and calibgroup.datastatus, so any new
		// property read from the rows must be added to this list first.
		String selFields = "id , actevalobj.id , calibgroup.id ,calibgroup.name ,calibgroup.datastatus,calibactivity.id ,calibactivity.name  ";
		DynamicObject[] perfCaliDataArr = new CalibGroupObjEntityService().query(selFields, new QFilter[] { filter });
		if (null != perfCaliDataArr && perfCaliDataArr.length > 0) {
			// groupingBy keys each row by actevalobj.id. Rows (g1,e5), (g2,e5) and (g1,e7) give
			// {5:[g1,g2], 7:[g1]}. Objects with no row are absent from the map rather than mapped
			// to an empty list.
			perfCaliDataMap = Arrays.stream(perfCaliDataArr)
					.collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.id")));
			return perfCaliDataMap;
		}
		return perfCaliDataMap;
	}

	/**
	 * 判断评估对象能否录入校准结果（参与的校准组状态为20或30时不可录入）
	 * 
	 * @param evalIdList 评估对象id列表
	 * @return boolean true 可以录入 false 不可以录入
	 */
	public boolean isCanInputCalibcationResult(List<Long> evalIdList) {
		// The whole list is judged as one unit: the result is false as soon as any group of any
		// object has datastatus "20" or "30". For ids [5,7], where only 7 sits in a group with
		// "30", the result is false.
		Map<Long, List<DynamicObject>> perfCaliDataMap = queryTakePartInPerfCaliData(evalIdList);
		if (MapUtils.isEmpty(perfCaliDataMap)) {
			// 完全没有参与校准活动，可以录入校准结果
			return Boolean.TRUE;
		}
		for (Entry<Long, List<DynamicObject>> entry : perfCaliDataMap.entrySet()) {
			List<DynamicObject> perfCaliDataList = entry.getValue();
			// 该评估对象还没有加入有效的校准组中
			if (CollectionUtils.isEmpty(perfCaliDataList)) {
				// groupingBy never produces an empty list, so this skip is only a guard for maps
				// built some other way.
				continue;
			}
			for (DynamicObject perfCaliData : perfCaliDataList) {
				String dataStatus = perfCaliData.getString("calibgroup.datastatus");
				// 校准组状态为20或30时需要拦截
				if (HRStringUtils.equals(dataStatus, "20") || HRStringUtils.equals(dataStatus, "30")) {
					return Boolean.FALSE; // 不可以录入 退出循环
				}
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * 查询是否没有加入校准组 K:评估对象ID V:是否未加入
	 * 
	 * @param evalIdList 评估对象id列表
	 */
	public Map<Long, Boolean> queryisNotJoinCaliGroup(List<Long> evalIdList) {

		// The map holds only ids that have at least one calibration-activity object with
		// incalibgroup false, always with the value true. An absent key means every row was in a
		// group or no row exists, and callers must read a missing key as false.
		Map<Long, Boolean> noJoinCaliGroupDataMap = Maps.newHashMapWithExpectedSize(16);
		if (CollectionUtils.isEmpty(evalIdList)) {
			return noJoinCaliGroupDataMap;
		}
		Map<Long, List<DynamicObject>> calibActivityObjMap = queryCalibActivityObj(evalIdList);
		if (MapUtils.isEmpty(calibActivityObjMap)) {
			return noJoinCaliGroupDataMap;
		}
		for (Entry<Long, List<DynamicObject>> entry : calibActivityObjMap.entrySet()) {
			List<DynamicObject> calibActivityObjList = entry.getValue();
			// 该评估对象还没有加入有效的校准组中
			if (CollectionUtils.isEmpty(calibActivityObjList)) {
				continue;
			}
			boolean isNotJoinGroup = Boolean.FALSE;
			for (DynamicObject calibActivityObj : calibActivityObjList) {
				Boolean incalibgroup = calibActivityObj.getBoolean("incalibgroup");
				// 未被加入到校准组
				if (!incalibgroup) {
					// One row outside a group is enough to mark the object, so the scan stops at
					// the first one.
					isNotJoinGroup = Boolean.TRUE;
					break;
				}
			}
			if (isNotJoinGroup) {
				noJoinCaliGroupDataMap.put(entry.getKey(), isNotJoinGroup);
			}
		}
		return noJoinCaliGroupDataMap;
	}

	/**
	 * 根据活动ID查询所有校准活动-评估对象列表
	 * 
	 * @param activityId 评估活动id
	 * @return 校准活动对象数组，活动下无评估对象时返回null
	 */
	public DynamicObject[] queryCalibActivityObjByActId(Long activityId) {
		// 查询评估对象
		DynamicObject[] evalObjArr = new ActivityEvaluationObjectApplicationService()
				.queryActivityEvaluationObjectActivityId("id", activityId);
		// When the activity has no evaluation objects the method returns null rather than an empty
		// array, so callers must null-check before iterating.
		if (null != evalObjArr && evalObjArr.length > 0) {
			List<Long> evalObjIdList = Arrays.stream(evalObjArr).map(evalObj -> evalObj.getLong("id"))
					.collect(Collectors.toList());
			// All evaluation-object ids go to one batched query instead of one query per object.
			DynamicObject[] calibActivityObjArr = new CalibActObjEntityService()
					.queryCalibActivityObj(evalObjIdList);
			return calibActivityObjArr;
		}
		return null;
	}

	/**
	 * 根据评估对象查询校准对象列表
	 * 
	 * @param evalIdList 评估对象id列表
	 * @return Map<Long, List<DynamicObject>> K-评估对象ID、V-该评估对象的校准活动对象列表
	 */
	public Map<Long, List<DynamicObject>> queryCalibActivityObj(List<Long> evalIdList) {
		Map<Long, List<DynamicObject>> calibActivityObjMap = Maps.newHashMapWithExpectedSize(16);
		if (CollectionUtils.isEmpty(evalIdList)) {
			return calibActivityObjMap;
		}
		// Unlike queryTakePartInPerfCaliData, no status filter applies here, so returned
		// calibration-activity objects are included.
		DynamicObject[] calibActivityObjArr = new CalibActObjEntityService().queryCalibActivityObj(evalIdList);
		if (null != calibActivityObjArr && calibActivityObjArr.length > 0) {
			// The rows are grouped by actevalobj.id in the same way as the group query; an id with
			// no rows has no key.
			calibActivityObjMap = Arrays.stream(calibActivityObjArr)
					.collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.id")));
			return calibActivityObjMap;
		}
		return calibActivityObjMap;
	}

	/**
	 * 查询评估对象是否正在校准中
	 * 
	 * @param evalIdList 评估对象id列表
	 * @return Map<Long, Boolean> K-评估对象ID、V-是否正在校准中(true 校准中 false 非校准中或者被校准完成)
	 */
	public Map<Long, Boolean> queryCalibratingData(List<Long> evalIdList) {
		// Only objects whose groups are in calibration get a key, with the value true. Datastatus
		// "10" or "20" counts as calibrating. A group at "30" therefore blocks result input in
		// isCanInputCalibcationResult but does not count as calibrating here.
		Map<Long, Boolean> calibratingDataMap = Maps.newHashMapWithExpectedSize(16);
		if (CollectionUtils.isEmpty(evalIdList)) {
			return calibratingDataMap;
		}
		Map<Long, List<DynamicObject>> perfCaliDataMap = queryTakePartInPerfCaliData(evalIdList);
		if (MapUtils.isEmpty(perfCaliDataMap)) {
			return calibratingDataMap;
		}
		for (Entry<Long, List<DynamicObject>> entry : perfCaliDataMap.entrySet()) {
			List<DynamicObject> perfCaliDataList = entry.getValue();
			// 该评估对象还没有加入有效的校准组中
			if (CollectionUtils.isEmpty(perfCaliDataList)) {
				continue;
			}
			boolean calibrating = Boolean.FALSE;
			for (DynamicObject perfCaliData : perfCaliDataList) {
				String dataStatus = perfCaliData.getString("calibgroup.datastatus");
				// 校准组状态为20或10时视为校准中
				if (HRStringUtils.equals(dataStatus, "20") || HRStringUtils.equals(dataStatus, "10")) {
					calibrating = Boolean.TRUE;
					break;
				}
			}
			if (calibrating) {
				calibratingDataMap.put(entry.getKey(), calibrating);
			}
		}
		return calibratingDataMap;
	}

	/**
	 * Confirms calibration for each evaluation object in evalDyArr and returns the number that
	 * failed. A message line is appended for every failure. Objects that pass get their current
	 * final scores copied into the oc* fields, take their calibration result if one exists, and
	 * move past the calibration node at nodeIndex. All passing objects and their new activity
	 * records are saved in one transaction. The method returns 0 at once when
	 * HRObjectUtils.isEmpty judges message or evalDyArr empty.
	 */
	public int calibrationConfirmed(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
		if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
			return 0;
		}
		int failureCount = 0;
		// Computed once for the whole batch; it decides below whether each passing object
		// completes or stays in progress on the calibrated node.
		boolean isLastNode = new AssessActivityEntityService().isLastNode(activityId, nodeIndex);
		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
		DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();
		// The ids are collected once so that calibrating status, group membership and calibration
		// records are each read in a single batch query.
		List<Long> evalObjIdList = Arrays.stream(evalDyArr).map(evalDy1 -> evalDy1.getLong("id"))
				.collect(Collectors.toList());
		Map<Long, Boolean> calibratingDataMap = this.queryCalibratingData(evalObjIdList);
		// 未加入到校准组中
		Map<Long, Boolean> noJoinCaliGroupDataMap = this.queryisNotJoinCaliGroup(evalObjIdList);
		// 查询校准结果
		Map<Long, EvalObjCalibrateDataBO> recordMap = new CalibGroupObjApplicationService()
				.getEvalObjCalibRecordData(evalObjIdList);
		// 查询是否存在综合绩效结果汇总节点
		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		// When the activity has no summary-performance node, this flag makes every object pass the
		// entry check below, whatever node it is on.
		boolean isExistSummaryPerformance = assessActivityEntityService.judgeIsExistSpecifiedActivity(activityId,
				PassNodeConstants.SUMMARY_PERFORMANCE);
		for (DynamicObject evalDy : evalDyArr) {
			Boolean iscalibadd = evalDy.getBoolean("iscalibadd");
			Long evalObjId = evalDy.getLong("id");
			int evalNodeIndex = evalDy.getInt("nodeindex");

			// Because && binds tighter than ||, an object passes in three cases: it sits on the
			// PERF_CALIBRATION node with CALIBRATING status; its nodeindex is exactly one below
			// nodeIndex and its nodestatus is "30"; or the activity has no summary-performance
			// node. For nodeIndex 4, an object at nodeindex 3 with status "30" passes by the
			// second case. Any other object fails with the not-found message.
			if (NodeTabMapEnum.PERF_CALIBRATION.getNodeId().equals(evalDy.getLong("assessnode.id"))
					&& AssessNodeStatusEnum.CALIBRATING.getStatus().equals(evalDy.getString("nodestatus"))
					|| (evalNodeIndex + 1 == nodeIndex && "30".equals(evalDy.getString("nodestatus")))
					|| !isExistSummaryPerformance) {
				EvalObjCalibrateDataBO evalObjCalibrateDataBO = recordMap.get(evalObjId);
				// Only supplemented objects (iscalibadd) must have a calibration record. Other
				// objects without one still pass and are confirmed as NOT_CALIBRATION further
				// down.
				if (iscalibadd && HRObjectUtils.isEmpty(evalObjCalibrateDataBO)) {
					// 补充的评估对象，校准结果为空时，不允许进行确认
					// {0}（{1}）：无考核/校准结果，请先完成校准。
					message.append(ResManager.loadKDString("{0}（{1}）：无考核/校准结果，请先完成校准。",
							"PerfCalibrationDomainService_9", "opmc-epa-business",
							new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }))
							.append("\r\n");
					failureCount += 1;
					continue;
				}
				// A missing key in the not-joined map is read as false, which matches how
				// queryisNotJoinCaliGroup fills the map.
				Boolean isNotJoinGroup = null == noJoinCaliGroupDataMap.get(evalObjId) ? Boolean.FALSE
						: noJoinCaliGroupDataMap.get(evalObjId);
				if (isNotJoinGroup) {
					// {0}（{1}）：正在参与校准，可先在校准活动删除此校准对象，再执行此操作。
					message.append(ResManager.loadKDString("{0}（{1}）：正在参与校准，可先在校准活动删除此校准对象，再执行此操作。",
							"PerfCalibrationDomainService_11", "opmc-epa-business",
							new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }))
							.append("\r\n");
					failureCount += 1;
					continue;
				}
				// The calibrating flag only blocks an object that is also on the calibrating node.
				// Objects let in by the other two entry cases are not stopped by their group
				// status.
				boolean calibrating = null == calibratingDataMap.get(evalObjId) ? Boolean.FALSE
						: calibratingDataMap.get(evalObjId);
				if (NodeTabMapEnum.PERF_CALIBRATION.getNodeId().equals(evalDy.getLong("assessnode.id"))
						&& AssessNodeStatusEnum.CALIBRATING.getStatus().equals(evalDy.getString("nodestatus"))
						&& calibrating) {
					// {0}（{1}）：在校准中，请等待其校准完成后，再执行此操作。
					message.append(ResManager.loadKDString("{0}（{1}）：在校准中，请等待其校准完成后，再执行此操作。",
							"PerfCalibrationDomainService_2", "opmc-epa-business",
							new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }))
							.append("\r\n");
					failureCount += 1;
					continue;
				}
				// Records are only collected here; they are saved together with the evaluation
				// objects in the transaction below, using the nodeIndex passed in rather than the
				// object's own index.
				activityRecordDyColl.add(this.addActivityRecord(nodeIndex, evalDy, date, userId));
				evalDy.set("modifier", userId);
				evalDy.set("modifytime", date);
				evalDy.set("perffilev", evalDy.get("perffilev"));
				// The current final values are copied into the oc* fields before the calibration
				// result may overwrite them. The reset methods later copy these oc* fields back
				// into the final fields, so this copy has to come first.
				evalDy.set("ocsop", evalDy.get("fsop"));
				evalDy.set("oclop", evalDy.get("flop"));
				evalDy.set("ocsopsource", evalDy.get("fsopsource"));
				evalDy.set("ocsopscoresystem", evalDy.get("fsopscoresystem.id"));
				evalDy.set("ocsoplevel", evalDy.get("floplevel.id"));
				// Every object that reaches this point is marked calibrated, including objects
				// without a calibration result, which get calibtype NOT_CALIBRATION.
				evalDy.set("calibstatus", CalibStatusEnum.ALIBRATED.getCode());

				if (HRObjectUtils.isEmpty(evalObjCalibrateDataBO)) {
					// 无校准结果，将校准类型设置为未校准
					evalDy.set("calibtype", CalibTypeEnum.NOT_CALIBRATION.getCode());
				} else {
					evalDy.set("csop", evalObjCalibrateDataBO.getCsop());
					evalDy.set("clop", evalObjCalibrateDataBO.getClop());
					evalDy.set("csopscoresystem", evalObjCalibrateDataBO.getCsopScoreSystemId());
					evalDy.set("csoplevel", evalObjCalibrateDataBO.getCsopLevel());
					// 只要存在校准结果，最后的分数取校准后的
					evalDy.set("fsop", evalObjCalibrateDataBO.getCsop());
					evalDy.set("flop", evalObjCalibrateDataBO.getClop());
					// 最终分数来源为校准分数
					evalDy.set("fsopsource", "csop");
					evalDy.set("fsopscoresystem", evalObjCalibrateDataBO.getCsopScoreSystemId());
					evalDy.set("floplevel", evalObjCalibrateDataBO.getCsopLevel());
					evalDy.set("calibtype", CalibTypeEnum.CALIBRATION.getCode());
					evalDy.set("calibactivity", evalObjCalibrateDataBO.getCalibactivityDy());
					evalDy.set("calibgroup", evalObjCalibrateDataBO.getCalibGroupDy());
				}
				// On the last node the object is completed and its assessnode, nodeindex and
				// nodestatus are cleared. Otherwise it stays in progress on the CALIBRATED node at
				// nodeIndex.
				if (isLastNode) {
					evalDy.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
					// 最后节点：当前节点id、节点索引及nodeStatus 置空，代表已经流转完毕
					evalDy.set("assessnode", null);
					evalDy.set("nodeindex", null);
					evalDy.set("nodestatus", null);
					evalDy.set("completetime", date);
				} else {
					evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
					evalDy.set("nodeindex", nodeIndex);
					evalDy.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
					evalDy.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
				}
				evalDyColl.add(evalDy);
			} else {
				// {0}（{1}）：“绩效校准>校准中”列表找不到该数据，请检查后再执行。
				message.append(ResManager.loadKDString("{0}（{1}）：“绩效校准>校准中”列表找不到该数据，请检查后再执行。",
						"PerfCalibrationDomainService_1", "opmc-epa-business",
						new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }))
						.append("\r\n");
				failureCount += 1;
			}
		}
		// When every object failed, the collection is empty and no transaction is opened.
		if (evalDyColl.size() > 0) {
			// TX.required joins the current transaction or starts one. On any error it is marked
			// for rollback and the error is rethrown as KDException, so neither save survives, and
			// close runs in every case.
			TXHandle txhandle = TX.required();
			try {
				new ActivityEvaluationObjectEntityService().save(evalDyColl);
				new ActivityObjRecordEntityService().save(activityRecordDyColl);
			} catch (Exception exc) {
				log.error("calibrationConfirmed -- e ", exc);
				txhandle.markRollback();
				throw new KDException(exc, new ErrorCode(this.getClass().getName(), exc.getMessage()), new Object[0]);
			} finally {
				txhandle.close();
			}
		}
		// The caller can compare this count with evalDyArr.length to tell full, partial and no
		// success apart.
		return failureCount;

	}

	/**
	 * “录入校准”，重置评估对象的校准结果
	 * 
	 * @param evalObjList 评估对象列表
	 * @param activityId  评估活动
	 */
	public boolean calibrationResetByInter(List<Long> evalObjList, Long activityId) {
		// Returns false without touching data when the list is empty.
		if (CollectionUtils.isEmpty(evalObjList)) {
			return Boolean.FALSE;
		}
		// Unlike calibrationReset, this path checks nothing per object: every object loaded here
		// is reset.
		DynamicObject[] evalDyArr = new ActivityEvaluationObjectDomainService()
				.queryEvalObjWithCalibratById(evalObjList);
		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
		// Both positions are looked up relative to the CALIBRATING node of the activity. The node
		// index is where supplemented objects return, and the previous node id is where all other
		// objects return.
		int nodeIndex = new AssessActivityEntityService().queryNodeIndexByActivityIdNodeId(activityId,
				AssessNodeStatusEnum.CALIBRATING.getNodeId());// 校准中节点的索引
		Long assessNode = new AssessActivityEntityService().queryPreNodeIdByActivityIdNodeId(activityId,
				AssessNodeStatusEnum.CALIBRATING.getNodeId());// 上一节点iD
		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);
		for (DynamicObject evalDy : evalDyArr) {
			Boolean iscalibadd = evalDy.getBoolean("iscalibadd");
			// The final fields are restored from the oc* snapshot taken at confirmation, and then
			// the snapshot is cleared. The values saved by calibrationConfirmed are therefore the
			// only source this restore uses.
			evalDy.set("fsop", evalDy.get("ocsop"));
			evalDy.set("flop", evalDy.get("oclop"));
			evalDy.set("fsopsource", evalDy.get("ocsopsource"));
			evalDy.set("fsopscoresystem", evalDy.get("ocsopscoresystem"));
			evalDy.set("floplevel", evalDy.get("ocsoplevel"));
			evalDy.set("csop", null);
			evalDy.set("clop", null);
			evalDy.set("csopsource", null);
			evalDy.set("ocsop", null);
			evalDy.set("oclop", null);
			evalDy.set("ocsopsource", null);
			evalDy.set("ocsopscoresystem", null);
			evalDy.set("ocsoplevel", null);
			evalDy.set("incalib", Boolean.FALSE);
			evalDy.set("calibtype", null); // 将校准类型置为空
			evalDy.set("modifier", userId);
			evalDy.set("modifytime", date);
			evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
			// A supplemented object goes back to calibrating at the calibrating node index. Every
			// other object goes to the previous node at index minus one with status "30" and
			// TOBE_CALIBRAT. For a calibrating index of 3, a non-supplemented object ends at
			// nodeindex 2.
			if (iscalibadd) {
				evalDy.set("assessnode", AssessNodeStatusEnum.CALIBRATING.getNodeId());
				evalDy.set("nodeindex", nodeIndex);
				evalDy.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());
				evalDy.set("calibstatus", CalibStatusEnum.ALIBRATING.getCode());
			} else {
				evalDy.set("assessnode", assessNode);
				evalDy.set("nodeindex", nodeIndex - 1);
				evalDy.set("nodestatus", "30");
				evalDy.set("calibstatus", CalibStatusEnum.TOBE_CALIBRAT.getCode());
			}
			evalIdList.add(evalDy.getLong("id"));
			evalDyColl.add(evalDy);
		}
		if (evalIdList.size() > 0) {
			TXHandle txhandle = TX.required();
			try {
				new ActivityEvaluationObjectEntityService().save(evalDyColl);

				// Removes the activity records for these objects in this activity on the
				// CALIBRATED node, which are the records addActivityRecord created during
				// confirmation.
				QFilter recordFilter = new QFilter("actevalobj", QCP.in, evalIdList);
				recordFilter.and("activity", QCP.equals, activityId);
				recordFilter.and("assessnode", QCP.equals, AssessNodeStatusEnum.CALIBRATED.getNodeId());

				new ActivityObjRecordEntityService().deleteByFilter(new QFilter[] { recordFilter });

			} catch (Exception exc) {
				// On failure this method rolls back, logs and returns false instead of throwing,
				// unlike the other write methods here.
				txhandle.markRollback();
				log.error("calibrationReset -- e ", exc);
				return Boolean.FALSE;
			} finally {
				txhandle.close();
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Resets confirmed calibration results for the given objects and returns the number rejected,
	 * appending a message for each one. On the last node, objects whose results are archived are
	 * rejected. On other nodes, objects no longer on the calibrated node with calibrated status
	 * are rejected. Accepted objects get the original scores restored and move back as in
	 * calibrationResetByInter, and their calibrated activity records are deleted in the same
	 * transaction.
	 */
	public int calibrationReset(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
		if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
			return 0;
		}
		int failureCount = 0;
		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
		new AssessActivityEntityService().queryActivityPAssessNode(activityId);

		// 1.根据评估活动id、当前节点索引，判断当前节点是否是最后一个节点
		boolean isLastNode = new AssessActivityEntityService().isLastNode(activityId, nodeIndex);// 当前活动的当前进度是否是最后一个节点
		// The previous node is looked up relative to the PERF_CALIBRATION node id, not the
		// CALIBRATING node used by calibrationResetByInter.
		Long assessNode = new AssessActivityEntityService().queryPreNodeIdByActivityIdNodeId(activityId,
				NodeTabMapEnum.PERF_CALIBRATION.getNodeId());// 上一节点iD
		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();

		List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);
		for (DynamicObject evalDy : evalDyArr) {
			Boolean iscalibadd = evalDy.getBoolean("iscalibadd");
			// 2.1. 若当前节点是最后一个节点，检查评估对象的“绩效结果同步状态”是否已归档，已归档，提示并阻断操作
			if (isLastNode && StringUtils.equals(evalDy.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
				// A line break goes in before each new message whenever message already has text,
				// so messages from earlier callers stay separated and no trailing break is left.
				if (StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				// {0}（{1}）：绩效结果已归档，不支持重置。
				message.append(ResManager.loadKDString("{0}（{1}）：绩效结果已归档，不支持重置。",
						"PerfCalibrationDomainService_3", "opmc-epa-business",
						new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }));

				failureCount += 1;
			} else if (!isLastNode && (!AssessNodeStatusEnum.CALIBRATED.getNodeId().equals(evalDy.get("assessnode.id"))
					|| !AssessNodeStatusEnum.CALIBRATED.getStatus().equals(evalDy.get("nodestatus")))) {
			// 2.2. 若当前节点不是最后一个节点，检查评估对象的流程阶段是否正处于绩效校准-已完成，不是，提示并阻断操作
				if (StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				// {0}（{1}）：绩效流程进度已不在“绩效校准-已完成”，不支持重置。
				message.append(ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“绩效校准-已完成”，不支持重置。",
						"PerfCalibrationDomainService_4", "opmc-epa-business",
						new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }));
				failureCount += 1;
			} else {
				// 3. 原始分数、来源、评分体系、等级复制回最终分数
				evalDy.set("fsop", evalDy.get("ocsop"));
				evalDy.set("flop", evalDy.get("oclop"));
				evalDy.set("fsopsource", evalDy.get("ocsopsource"));
				evalDy.set("fsopscoresystem", evalDy.get("ocsopscoresystem"));
				evalDy.set("floplevel", evalDy.get("ocsoplevel"));
				// 4. 校准分数、校准绩效等级、校准分数来源及原始分数字段置空
				evalDy.set("csop", null);
				evalDy.set("clop", null);
				evalDy.set("csopsource", null);
				evalDy.set("ocsop", null);
				evalDy.set("oclop", null);
				evalDy.set("ocsopsource", null);
				evalDy.set("ocsopscoresystem", null);
				evalDy.set("ocsoplevel", null);

				evalDy.set("incalib", Boolean.FALSE);
				evalDy.set("calibtype", null); // 将校准类型置为空
				// 5.“绩效考核与校准对象”的“考核结果状态”字段置为“处理中”；
				evalDy.set("modifier", userId);
				evalDy.set("modifytime", date);
				evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
				// 6. 补充的评估对象：回到“绩效校准-校准中”，流程节点索引不变
				if (iscalibadd) {
					evalDy.set("assessnode", AssessNodeStatusEnum.CALIBRATING.getNodeId());
					evalDy.set("nodeindex", nodeIndex);
					evalDy.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());
					evalDy.set("calibstatus", CalibStatusEnum.ALIBRATING.getCode());
				} else {
					// 其余评估对象：回到上一节点，流程节点索引减一，校准状态为待校准
					evalDy.set("assessnode", assessNode);
					// For a current nodeIndex of 5, a non-supplemented object moves to nodeindex 4
					// on the node found before PERF_CALIBRATION.
					evalDy.set("nodeindex", nodeIndex - 1);
					evalDy.set("nodestatus", "30");
					evalDy.set("calibstatus", CalibStatusEnum.TOBE_CALIBRAT.getCode());
				}
				evalIdList.add(evalDy.getLong("id"));
				evalDyColl.add(evalDy);
			}
		}
		// The transaction opens only when at least one object passed the checks.
		if (evalIdList.size() > 0) {
			TXHandle txhandle = TX.required();
			try {
				new ActivityEvaluationObjectEntityService().save(evalDyColl);
				// 7. 删除绩效活动记录中流程节点为“绩效校准-已校准”的数据
				QFilter recordFilter = new QFilter("actevalobj", QCP.in, evalIdList);
				recordFilter.and("activity", QCP.equals, activityId);
				recordFilter.and("assessnode", QCP.equals, AssessNodeStatusEnum.CALIBRATED.getNodeId());

				new ActivityObjRecordEntityService().deleteByFilter(new QFilter[] { recordFilter });

			} catch (Exception exc) {
				txhandle.markRollback();
				log.error("calibrationReset -- e ", exc);
				// The error is rethrown after the rollback mark, so the evaluation-object save and
				// the record deletion are undone together.
				throw new KDException(exc, new ErrorCode(this.getClass().getName(), exc.getMessage()), new Object[0]);
			} finally {
				txhandle.close();
			}
		}
		return failureCount;
	}

	/**
	 * 添加评估对象的绩效活动记录
	 * 
	 * @param nodeIndex     进度索引
	 * @param evaluationObj 评估对象
	 * @param date          当前时间
	 * @param userId        当前人员ID
	 * @return DynamicObject 绩效活动记录动态对象
	 */
	public DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
		// Builds an activity record for a confirmed evaluation object without saving it; the
		// caller adds it to the batch that is saved inside its transaction.
		log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
		DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
		activityRecord.set("actevalobj", evaluationObj.getLong("id"));
		activityRecord.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
		activityRecord.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
		// The index comes from the parameter, so the record shows the node being confirmed rather
		// than the object's stored nodeindex.
		activityRecord.set("nodeindex", nodeIndex);
		activityRecord.set("endtime", date);
		activityRecord.set("starttype", "20");
		// Period, year, activity and performance org are copied from the evaluation object, so the
		// object must have been loaded with those fields.
		activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
		activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
		activityRecord.set("activity", evaluationObj.getLong("activity.id"));
		activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
		activityRecord.set("creator", userId);
		activityRecord.set("createtime", date);
		activityRecord.set("modifier", userId);
		activityRecord.set("modifytime", date);
		log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
		return activityRecord;
	}

	/**
	 * Adds performance files to the activity as supplemented calibration objects and returns the
	 * number rejected. With type "1", every existing evaluation object counts as already joined.
	 * If all ids fail, nothing is saved: with 3 ids and 3 failures the method returns 3 at once,
	 * while with 1 failure the other 2 are saved and 1 is returned.
	 */
	public int checkEvalObjectAndSave(List<Long> perfFilevIdList, Long activityId, StringBuilder message, int nodeindex) {
		if (CollectionUtils.isEmpty(perfFilevIdList)) {
			return 0;
		}

		DynamicObject curActivityDynObj = getCurActivity(activityId);
		DynamicObject[] perfFilevDynObjArr = new PerffileApplicationService().getPerffileListByIds(
				"employee.name,employee.empnumber,startdate,enddate,archivesstatus,empposrel,employee,group,affiliateadminorg,pmdorg,sourcevid",
				perfFilevIdList);

		DynamicObjectCollection sucessColl = new DynamicObjectCollection();
		// Valid files are collected into sucessColl; only that collection is turned into
		// assessment and evaluation objects.
		int failure = checkPerfFile(perfFilevDynObjArr, curActivityDynObj, message, sucessColl, "1");

		if (failure == perfFilevIdList.size()) {
			return failure;
		}
		saveAssessObjectAndEvaluationObject(curActivityDynObj, sucessColl, nodeindex);
		return failure;
	}

	/**
	 * Adds performance files for the performance-summary path. With type "0", existing objects
	 * whose status is Exited or JOINED do not count as joined, so their files can be added again;
	 * the old objects are deleted after the new ones are saved.
	 */
	public int checkEvalObjectAndSaveByPerfSum(List<Long> perfFilevIdList, Long activityId, StringBuilder message, int nodeindex) {
		if (CollectionUtils.isEmpty(perfFilevIdList)) {
			return 0;
		}

		DynamicObject curActivityDynObj = getCurActivity(activityId);
		DynamicObject[] perfFilevDynObjArr = new PerffileApplicationService().getPerffileListByIds(
				"employee.name,employee.empnumber,archivesstatus,employee,group,affiliateadminorg,pmdorg,sourcevid",
				perfFilevIdList);

		DynamicObjectCollection sucessColl = new DynamicObjectCollection();
		int failure = checkPerfFile(perfFilevDynObjArr, curActivityDynObj, message, sucessColl, "0");

		if (failure == perfFilevIdList.size()) {
			return failure;
		}
		saveEvaluationObjectByPerfSum(curActivityDynObj, sucessColl, nodeindex);
		return failure;
	}

	private void saveEvaluationObjectByPerfSum(DynamicObject curActivityDynObj,
			DynamicObjectCollection assessObjectJoinInList, int nodeindex) {
		// A scheme id of 0 makes genAssessObjectEntryEntity take its group from the activity's
		// group entries instead of the scheme.
		long schemeId = curActivityDynObj.getLong("scheme.id");
		long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
		// 生成考核对象列表实体Entity
		DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList, schemeId,
				executeSchemeAssessScopeId, curActivityDynObj);
		// Keyed by performance-file version id; when an id repeats, the first object is kept.
		Map<Long, DynamicObject> perfFileMap = assessObjectJoinInList.stream()
				.collect(Collectors.toMap(assessObject -> assessObject.getLong("id"), v -> v, (key1, key2) -> key1));
		// 生成评估对象并保存
		saveAssessObjPerfSum(perfFileMap, curActivityDynObj, assessObjectEntryEntity, nodeindex);
	}

	/**
	 * Order matters. The save assigns the new ids; the deletion then excludes those ids so only
	 * older objects of the same files are removed; finally the summary calculation runs on the
	 * saved objects.
	 */
	private void saveAssessObjPerfSum(Map<Long, DynamicObject> perfFileMap, DynamicObject curActivityDynObj,
			DynamicObjectCollection assessObjectEntryEntity, int nodeindex) {
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		// 循环生成评估对象DynamicObject实例
		for (DynamicObject assessObject : assessObjectEntryEntity) {
			DynamicObject evalDy = genEvalDynamicObjPerfSum(perfFileMap, assessObject, curActivityDynObj, nodeindex);
			dyColl.add(evalDy);
		}
		// 评估对象集合保存
		TXHandle txhandle = TX.required();
		try {
			Object[] objArrys = new ActivityEvaluationObjectEntityService().save(dyColl);
			// 删除同档案的旧评估对象
		      delEvalObjByExit(objArrys, curActivityDynObj);
		        //修改汇总
		        PerfSumCalDomainService calDomainService = new PerfSumCalDomainService();
		        calDomainService.sumCalByAdd(objArrys);
		} catch (Exception exc) {
			txhandle.markRollback();
			log.error("saveAssessObjPerfSum -- e ", exc);
			throw new KDException(exc, new ErrorCode(this.getClass().getName(), exc.getMessage()), new Object[0]);
		} finally {
			txhandle.close();
		}
	}

	/**
	 * 删除本次新增档案在当前活动中处于已退出或已纳入考核状态的其他评估对象
	 */
	private void delEvalObjByExit(Object[] objArr, DynamicObject curActivityDynObj) {
		 // The new objects' ids are excluded with not_in, so only older Exited or JOINED objects
		 // of the same files in this activity are deleted. Example: file 11 had object 100 with
		 // status Exited, and the new object 200 is saved; 100 is deleted and 200 remains.
		 if (null != objArr && objArr.length > 0) {
		   List<Long> perffileList = Arrays.stream(objArr).map(obj -> ((DynamicObject)obj).getLong("perffile.id")).collect(Collectors.toList());
		   List<Long> evalObjList = Arrays.stream(objArr).map(obj -> ((DynamicObject)obj).getLong("id")).collect(Collectors.toList());
		   QFilter evalObjFilter = new QFilter("perffile", QCP.in, perffileList);
		   evalObjFilter.and("activity", QCP.equals, Long.valueOf(curActivityDynObj.getLong("id")));
		   List<String> assessStatusList = Lists.newArrayListWithExpectedSize(10);
		   assessStatusList.add(AssessStausEnum.Exited.getStatus());
		   assessStatusList.add(AssessStausEnum.JOINED.getStatus());
		   evalObjFilter.and("assessstaus", QCP.in, assessStatusList);
		   evalObjFilter.and("id", QCP.not_in, evalObjList);
		   new ActivityEvaluationObjectEntityService().deleteByFilter(new QFilter[] { evalObjFilter });
		   return;
	    } 
	}

	private DynamicObject genEvalDynamicObjPerfSum(Map<Long, DynamicObject> perfFileMap, DynamicObject assessObject,
			DynamicObject curActivityDynObj, int nodeIndex) {
		DynamicObject dynamicObject = new ActivityEvaluationObjectEntityService().generateEmptyDynamicObject();
		// The entry's perffile was set to the file object in genAssessObjectEntryEntity, so its id
		// matches the perfFileMap key.
		DynamicObject perfile = perfFileMap.get(assessObject.get("perffile.id"));

		dynamicObject.set("employee", assessObject.get("employee"));// 员工
		dynamicObject.set("perffile", assessObject.get("perffile")); // 绩效档案
		dynamicObject.set("perffilev", perfile.get("sourcevid")); // 绩效档案版本
		dynamicObject.set("activity", curActivityDynObj.getLong("id")); // 评估活动
		// 考核结果的状态：节点索引为1时已纳入考核，否则处理中
		dynamicObject.set("assessstaus",
				1 == nodeIndex ? AssessStausEnum.JOINED.getStatus() : AssessStausEnum.HAVE_IN_HAND.getStatus());// 绩效考核结果的状态
		// New summary-path objects start on the MPING node at the nodeIndex passed in, and are not
		// marked as supplemented calibration objects.
		dynamicObject.set("assessnode", AssessNodeStatusEnum.MPING.getNodeId());// 流转进度
		dynamicObject.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());// 流程节点状态
		// 是否评估周期 [默认为否]
		dynamicObject.set("iscurperiod", Boolean.FALSE);
		dynamicObject.set("nodeindex", nodeIndex);
		dynamicObject.set("assgroup", assessObject.get("group"));// 考核组
		dynamicObject.set("affiliateadminorg", perfile.get("affiliateadminorg")); // 所属行政组织
		dynamicObject.set("ressyncstatus", "10"); // 绩效结果同步状态

		dynamicObject.set("createtime", new Date());// 创建时间
		dynamicObject.set("modifytime", new Date());// 修改时间
		dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
		dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		// This overrides the employee set from the entry row, so the final employee is the one on
		// the performance file.
		dynamicObject.set("employee", perfile.get("employee"));// 员工
		dynamicObject.set("perforg", perfile.get("pmdorg"));// 绩效管理组织
		return dynamicObject;
	}

	/**
	 * On the scheme path the entries are first saved as assessment objects through
	 * AssessObjectApplicationService. Evaluation objects are then built from the returned saved
	 * rows, not from the unsaved entries.
	 */
	private void saveAssessObjectAndEvaluationObject(DynamicObject curActivityDynObj,
			DynamicObjectCollection assessObjectJoinInList, int nodeindex) {
		long schemeId = curActivityDynObj.getLong("scheme.id");
		long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
		// 生成考核对象列表实体Entity
		DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList, schemeId,
				executeSchemeAssessScopeId, curActivityDynObj);
		// 调用考核对象保存方法保存数据
		DynamicObject[] assessObjectArr = new AssessObjectApplicationService()
				.saveAssessObjectWithInput(schemeId, assessObjectEntryEntity, curActivityDynObj);
		// 绩效档案Map (K:绩效档案id,V:绩效档案)
		Map<Long, DynamicObject> perfFileMap = assessObjectJoinInList.stream()
				.collect(Collectors.toMap(assessObject -> assessObject.getLong("id"), v -> v, (key1, key2) -> key1));
		// 根据已保存的考核对象生成评估对象并保存
		saveAssessObj(perfFileMap, curActivityDynObj, assessObjectArr, nodeindex);
	}

	private void saveAssessObj(Map<Long, DynamicObject> perfFileMap, DynamicObject curActivityDynObj,
			DynamicObject[] assessObjectArr, int nodeindex) {
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		// The score system and level are looked up once for the whole batch and shared by every
		// generated object.
		Map<String, Long> scoreAndLevelMap = reqPerfSumScoreAndLevel(curActivityDynObj);
		// 循环生成评估对象DynamicObject实例
		for (DynamicObject assessObject : assessObjectArr) {
			DynamicObject evalDy = genEvalDynamicObj(scoreAndLevelMap, perfFileMap, assessObject, curActivityDynObj, nodeindex);
			dyColl.add(evalDy);
		}
		// 评估对象集合保存
		new ActivityEvaluationObjectEntityService().save(dyColl);
	}

	/**
	 * Objects built here start on the CALIBRATING node with iscalibadd true. That is why
	 * calibrationConfirmed requires a calibration result for them and the reset methods send them
	 * back to calibrating.
	 */
	private DynamicObject genEvalDynamicObj(Map<String, Long> scoreAndLevelMap, Map<Long, DynamicObject> perfFileMap,
			DynamicObject assessObject, DynamicObject curActivityDynObj, int nodeIndex) {
		DynamicObject dynamicObject = new ActivityEvaluationObjectEntityService().generateEmptyDynamicObject();
		/* 根据考核对象设值相关的字段 */
		DynamicObject perfile = perfFileMap.get(assessObject.get("perfile.id"));

		dynamicObject.set("employee", assessObject.get("employee"));// 员工
		dynamicObject.set("perffile", assessObject.get("perfile")); // 绩效档案
		dynamicObject.set("perffilev", assessObject.get("perfile")); // 绩效档案版本
		dynamicObject.set("activity", curActivityDynObj.getLong("id")); // 评估活动
		dynamicObject.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());// 绩效考核结果的状态
		dynamicObject.set("assessnode", AssessNodeStatusEnum.CALIBRATING.getNodeId());// 流转进度
		dynamicObject.set("nodestatus", AssessNodeStatusEnum.CALIBRATING.getStatus());// 流程节点状态
		// 评估对象是否属于评估周期内的对象
		dynamicObject.set("iscurperiod", Boolean.TRUE);
		dynamicObject.set("iscalibadd", Boolean.TRUE);
		// 评分体系取自汇总分数与等级配置
		dynamicObject.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
		dynamicObject.set("ocsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
		// 校准状态：校准中
		dynamicObject.set("calibstatus", CalibStatusEnum.ALIBRATING.getCode());
		dynamicObject.set("nodeindex", nodeIndex);
		dynamicObject.set("assgroup", assessObject.get("assgroup"));// 考核组
		dynamicObject.set("affiliateadminorg", perfile.get("affiliateadminorg")); // 所属行政组织
		dynamicObject.set("ressyncstatus", "10"); // 绩效结果同步状态

		dynamicObject.set("createtime", new Date());// 创建时间
		dynamicObject.set("modifytime", new Date());// 修改时间
		dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
		dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		dynamicObject.set("employee", perfile.get("employee"));// 员工
		dynamicObject.set("perforg", perfile.get("pmdorg"));// 绩效管理组织
		return dynamicObject;
	}

	/**
	 * 生成考核对象列表实体Entity
	 * 
	 * @param assessObjectJoinInList     待追加评估对象 实体列表Collection
	 * @param schemeId                   评估方案id
	 * @param executeSchemeAssessScopeId 执行方案考核范围id
	 * @param curActivityDynObj          当前活动
	 * @return DynamicObjectCollection 考核对象实体Collection
	 */
	private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectJoinInList,
			long schemeId, long executeSchemeAssessScopeId, DynamicObject curActivityDynObj) {
		// An empty epa_assessobject_joinin object is created only to obtain its entry collection.
		// The entries returned belong to this unsaved parent.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
		DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);
		DynamicObject assessGroup = null;
		// With a scheme, the first group whose isdefault is true is chosen, and otherwise the
		// first group returned. Without a scheme, the first group listed in the activity's
		// assgroupentry is loaded by id.
		if (schemeId != 0) {
			DynamicObject[] assessGroupArr = new AssessActivityApplicationService()
					.queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
			// 考核组：查询已生成的考核组，将其中“是否默认”为是的考核组设置为该考核组，若不存在，取第一个
			for (DynamicObject tempAssessGroup : assessGroupArr) {
				if (tempAssessGroup.getBoolean("isdefault")) {
					assessGroup = tempAssessGroup;
					break;
				}
			}
			if (assessGroup == null &&  !HRArrayUtils.isEmpty(assessGroupArr) &&  assessGroupArr.length > 0) {
				assessGroup = assessGroupArr[0];
			}
		} else {
			DynamicObjectCollection assgroupentry = curActivityDynObj.getDynamicObjectCollection("assgroupentry");
			List<Long> activityAssgroups = assgroupentry.stream().map(data -> data.getLong("assgroup.id"))
					.collect(Collectors.toList());
			if (!activityAssgroups.isEmpty()) {
				assessGroup = BusinessDataServiceHelper.loadSingle(activityAssgroups.get(0), "epa_assessgroup");
			}
		}
		DynamicObjectCollection assessObjectEntryEntity = emptyJonInDynObj
				.getDynamicObjectCollection("assessobjectentryentity");
		for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
			DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
			assessObjectDynObj.set("perffile", perfFileDynObj);
			// When no group was found, 0L is stored for both the group and its object scope.
			assessObjectDynObj.set("group", assessGroup == null ? 0L : assessGroup.getLong("id"));// 考核组
			assessObjectDynObj.set("assessscope", assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));// 考核组对象范围
			assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));// 员工
		}
		return assessObjectEntryEntity;
	}

	/**
	 * Returns the decimal places and rounding rule, defaulting to "2" and ROUND_HALF_UP. When
	 * isDependentSummary is true for the activity's flow, they come from the flow's mpnumaccuracy
	 * and mpscaletype; otherwise they come from the assessment form. An activity without a flow
	 * keeps the defaults.
	 */
	public Map<String, String> requireNumaccuracyAndScaletype(Long activityId) {
		Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(16);
		String numaccuracy = "2";
		String scaletype = ScalaTypeEnum.ROUND_HALF_UP.getValue();
		paramMap.put("numaccuracy", numaccuracy);
		paramMap.put("scaletype", scaletype);
		DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
		if (HRObjectUtils.isEmpty(activityDy)) {
			return paramMap;
		}
		// 获取评估活动绑定的流转方案
		DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
		if (perfworkflowObj != null) {
			long perfworkFlowId = perfworkflowObj.getLong("id");
			boolean isDependentSummary = new ActEvalObjManageDomainService().isDependentSummary(perfworkFlowId);
			// 开启选项：是否独立汇总
			if (isDependentSummary) {
				DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfworkFlowId);
				// 小数位数
				numaccuracy = perfWorkFlowDy.getString("mpnumaccuracy");
				// 小数取值规则
				scaletype = perfWorkFlowDy.getString("mpscaletype");
			} else {
				long assessFormId = activityDy.getLong("assessform.id");
				DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
				if (!HRObjectUtils.isEmpty(assessForm)) {
					numaccuracy = assessForm.getString("numaccuracy");
					scaletype = assessForm.getString("scaletype");
				}
			}
		}
		// A blank value from the flow or the form falls back to the default, so a form whose
		// numaccuracy is empty still yields "2".
		paramMap.put("numaccuracy", HRStringUtils.isEmpty(numaccuracy) ? "2" : numaccuracy);
		paramMap.put("scaletype",
				HRStringUtils.isEmpty(scaletype) ? ScalaTypeEnum.ROUND_HALF_UP.getValue() : scaletype);
		return paramMap;
	}

	/**
	 * 查询绩效等级列表 <p>
	 * 
	 * @return K--绩效等级列表ID V--绩效等级动态对象
	 */
	public Map<Long, DynamicObject> requirePerfLevel() {
		// The null filter loads every performance level, with only the entry seq and level name,
		// keyed by id; when an id repeats, the first object is kept.
		Map<Long, DynamicObject> perfLevelMap = Maps.newHashMapWithExpectedSize(16);
		String selectProperties = "id,entryentity.seq,entryentity.levelname";
		DynamicObject[] perfLevelDyArr = new PerfLevelEntityService().query(selectProperties, null);
		if (null != perfLevelDyArr && perfLevelDyArr.length > 0) {
			perfLevelMap = Arrays.stream(perfLevelDyArr).collect(
					Collectors.toMap(perfLevel -> perfLevel.getLong("id"), v -> v, (key1, key2) -> key1));
			return perfLevelMap;
		}
		return perfLevelMap;
	}

	/**
	 * 根据绩效等级 以及 绩效等级分层，查询绩效等级名称
	 * 
	 * @param perfLevelDy 绩效等级动态对象
	 * @param seq         绩效等级分层
	 * @return String
	 */
	public String requireLevelNameBySeq(DynamicObject perfLevelDy, String seq) {
		// Returns an empty string when either input is missing or when no entry matches; the first
		// entry whose seq matches wins.
		String levelName = "";
		if (HRObjectUtils.isEmpty(perfLevelDy) || StringUtils.isEmpty(seq)) {
			return levelName;
		}
		DynamicObjectCollection entryentity = perfLevelDy.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(entryentity)) {
			return levelName;
		}
		for (DynamicObject entry : entryentity) {
			// seq is compared as text, so seq "2" matches an entry whose seq reads as "2".
			String seqEntry = String.valueOf(entry.getString("seq"));
			// 按分录的seq匹配绩效等级分层
			if (StringUtils.isNotEmpty(seq) && StringUtils.equals(seq, seqEntry)) {
				levelName = entry.getString("levelname");
				return levelName;
			}
		}
		return levelName;
	}

	/**
	 * 构造查看评估对象校准记录的列表参数
	 */
	public ListShowParameter requireCaliRecordParameter(Long evalObjId) {
		// Builds a modal list of epa_calibrecordlist for one evaluation object, with the employee
		// name in the caption and the records sorted by modifytime descending.
		List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);
		evalIdList.add(evalObjId);

		DynamicObject[] evalObjArr = new ActivityEvaluationObjectDomainService()
				.queryEvalObjWithCalibratById(evalIdList);
		// Uses the group-object rows from queryTakePartInPerfCaliData, so groups where the object
		// was returned are not shown; the ids taken below are the group-object row ids.
		Map<Long, List<DynamicObject>> paramMap = queryTakePartInPerfCaliData(evalIdList);
		String name = "";
		if (null != evalObjArr && evalObjArr.length > 0) {
			name = evalObjArr[0].getString("employee.name");
		}
		List<DynamicObject> calibgroupList = paramMap.get(evalObjId);
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId("epa_calibrecordlist");
		listShowParameter.setCaption(ResManager.loadKDString("{0}的校准记录", "PerfCalibrationDomainService_10", "opmc-epa-business", new Object[] { name }));
		listShowParameter.setShowTitle(Boolean.TRUE);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss inlineStyleCss = new StyleCss();
		inlineStyleCss.setHeight("580");
		inlineStyleCss.setWidth("1100");
		listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);

		// Only records whose flow task status is PROCESSED are listed.
		QFilter qFilter = new QFilter("actevalobj.id", QCP.equals, evalObjId);
		qFilter.and("flowrutask.taskstatus", QCP.equals, EvaluatingProcessTaskEnum.PROCESSED.getCode());
		if (CollectionUtils.isEmpty(calibgroupList)) {
			qFilter.and("calibgroupobj.id", QCP.in, null);
		} else {
			List<Long> calibgroupIdList = calibgroupList.stream().map(calibgroup -> calibgroup.getLong("id"))
					.collect(Collectors.toList());
			qFilter.and("calibgroupobj.id", QCP.in, calibgroupIdList);
		}
		listShowParameter.getListFilterParameter().setFilter(qFilter);
		listShowParameter.getListFilterParameter().setOrderBy("modifytime desc");
		return listShowParameter;
	}

	/**
	 * Builds a lookup list of performance files for adding to the activity. Files already used by
	 * an evaluation object in the activity are excluded, together with every other version of the
	 * same file, because the match is made on boid.
	 */
	public ListShowParameter requireFileParameter(Long activityId, String type) {
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("pmd_perff7list");
		listShowParameter.setBillFormId("pmd_perffile");
		listShowParameter.setCaption(ResManager.loadKDString("个人绩效档案", "PerfCalibrationDomainService_5", "opmc-epa-business", new Object[0]));
		listShowParameter.setShowTitle(false);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		DynamicObject curActivity = this.getCurActivity(activityId);
		// 获取当前活动中所有评估对象，之后排除
		DynamicObject[] evalObjectArr = new ActivityEvaluationObjectEntityService()
				.queryEvaObjByActivityId(curActivity.getLong("id"));
		// Objects without a performance file have id 0; those are dropped before the boid query.
		Set<Long> joinedVidSet = Arrays.stream(evalObjectArr)
				.map(evalObject -> evalObject.getLong("perffile.id")).filter(vid -> vid != 0).collect(Collectors.toSet());

		Set<Long> joinedBoidSet = new HashSet<>();
		// The boid query runs only when there are joined files; otherwise the exclusion set stays
		// empty.
		if (!joinedVidSet.isEmpty()) {
			HRBaseServiceHelper perffileHelper = new HRBaseServiceHelper("pmd_perffile");
			DynamicObject[] joinedPerffileArr = perffileHelper.queryOriginalArray("boid",
					new QFilter[] { new QFilter("id", QCP.in, joinedVidSet) });
			joinedBoidSet = Arrays.stream(joinedPerffileArr).map(d -> d.getLong("boid")).collect(Collectors.toSet());
		}

		QFilter fileFilter = new QFilter("boid", QCP.not_in, joinedBoidSet);

		fileFilter.and(new QFilter("archivesstatus", QCP.equals, "1"));// 生效档案
		fileFilter.and(new QFilter("iscurrentversion", QCP.equals, "1")); // 当前版本

		// 数据过滤规则
		QFilter dataRule = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
				"getDataRule", new Object[] { RequestContext.get().getCurrUserId(), "24E05ECYZ6K0",
						"pmd_perffile", "47150e89" + "000000ac", new HashMap<>() });
		QFilter date_pmd = DataValidateServiceHelper.getDataRule("pmd_perffile", "47150e89000000ac",
				new HashMap<>());
		if (dataRule != null) {
			fileFilter.and(dataRule);
		} else if (date_pmd != null) {
			fileFilter.and(date_pmd);
		}
		listShowParameter.getListFilterParameter().setFilter(fileFilter);

		StyleCss inlineStyleCss = new StyleCss();
		inlineStyleCss.setHeight("580");
		inlineStyleCss.setWidth("960");
		listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
		listShowParameter.setLookUp(true);
		return listShowParameter;
	}

	private DynamicObject getCurActivity(Long activityId) {
		return new AssessActivityApplicationService().queryOne(activityId);
	}

	/**
	 * Each file ends up in one of three states: already joined, archivesstatus "2", or accepted
	 * into successList. The joined check comes first, so a file that is both joined and at "2" is
	 * counted once. The return value is the number of rejected files.
	 */
	private int checkPerfFile(DynamicObject[] perfFilevDynObjArr, DynamicObject curActivityDynObj,
			StringBuilder message, DynamicObjectCollection successList, String type) {
		int failure = 0;
		// 当前活动已加入的绩效档案版本ID
		Set<Long> joinedObjIds = this.getJoinedObjIdsByAct(curActivityDynObj, type);
		for (DynamicObject object : perfFilevDynObjArr) {
			// The file version id is compared with the perffilev ids of the activity's evaluation
			// objects.
			long perfFilevId = object.getLong("id");
			boolean joinedObj = joinedObjIds.contains(perfFilevId);
			if (joinedObj) {
				if (StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。",
						"PerfCalibrationDomainService_7", "opmc-epa-business",
						new Object[] { object.getDynamicObject("employee").getString("name"),
								object.getDynamicObject("employee").getString("empnumber") }));
				failure += 1;
			} else if (HRStringUtils.equals(object.getString("archivesstatus"), "2")) {
				if (StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("{0}（{1}）：绩效档案已“停止使用”。",
						"PerfCalibrationDomainService_8", "opmc-epa-business",
						new Object[] { object.getDynamicObject("employee").getString("name"),
								object.getDynamicObject("employee").getString("empnumber") }));
				failure += 1;
			} else {
				successList.add(object);
			}
		}
		return failure;
	}

	/**
	 * With type "0", objects whose status is Exited or JOINED are left out, so their file versions
	 * can be added again; any other type returns the file versions of every object.
	 */
	private Set<Long> getJoinedObjIdsByAct(DynamicObject activity, String type) {
		DynamicObject[] evaluationObject = new ActivityEvaluationObjectApplicationService()
				.queryEvaluationObjectByActId(activity.getLong("id"));
		if (HRStringUtils.equals(type, "0")) {
			return Arrays.stream(evaluationObject)
					.filter(evalObject -> !HRStringUtils.equals(AssessStausEnum.Exited.getStatus(),
							evalObject.getString("assessstaus"))
							&& !HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(),
									evalObject.getString("assessstaus")))
					.map(obj -> obj.getLong("perffilev.id")).collect(Collectors.toSet());
		}
		return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffilev.id"))
				.collect(Collectors.toSet());
	}

	/**
	 * 最终绩效汇总分数、汇总绩效等级
	 */
	public Map<String, Long> reqPerfSumScoreAndLevel(DynamicObject activityDy) {
		// The map may hold "scoreSystem" and "sumPerfLevel"; either key can be absent, so callers
		// get null for a missing one.
		Map<String,Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);
		// 获取评估活动绑定的流转方案
		long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
		// 是否独立汇总
		boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);

		DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
		// 启用评分体系 ismpsopexchange
		Boolean isMpSopExchange = perfWorkFlowDy.getBoolean("ismpsopexchange");
		// 启用绩效等级 ismplevelexchange
		Boolean isMpLevelExchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
		//汇总绩效等级设置
		String mpLevelSet = perfWorkFlowDy.getString("mplevelset");
		// 评分体系
		Long scoreSystemIdByFlow = perfWorkFlowDy.getLong("scoresystem.id");
		// 绩效等级
		Long sumPerfLevelIdByFlow = perfWorkFlowDy.getLong("sumperflevel.id");
		// 开启选项：是否独立汇总
		if (isAloneSum) {
			// On the independent-summary path both values come from the flow and are set only by
			// their switches. With both switches off, the map is empty.
			if (isMpSopExchange) {
				scoreAndLevelMap.put("scoreSystem", scoreSystemIdByFlow);
			}
			if (isMpLevelExchange) {
				scoreAndLevelMap.put("scoreSystem", scoreSystemIdByFlow);
				scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdByFlow);
			}
			return scoreAndLevelMap;
		}
		// On the non-independent path the score system always comes from the assessment form. A
		// summary level is added only when level exchange is on: from the form when mplevelset
		// equals SAME_AS_ASSESSFORM, and from the flow otherwise.
		long assessFormId = activityDy.getLong("assessform.id");
		DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
		// 评分体系
		Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
		scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);
		if (isMpLevelExchange) {
			//若汇总绩效等级设置为与考核方案一致，则取方案的汇总绩效等级
			if(HRStringUtils.isNotEmpty(mpLevelSet) && mpLevelSet.equals(MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode())) {
				// 绩效等级
				Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
				scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);
				return scoreAndLevelMap;
			}
			scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdByFlow);
		} 
		return scoreAndLevelMap;
	}

}
