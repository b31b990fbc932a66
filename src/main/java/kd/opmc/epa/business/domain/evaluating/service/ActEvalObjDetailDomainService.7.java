/*
 * Computes an evaluated object's scores per flow task. queryGenNAddSubSsr totals, per task, the
 * fixed-area and add/sub-area record scores, preferring imported values. calculateSumArea clamps
 * those totals to a score range, maps them to performance levels and writes ose and ole onto
 * summary area instances. calculateGenSsr builds each fixed area's ssr from indicator scores using
 * the form's calculation way, and writes it back onto records of non-cross-evaluation tasks. No
 * state is shared between calls; each query creates its own entity service.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.business.utils.ObjEvaluationUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.sdk.opmc.epa.business.extpoint.args.ChangeEvalScoreRangeEventArgs;

public class ActEvalObjDetailDomainService {

	/**
	 * Used by calculateLevel to report missing or unsupported level mapping configuration.
	 */
	private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

	/**
	 * 查询获取固定与附加区域成绩值
	 *
	 * @param importAreaSsr
	 * @param evalObjId
	 * @return
	 */
	private Map<Long, BigDecimal> queryGenNAddSubSsr(Map<Long, BigDecimal> importAreaSsr, Long evalObjId) {
		// Keyed by flowrutask id; each value is the running total of counted area scores for that
		// task.
		Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(16);

		// 查询固定区域
		QFilter actEvalObjFilter = new QFilter("actevalobj", "=", evalObjId);
		// Both record queries use the same evaluated-object filter; each record's own id is the
		// key that importAreaSsr is checked against.
		DynamicObject[] genRecord = new ObjGenAreaRecordEntityService().query("flowrutask, area, ssr, ssrec",
				actEvalObjFilter.toArray());
		if (genRecord.length != 0) {
			// Only records that were not imported need their area's ispartin flag, because an
			// imported value is counted whatever that flag says.
			Set<Long> areaIds = Arrays.stream(genRecord)
					// 过滤掉导入的 area
					.filter(item -> !importAreaSsr.containsKey(item.getLong("id")))
					.map(item -> item.getLong("area.id")).collect(Collectors.toSet());

			QFilter qFilter = new QFilter("id", "in", areaIds);
			DynamicObject[] genAreaInsConf = new ObjGenAreaInsEntityService().query("areaconf.ispartin",
					qFilter.toArray());
			// Maps area instance id to its configuration's ispartin flag; a repeated id keeps the
			// later value.
			Map<Long, Boolean> genAreaIsPartIn = Arrays.stream(genAreaInsConf).collect(
					Collectors.toMap(item -> item.getLong("id"), item -> item.getBoolean("areaconf.ispartin"), (v1, v2) -> v2));
			for (DynamicObject record : genRecord) {
				long area = record.getLong("area.id");
				long task = record.getLong("flowrutask.id");
				long areaRecordEntryId = record.getLong("id");
				// Imported values replace the stored ssr. Example: an imported record worth 80 and
				// a participating record with ssr 10 on the same task both go through
				// ActivityNoEvalCalUtils.add into that task's entry.
				if (importAreaSsr.containsKey(areaRecordEntryId)) {
					ret.put(task, ActivityNoEvalCalUtils.add(ret.get(task), importAreaSsr.get(areaRecordEntryId)));
				} else if (genAreaIsPartIn.get(area)) {
					// Reached only for non-imported records of participating areas; other areas
					// add nothing.
					BigDecimal ssr = record.getBigDecimal("ssr");
					ret.put(task, ActivityNoEvalCalUtils.add(ret.get(task), ssr));
				}
			}
		}

		// 查询附加区域
		DynamicObject[] addSubRecord = new ObjAddSubAreaRecordEntityService().query("flowrutask, area, ssr, ssrec",
				actEvalObjFilter.toArray());
		// Add/sub records never read importAreaSsr values; the map only narrows which area
		// instances are queried.
		if (addSubRecord.length != 0) {
			Set<Long> areaIds = Arrays.stream(addSubRecord)
					// 过滤掉导入的 area
					.filter(item -> !importAreaSsr.containsKey(item.getLong("id")))
					.map(item -> item.getLong("area.id")).collect(Collectors.toSet());

			QFilter qFilter = new QFilter("id", "in", areaIds);
			DynamicObject[] addSubAreaInsConf = new ObjAddSubAreaInsEntityService().query("areaconf.ispartin",
					qFilter.toArray());
			Map<Long, Boolean> addSubAreaIsPartIn = Arrays.stream(addSubAreaInsConf).collect(
					Collectors.toMap(item -> item.getLong("id"), item -> item.getBoolean("areaconf.ispartin"), (v1, v2) -> v2));
			for (DynamicObject record : addSubRecord) {
				long area = record.getLong("area.id");
				long task = record.getLong("flowrutask.id");
				long areaRecordEntryId = record.getLong("id");
				// The add/sub ssr is added only when the task already has an entry from the
				// fixed-area pass, so a task with no counted fixed area gets no add/sub score
				// either.
				BigDecimal res = ret.get(task);
				if (res != null && addSubAreaIsPartIn.get(area)) {
					BigDecimal ssr = record.getBigDecimal("ssr");
					ret.put(task, ActivityNoEvalCalUtils.add(ret.get(task), ssr));
				}
			}
		}
		// Tasks with no counted record are absent from the map.
		return ret;
	}
	/**
	 * @param sumAreaIns
	 */
	private void calculateSumArea(DynamicObject[] sumAreaIns, Map<Long, BigDecimal> taskOseMap, List<Long> taskIds) {

		// Activity and evaluated object are read from the first instance, so the array must be
		// non-empty and all instances are assumed to share them.
		long activityId = sumAreaIns[0].getLong("activity.id");
		long actEvalObjId = sumAreaIns[0].getLong("actevalobj.id");
		// The form id comes from the activity; the form fields loaded here feed both the range
		// clamping and the level mapping.
		DynamicObject assessActivity = new AssessActivityEntityService().queryOne("assessform",
				new QFilter("id", "=", activityId).toArray());
		DynamicObject assessForm = new AssessFormEntityService().queryOne(
				"scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore,sumperflevel ",
				new QFilter("id", "=", assessActivity.getLong("assessform.id")).toArray());
		// Clamping runs first, so levels are computed from the clamped scores.
		Map<Long, BigDecimal> oseMap = getFormScoreInLimit(taskOseMap, assessForm, actEvalObjId);
		// 等级
		Map<Long, String> oleMap = calculateLevel(assessForm, oseMap);

		for (DynamicObject sumAreaIn : sumAreaIns) {
			long taskId = sumAreaIn.getLong("flowrutask.id");
			//是否计算等级
			boolean isgradecompute = new ActEvalObjOverallDomainService().queryNodeRoleConfigByTask(taskIds.get(0)).getIsgradecompute();
			if (isgradecompute) {
				String ole = oleMap.get(taskId);
				// An empty level leaves any existing ole unchanged, while ose is always
				// overwritten and becomes null for a task with no score.
				if(StringUtils.isNotEmpty(ole)){
					sumAreaIn.set("ole", ole);
				}
			}
			sumAreaIn.set("ose", oseMap.get(taskId));
		}
	}


	/**
	 * Returns, per key of oseMap, the seq of the matching level row in the summary level's score
	 * mapping; keys without a score or a match are left out.
	 */
	public  Map<Long, String>  calculateLevel(DynamicObject assessFormDy, Map<Long, BigDecimal> oseMap ) {

		Map<Long, String> ret = Maps.newHashMapWithExpectedSize(oseMap.size());
		// Levels need both a score system and a summary performance level on the form; otherwise
		// the result is empty.
		if (null == assessFormDy.getDynamicObject("scoresystem")
				|| null == assessFormDy.getDynamicObject("sumperflevel")) {
			return ret;
		}

		// 只有在考核方案上配置了等级,才会计算
		// 通过考核方案 配置的成绩体系,在绩效等级里面找到对应的配置

		Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
		Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();

		// 绩效等级和分数映射表
		DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
		DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
		// Takes the first mapping entry whose score system equals the form's.
		DynamicObject scoreMapDy = scoreMapEntry.stream()
				.filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);

		if (scoreMapDy == null) {
			LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
					scoreSystemId, sumPerfLevelId);
			return ret;
		}

		String levelScoreMap = scoreMapDy.getString("levelscoremap");
		// Mapping mode "20" is not handled here; it is logged and yields no levels.
		if (HRStringUtils.equals(levelScoreMap, "20")) {
			LOG.error("Mapping by default is not supported");
			return ret;
		}

		// Null scores are skipped, so their keys get no level.
		for (Map.Entry<Long, BigDecimal> soeEntry : oseMap.entrySet()) {
			BigDecimal ose = soeEntry.getValue();
			if (ose == null) {
				continue;
			}
			DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");

			for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
				BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
				String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
				String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");

				BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

				// A bound that is null or zero is open. Operation "10" is strict and "20"
				// inclusive; any other value also leaves the bound open. Example: max 90 with "10"
				// and min 80 with "20" matches 80 but not 90.
				boolean maxCompare = true;
				if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
					if (HRStringUtils.equals(scoreMaxOperation, "10")) {
						maxCompare = maxScore.compareTo(ose) > 0;
					} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
						maxCompare = maxScore.compareTo(ose) >= 0;
					}
				}

				boolean minCompare = true;
				if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
					if (HRStringUtils.equals(scoreMinOperation, "10")) {
						minCompare = ose.compareTo(minScore) > 0;
					} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
						minCompare = ose.compareTo(minScore) >= 0;
					}
				}
				// Every row is tested; when several match, the last one in collection order wins.
				if (maxCompare && minCompare) {
					ret.put(soeEntry.getKey(), scoreLevelMap.getString("seq"));
				}
			}
		}

		return ret;
	}

	/**
	 *  处理考核的得分限制范围
	 *
	 * @param formScore
	 * @param assessForm
	 * @param actEvalObjId
	 * @return
	 */
	private Map<Long, BigDecimal> getFormScoreInLimit(Map<Long, BigDecimal> formScore, DynamicObject assessForm,
													  Long actEvalObjId) {

		Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(formScore.size());

		// 考核对象成绩取值范围
		Map<String, BigDecimal> scoreRangeMap = getScoreRangeMap(actEvalObjId);

		// 扩展设置最大最小值
		ChangeEvalScoreRangeEventArgs changeEvalScoreRangeEventArgs = ObjEvaluationUtils.extPointSetScope(assessForm,
				null);

		// Extension-point bounds take priority, and each missing bound falls back separately to
		// the evaluated object's range.
		BigDecimal maxScore = changeEvalScoreRangeEventArgs.getMaxScore();
		BigDecimal minScore = changeEvalScoreRangeEventArgs.getMinScore();
		if (maxScore == null) {
			maxScore = scoreRangeMap.get("maxscore");
		}
		if (minScore == null) {
			minScore = scoreRangeMap.get("minscore");
		}

		for (Map.Entry<Long, BigDecimal> formScoreEntry : formScore.entrySet()) {
			BigDecimal ose = formScoreEntry.getValue();
			if (ose != null) {
				// 取值范围
				ose = ose.compareTo(minScore) > 0 ? ose : minScore;
				ose = ose.compareTo(maxScore) < 0 ? ose : maxScore;
				ret.put(formScoreEntry.getKey(), ose);
			}
		}
		return ret;
	}

	/**
	 *  计算固定区域成绩
	 *
	 * @param updateEvalRecord
	 * @param genAreaIndicator
	 * @param areaAssessFormMap
	 */
	private Map<Long, BigDecimal> calculateGenSsr(DynamicObject[] updateEvalRecord, DynamicObject[] genAreaIndicator,
												  Map<Long, DynamicObject> areaAssessFormMap) {
		// The result is keyed by area record id and holds only participating areas; the value may
		// be null when no indicator had a score.
		Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(genAreaIndicator.length);
		// Records whose area is not among the given instances are skipped entirely.
		Map<Long, DynamicObject> idAreaIndMap = Arrays.stream(genAreaIndicator)
				.collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v2));
		List<Long> taskIds = Arrays.stream(updateEvalRecord).map(obj -> obj.getLong("flowrutask.id"))
				.collect(Collectors.toList());
		// Task data is loaded once so each record can read its task's iscrossevaluate flag.
		DynamicObject[] taskObjs = queryTaskInfos(taskIds);
		Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs)
				.collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
		for (DynamicObject areaRecord : updateEvalRecord) {
			long areaId = areaRecord.getLong("area.id");
			if (idAreaIndMap.containsKey(areaId)) {
				BigDecimal ssr = null;
				DynamicObject assessForm = areaAssessFormMap.get(areaId);
				DynamicObject areaIns = idAreaIndMap.get(areaId);
				DynamicObjectCollection areaInd = areaIns.getDynamicObjectCollection("entryentity");
				BigDecimal areaweight = areaIns.getBigDecimal("areaweight");
				DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
				String scoreCalcWay = assessForm.getString("scorecalcway");
				// Example: indicator weight 40, SOE 90, area weight 50 under
				// AREA_IND_WEIGHT_EQ_100PER gives 90 × 0.4 × 0.5 = 18; under any other control the
				// area factor stays 1, giving 36. Weight divisions keep 10 decimals, HALF_UP.
				if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
						|| ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
					/**
					 * 规则：参与区域总评：SSR = sum[∑（区域所有指标权重 * 指标评价成绩）] × 区域权重
					 */
					String indWeightCtrl = assessForm.getString("indweightctrl");
					for (DynamicObject indEvalRecord : indEvalRecordEntry) {
						BigDecimal hundred = new BigDecimal("100");
						BigDecimal areaPercent = new BigDecimal("1");
						if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == IndWeightCtrlEnum.getEnum(indWeightCtrl)) {
							areaPercent = areaweight.divide(hundred, 10, RoundingMode.HALF_UP);
						}
						DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
						BigDecimal weight = indicator.getBigDecimal("weight");
						BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
						BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
						// Indicators without an evaluated score contribute nothing.
						if(soe != null) {
							BigDecimal soeRes = soe.multiply(percent).multiply(areaPercent);
							ssr = ActivityNoEvalCalUtils.add(ssr, soeRes);
						}
					}
					// System-input indicators take their score from the area instance's IECS value
					// rather than from the evaluation record, weighted the same way.
					for (DynamicObject ind : areaInd) {
						if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))) {
							BigDecimal hundred = new BigDecimal("100");
							BigDecimal areaPercent = new BigDecimal("1");
							if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == IndWeightCtrlEnum.getEnum(indWeightCtrl)) {
								areaPercent = areaweight.divide(hundred, 10, RoundingMode.HALF_UP);
							}
							BigDecimal weight = ind.getBigDecimal("weight");
							BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
							BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
							if (ies != null) {
								BigDecimal iesRes = ies.multiply(percent).multiply(areaPercent);
								ssr = ActivityNoEvalCalUtils.add(ssr, iesRes);
							}
						}
					}
					// Only the weighted ways convert the result through the area's score system;
					// the SUM way does not.
					ssr = scoreSystemExchangeScale(ssr, assessForm,areaIns.getDynamicObject("scoresystem"));
				} else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
					/**
					 * 规则：参与区域总评：SSR = sum[∑区域所有指标评价成绩]
					 */
					for (DynamicObject indEvalRecord : indEvalRecordEntry) {
						// The SUM way adds raw scores with no indicator or area weights.
						BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
						ssr = ActivityNoEvalCalUtils.add(ssr, ies);
					}

					for (DynamicObject ind : areaInd) {
						if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))) {
							BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
							ssr = ActivityNoEvalCalUtils.add(ssr, ies);
						}
					}
				}
				long areaRecordId = areaRecord.getLong("id");
				// Non-participating areas are left out of the result but still get their ssr
				// written below.
				if (areaIns.getBoolean("areaconf.ispartin")) {
					ret.put(areaRecordId, ssr);
				}
				Long taskId = areaRecord.getLong("flowrutask.id");
				DynamicObject task = taskMap.get(taskId);
				// 是否交叉考核
				Boolean isCrossEvaluate = task.getBoolean("iscrossevaluate");
				// Records of cross-evaluation tasks keep their stored ssr.
				if(!isCrossEvaluate) {
					areaRecord.set("ssr", ssr);
				}
			}
		}
		return ret;
	}

}
