/*
 * Carries activity evaluation objects through the performance-summary stage. It covers a migration
 * that back-fills the node on score records, manual summary calculation, ending the summary,
 * resetting it from a screen action or an interface call, and clearing summary fields. The batch
 * methods take evaluation-object rows, a node index and an activity id. They append one localized
 * line per rejected row to a caller-supplied StringBuilder and return how many rows were rejected.
 * The activity's business flow (perfworkflow) and its assessment form supply score system, level,
 * precision and rounding, and isDependentSummary on the flow decides which source wins. Writes to
 * an evaluation object and its related records share one transaction, so a failure rolls them all
 * back.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MprSourceEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalErrorInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.ListUtils;

/**
 * Holds no state beyond the logger, and every method builds the entity services it needs, so calls
 * on one instance do not affect each other.
 */
public class PerfSumDomainService {
	private static final Log log = LogFactory.getLog(PerfSumDomainService.class);

	/**
	 * Callers obtain the instance through ServiceFactory instead of constructing it.
	 */
	public static PerfSumDomainService getInstance() {
		return ServiceFactory.getService(PerfSumDomainService.class);
	}

	/**
	 * 迁移:设置评分记录中"考核节点"字段值
	 */
	public void upgradeSetScoreRecord() {
		//1.查询评分记录
		QFilter recordFilter = new QFilter("assessnode","=",0L);
		recordFilter.or("assessnode", "is null", "");
		DynamicObject[] setScoreRecordArr = new ObjsetScoreRecordDomainService().query("id , assessnode ,actevalobj, createtime",
				new QFilter[] { recordFilter });
		// A null or empty query result leaves nothing to migrate, so the method ends without
		// saving.
		if (null != setScoreRecordArr && setScoreRecordArr.length>0) {
			List<DynamicObject> list = Arrays.asList(setScoreRecordArr);
			//2.每500条分批处理
            ListUtils.excute(list, 500, this::batchUpgradeSetScoreRecord);
		}
	}
	/**
	 * 分批处理
	 *
	 * @param setScoreRecordList 一批评分记录
	 */
	private void batchUpgradeSetScoreRecord(List<DynamicObject> setScoreRecordList) {
		// An empty batch returns before any query or save.
		if (CollectionUtils.isEmpty(setScoreRecordList)) {
			return ;
		}

		//1.组装所有评估对象id集合
		List<Long> evalIdList = setScoreRecordList.stream()
				.map(setScoreRecord -> setScoreRecord.getLong("actevalobj"))
				.collect(Collectors.toList());

		//2.通过评估对象id查询到对象 评估记录，考核节点上，待确认的评估记录是在考核节点上的评估记录
		QFilter actRecordFilter = new QFilter("actevalobj", "in", evalIdList);
		// Only evaluation records on the to-be-confirmed node are compared below; records on other
		// nodes for the same object play no part.
		actRecordFilter.and("assessnode", "=", AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId());
		// The filter takes the batch's actevalobj ids as they are, so several score records for
		// one object simply repeat that id in the "in" list.
		DynamicObject[] actRecordArr = new ActivityObjRecordEntityService().query("id ,actevalobj, endtime,createtime ",
				new QFilter[] { actRecordFilter });

		//3.生成：评估对象id, 评分记录
		Map<Long,List<DynamicObject>> setScoreRecordMap = setScoreRecordList.stream()
				.collect(Collectors.groupingBy(obj->obj.getLong("actevalobj")));

		//4.生成 ：评估对象 id，评估对象已确认记录
		Map<Long,List<DynamicObject>> actRecordMap = Arrays.asList(actRecordArr).stream()
				.collect(Collectors.groupingBy(obj->obj.getLong("actevalobj")));

		//5.更新评分记录上节点信息
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		for (Map.Entry<Long, List<DynamicObject>> entry : setScoreRecordMap.entrySet()) {
			Long entryId = entry.getKey();
			List<DynamicObject> setScoreRecordDyList = entry.getValue();
			// When an object has no to-be-confirmed record, this lookup yields no list, and every
			// score record of that object is marked EVALUATED below.
			List<DynamicObject> actRecordList = actRecordMap.get(entryId);

			for (DynamicObject setScoreRecordDy : setScoreRecordDyList) {
				if (CollectionUtils.isEmpty(actRecordList)) {
					//6.如果没有评估记录，则评分记录节点状态为已评估
					setScoreRecordDy.set("assessnode", AssessNodeStatusEnum.EVALUATED.getNodeId());
					dyColl.add(setScoreRecordDy);
					continue;
				}

				//7.不为空，则循环判断评分记录是否早于评估记录，只要有评估记录不晚于评分记录，则为待确认节点
				Date createTime = setScoreRecordDy.getDate("createtime");
				// The flag stays true only if every confirmation record was created strictly after
				// the score record. For a score at 10:00 and records at 11:00 and 12:00 the result
				// is EVALUATED. If one record is at 09:00, or exactly at 10:00, the result is
				// TO_BE_CONFIRMED.
				boolean isEvalNode = Boolean.TRUE;
				for (DynamicObject actRecordDy : actRecordList) {
					Date actRecordCreateTime = actRecordDy.getDate("createtime");
					// before() is strict, so a record created at the same instant as the score
					// record clears the flag.
					if (createTime.before(actRecordCreateTime)) {
						continue;
					}
					isEvalNode = Boolean.FALSE;
				}
				if (isEvalNode) {
					setScoreRecordDy.set("assessnode", AssessNodeStatusEnum.EVALUATED.getNodeId());
				} else {
					setScoreRecordDy.set("assessnode", AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId());
				}
				// Every score record in the batch is queued for saving, whichever node it
				// received.
				dyColl.add(setScoreRecordDy);
			}
		}

		//8.保存评分记录
		new ObjsetScoreRecordDomainService().save(dyColl);

	}

	/**
	 * 执行汇总计算
	 */
	public int dealSumCal(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
		// When HRObjectUtils.isEmpty reports either argument empty, nothing is calculated and zero
		// failures are returned.
		if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
			return 0;
		}

		int failureCount = 0;
		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
		PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
		for (DynamicObject evalDy : evalDyArr) {
			// Rows not found in the to-be-summarized queue for this node are rejected by name and
			// employee number and skipped. They do not reach the calculation.
			if (PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalDy)) {
				//计算单个评估对象是否存在“待汇总”队列中，如果不存在，则跳过当前数据处理
				message.append(ResManager.loadKDString("{0}（{1}）：“结果汇总>待汇总”列表中找不到该评估对象，请检查后再执行。",
						"PerfSumDomainService_0", "opmc-epa-business",
						new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }))
						.append("\r\n");
				failureCount++;
				continue;
			}
			// Only the rows that passed the queue check go on to calculation.
			evalDyColl.add(evalDy);
		}

		if (CollectionUtils.isNotEmpty(evalDyColl)) {
			List<Long> evalIdList = evalDyColl.stream().map(evalDy -> evalDy.getLong("id"))
					.collect(Collectors.toList());
			// All accepted ids go to one batch calculation with the ARTIF_EXC task type. Only the
			// error list of the result is used here.
			PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalDomainService()
					.batchCalPerfSumData(evalIdList, PerfSumTaskTypeEnum.ARTIF_EXC);
			// The merge function keeps the first row for a duplicated id, so repeated rows in the
			// input do not make toMap throw.
			Map<Long,DynamicObject> evalDyMap = evalDyColl.stream()
					.collect(Collectors.toMap(evalDy -> evalDy.getLong("id"),v->v ,(key1,key2)->key1));

			//计算失败的评估对象
			List<PerfSumCalErrorInfo> errorInfoList = perfSumCalResultBo.getErrorInfoList();
			// Each calculation error is mapped back to its row for the name and number and adds to
			// the count. For example, 5 rows with 1 missing from the queue and 2 failed
			// calculations return 3. Unlike the other methods, lines here end with CRLF instead of
			// being preceded by one.
			if (errorInfoList.size() > 0) {
				for (PerfSumCalErrorInfo errorInfo : errorInfoList) {
					// 操作错误消息追加 名称 + 工号
					DynamicObject evalInfoDy = evalDyMap.get(errorInfo.getEvalObjId());
					message.append(MessageFormat.format("{0}（{1}）：{2}", evalInfoDy.getString("employee.name"),
							evalInfoDy.getString("employee.empnumber"), errorInfo.getErrorMsg()))
							.append("\r\n");
					failureCount++;
				}
			}

		}
		return failureCount;
	}

	/**
	 * Picks the score system and summary level that ending the summary writes into fsopscoresystem
	 * and floplevel. When isDependentSummary is true, only the flow is read. The flow's score
	 * system is used if ismpsopexchange or ismplevelexchange is set, and the flow's level only
	 * with ismplevelexchange; with neither flag the map is empty and both fields are written as
	 * null. Otherwise the score system always comes from the form. With ismplevelexchange, the
	 * level comes from the form when mplevelset is SAME_AS_ASSESSFORM and from the flow otherwise.
	 */
	private Map<String, Long> reqPerfSumScoreAndLevel(DynamicObject activityDy) {

		Map<String, Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);

		long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
		boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);
		DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
		Boolean isMpSopExchange = perfWorkFlowDy.getBoolean("ismpsopexchange");
		Boolean isMpLevelExchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
		String mpLevelSet = perfWorkFlowDy.getString("mplevelset");
		Long scoreSystemIdByFlow = perfWorkFlowDy.getLong("scoresystem.id");
		Long sumPerfLevelIdByFlow = perfWorkFlowDy.getLong("sumperflevel.id");
		if (isAloneSum) {
			if (isMpSopExchange) {
				scoreAndLevelMap.put("scoreSystem", scoreSystemIdByFlow);
			}
			if (isMpLevelExchange) {
				scoreAndLevelMap.put("scoreSystem", scoreSystemIdByFlow);
				scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdByFlow);
			}
			return scoreAndLevelMap;
		}

		long assessFormId = activityDy.getLong("assessform.id");
		DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);

		Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
		scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);

		if (isMpLevelExchange) {
			if (HRStringUtils.isNotEmpty(mpLevelSet) && mpLevelSet.equals(MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode())) {
				Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
				scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);
				return scoreAndLevelMap;
			}
			scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdByFlow);
		}
		return scoreAndLevelMap;
	}

	/**
	 * 获取业务流程/考核表单中的sop精度和舍入规则
	 */
	public Map<String, String> requireNumaccuracyAndScaletype(Long activityId) {
		Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(16);
		// These defaults, precision "2" and ROUND_HALF_UP, are returned unchanged when the
		// activity is not found or has no flow.
		String numaccuracy = "2";
		String scaletype = ScalaTypeEnum.ROUND_HALF_UP.getValue();
		paramMap.put("numaccuracy", numaccuracy);
		paramMap.put("scaletype", scaletype);
		DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
		if (HRObjectUtils.isEmpty(activityDy)) {
			return paramMap;
		}
		DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
		if (perfworkflowObj != null) {
			// 通过业务流程获取汇总结果
			long perfworkFlowId = perfworkflowObj.getLong("id");

			// A true result takes mpnumaccuracy and mpscaletype from the flow. A false result
			// takes numaccuracy and scaletype from the activity's assessment form.
			boolean isDependentSummary = new ActEvalObjManageDomainService().isDependentSummary(perfworkFlowId);
			if (isDependentSummary) {
				// 非依赖数据源汇总，走业务流程的汇总结果小数点精度和舍入规则
				DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfworkFlowId);
				numaccuracy = perfWorkFlowDy.getString("mpnumaccuracy");
				scaletype = perfWorkFlowDy.getString("mpscaletype");
			} else {
				// 依赖数据源汇总,走考核表单的汇总结果小数点精度和舍入规则
				long assessFormId = activityDy.getLong("assessform.id");
				DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
				// If the form is missing, the defaults set above are kept.
				if (!HRObjectUtils.isEmpty(assessForm)) {
					numaccuracy = assessForm.getString("numaccuracy");
					scaletype = assessForm.getString("scaletype");
				}
			}
		}
		// A blank value from the flow or form falls back to the default, so an empty mpnumaccuracy
		// still yields "2". The value must be a numeric string, because dealEndEvalSum passes it
		// to Integer.parseInt.
		paramMap.put("numaccuracy", HRStringUtils.isEmpty(numaccuracy) ? "2" : numaccuracy);
		paramMap.put("scaletype",
				HRStringUtils.isEmpty(scaletype) ? ScalaTypeEnum.ROUND_HALF_UP.getValue() : scaletype);
		return paramMap;
	}

	/**
	 * Serves both reset paths. When isAloneSum, the isDependentSummary result, is true, it returns
	 * an empty map, so the reset writes null score system and level. Otherwise both values come
	 * from the assessment form, and the flow's exchange flags are not consulted.
	 */
	private Map<String, Long> reqFormScoreAndLevel(DynamicObject activityDy, boolean isAloneSum) {

		Map<String, Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);

		if (isAloneSum) {
			return scoreAndLevelMap;
		}

		long assessFormId = activityDy.getLong("assessform.id");
		DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);

		Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
		scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);

		Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
		scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);

		return scoreAndLevelMap;
	}

	/**
	 * 结束评估汇总
	 */
	public int dealEndEvalSum(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
		if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
			return 0;
		}

		int failureCount = 0;
		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
		DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();

		// The activity, score system and level, precision and rounding, and last-node flag are
		// read once and applied to every row in the loop.
		DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
		Map<String, Long> scoreAndLevelMap = this.reqPerfSumScoreAndLevel(activityDy);

		Map<String, String> paramMap = this.requireNumaccuracyAndScaletype(activityId);
		String numaccuracy = paramMap.get("numaccuracy");
		String scaletype = paramMap.get("scaletype");

		// This flag decides below whether an ended row closes its assessment or stays on the
		// summary node.
		boolean isLastNode = new AssessActivityEntityService().isLastNode(activityId , nodeIndex);

		// Every row and activity record in the call gets the same user and timestamp.
		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();

		for (DynamicObject evalDy : evalDyArr) {
			evalDy.getInt("nodeindex");
			Boolean isMpCalc = evalDy.getBoolean("ismpcalc");// 自动生成sop标识:true-是,false-否

			String mpsopgenway = evalDy.getString("mpsopgenway");
			// A line break is added only when the message already has text, so the first error
			// carries no leading blank line.
			if (PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalDy)) {
				//计算单个评估对象是否存在“待汇总”队列中，如果不存在，则跳过当前数据处理
				if(StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("{0}（{1}）：“结果汇总>待汇总”列表中找不到该评估对象，请检查后再执行。",
						"PerfSumDomainService_0", "opmc-epa-business",
						new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }));
				failureCount++;
				continue;
			}

			// A row can be ended only if its result was auto-calculated (ismpcalc) or produced by
			// result modification or result import. Any other row is rejected as having no summary
			// result.
			if (!isMpCalc && !MpSopGenWayEnum.RESULT_MODIFY.getCode().equals(mpsopgenway)
					&& !MpSopGenWayEnum.RESULT_IMPORT.getCode().equals(mpsopgenway)) {
				//评估对象未“自动生成sop”且不是“结果修正生成”或“结果导入生成”则提示“没有汇总结果，不支持结束汇总”
				if(StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("{0}（{1}）：没有汇总结果，不支持结束汇总。",
						"PerfSumDomainService_2", "opmc-epa-business",
						new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }));
				failureCount++;
				continue;
			} 
			
			//生成评估对象历史活动
			activityRecordDyColl.add(addActivityRecord(nodeIndex, evalDy, date, userId));
			
			// 更新计算标识，更新单据状态
			evalDy.set("modifier", userId);
			evalDy.set("modifytime", date);
			BigDecimal mpsop = evalDy.getBigDecimal("mpsop");
			// The summary score is rounded to the configured precision before it becomes the final
			// score. For example, 87.456 with "2" and ROUND_HALF_UP becomes 87.46. A null score
			// stays null.
			mpsop = null == mpsop ? null : mpsop.setScale(Integer.parseInt(numaccuracy), ScalaTypeEnum.get(scaletype).getType());
			evalDy.set("fsop", mpsop);
			// The final level is copied from mplop as it is, and the final source is recorded as
			// the literal "mpsop".
			evalDy.set("flop", evalDy.get("mplop"));
			evalDy.set("fsopsource", "mpsop");
			evalDy.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
			evalDy.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
			evalDy.set("mpsopendway", MpSopEndWayEnum.END_SUMMARY.getCode());
			// On the last node the assessment is marked completed, its node fields are cleared and
			// completetime is stamped. On any other node the row stays on the PERF_SUM node with
			// MPED status at the given index.
			if (isLastNode){
                // 最后一个考核节点，流程闭环操作
                evalDy.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalDy.set("assessnode", null);
                evalDy.set("nodeindex", null);
                evalDy.set("nodestatus", null);
				evalDy.set("completetime", date);
            } else {
                evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                evalDy.set("nodeindex", nodeIndex);
                evalDy.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
                evalDy.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
            }

			evalDyColl.add(evalDy);

		}

		// Evaluation objects and history records are saved in one transaction. On any exception
		// the message is logged, the transaction is rolled back, and the error is rethrown as
		// KDBizException. The handle is closed in finally either way. Rejected rows are never
		// saved.
		if (evalDyColl.size() > 0) {
			TXHandle txhandle = TX.required();
			try {
				new ActivityEvaluationObjectEntityService().save(evalDyColl);
				new ActivityObjRecordEntityService().save(activityRecordDyColl);
			} catch (Exception exc) {
				log.error("dealEndEvalSum -- e :{}", exc.getMessage());
				txhandle.markRollback();
				throw new KDBizException(exc, BosErrorCode.systemError);
			} finally {
				txhandle.close();
			}

		}

		return failureCount;
	}

	/**
	 * 接口调用重置评估对象
	 */
	public boolean dealResetEvalSumByInter(List<Long> evalId, Long activityId) {
		// Returns false for an empty id list or a null or zero activity. Otherwise it returns
		// true, even when no row matches.
		if (CollectionUtils.isEmpty(evalId) || null == activityId || 0L == activityId) {
			return Boolean.FALSE;
		}
		
		// Restricting by activity means ids that belong to other activities are ignored rather
		// than reset.
		QFilter evalFilter = new QFilter("activity", "=", activityId);
		evalFilter.and("id", "in", evalId);
		// The select list names every field the loop below reads or overwrites.
		DynamicObject[] evalDyArr = new ActivityEvaluationObjectEntityService().query(
				"id,nodeindex,assessstaus,nodestatus,assessnode,creator, createtime, modifier,modifytime, completetime , sop, lop , fsop,flop ,fsopsource,"
						+ "fsopscoresystem,floplevel,mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource",
				new QFilter[] { evalFilter });

		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		DynamicObject activityDy = assessActivityEntityService.queryActivityPAssessNode(activityId);
		// Unlike dealResetEvalSum, no per-row eligibility check is made here, so every matched row
		// is reset.
		long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
		boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);
		Map<String, Long> scoreAndLevelMap = this.reqFormScoreAndLevel(activityDy, isAloneSum);
		
		// The node index is taken from the activity's PERF_SUM node rather than from the caller.
		// The index 1 marks it as the first node.
		int nodeIndex = assessActivityEntityService.queryNodeIndexByActivityNodeId(activityDy,NodeTabMapEnum.PERF_SUM.getNodeId());
        Long preAssessNodeId = assessActivityEntityService.queryPreNodeIdByActivityNodeId(activityDy,NodeTabMapEnum.PERF_SUM.getNodeId());
        
		boolean isFirstNode = (nodeIndex == 1);
		
		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);

		// Every row first has its summary result and summary metadata wiped, and the final result
		// falls back to sop/lop. The node fields are then chosen by iscurperiod and by whether
		// PERF_SUM is the first node.
		for (DynamicObject evalDy : evalDyArr) {
			// 判断对象是否当前周期
			Boolean isCurPeriod = evalDy.getBoolean("iscurperiod");
			
			//重置时，清空汇总结果
			evalDy.set("mpsop", null);
			// mplop is set to an empty string here, whereas the clear methods further down set it
			// to null.
			evalDy.set("mplop", "");
			evalDy.set("fsop", evalDy.get("sop"));
			evalDy.set("flop", evalDy.get("lop"));
			if(isAloneSum) {
				//自主汇总：最终结果来源置空
				evalDy.set("fsopsource", null);
			}else {
				//依赖汇总：最终结果来源为sop
				evalDy.set("fsopsource", "sop");
			}
			
			//重置时清空/修改以下字段
			evalDy.set("ismpcalc", Boolean.FALSE);
			evalDy.set("modifier", userId);
			evalDy.set("modifytime", date);
			evalDy.set("mpsopendway", null);
			evalDy.set("mpsopgenway", null);
			evalDy.set("mpsopflag", null);
			evalDy.set("completetime",null);
			evalDy.set("mpcalcerrmsg",null);
			evalDy.set("ismprmodify",Boolean.FALSE);
			evalDy.set("mpgroup",null);
			evalDy.set("mprsource",null);
			evalDy.set("mprule",null);
			evalDy.set("mprealrule",null);
			
			// 第一个考核节点，单据状态：已加入；其他节点，单据状态：处理中
			if (isFirstNode) {
				evalDy.set("assessstaus", AssessStausEnum.JOINED.getStatus());
			}else {
				evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
			}
			// A row outside the current period returns to PERF_SUM in MPING status with no score
			// system or level.
			if (!isCurPeriod) { 
				//不是当前周期，回到结果汇总节点的汇总中状态
				evalDy.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
				evalDy.set("nodeindex", nodeIndex);
				evalDy.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
				evalDy.set("fsopscoresystem", null);
				evalDy.set("floplevel", null);
			}
			
            // A current-period row gets the form's score system and level, which are null when
            // isAloneSum. At the first node its node fields are cleared. At node 3, for example,
            // it returns to the previous node with index 2 and nodestatus "30".
            if (isCurPeriod) {
                //当前周期：评分制和绩效等级取考核表单（自主汇总时为空）
				evalDy.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
				evalDy.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
				
				if(isFirstNode) {
					//第一个考核节点(第一次迭代)，考核节点，状态，节点递进置空
                    evalDy.set("assessnode", null);
                    evalDy.set("nodeindex", null);
                    evalDy.set("nodestatus", null);
				}else {
					// 非第一个节点，重置后考核节点，状态，节点递进保持上一个节点
                    evalDy.set("assessnode", preAssessNodeId);
                    evalDy.set("nodeindex", nodeIndex - 1);
                    evalDy.set("nodestatus", "30");
				}
			}

			// These ids drive the deletions below, so only rows actually reset lose their records.
			evalIdList.add(evalDy.getLong("id"));
			evalDyColl.add(evalDy);
		}

		// Saves the reset rows, then deletes this activity's history and score records on the MPED
		// node for those objects. That is the node addActivityRecord stamps when a summary is
		// ended. Finally it deletes the evaluation-object-sourced calculation items, all in one
		// transaction.
		if (evalIdList.size() > 0) {
			TXHandle txhandle = TX.required();
			try {
				new ActivityEvaluationObjectEntityService().save(evalDyColl);

				// 评分活动记录、历史评分记录删除
				QFilter recordFilter = new QFilter("actevalobj", "in", evalIdList);
				recordFilter.and("activity", "=", activityId);
				recordFilter.and("assessnode", "=", AssessNodeStatusEnum.MPED.getNodeId());
				new ActivityObjRecordEntityService().deleteByFilter(new QFilter[] { recordFilter });
				new ObjsetScoreRecordDomainService().deleteByFilter(new QFilter[] { recordFilter });
				// 汇总计算项删除
				QFilter mpCalcItemFilter = new QFilter("evaobj", "in", evalIdList);
				mpCalcItemFilter.and("datasource", "=", PerfSumDataSourceEnum.EVAL_OBJ.getCode());
				new MpCalcItemEntityService().deleteByFilter(new QFilter[] { mpCalcItemFilter });
			} catch (Exception exc) {
				txhandle.markRollback();
				log.error("dealResetEvalSumByInter -- e :{}", exc.getMessage());
				throw new KDBizException(exc, BosErrorCode.systemError);
			} finally {
				txhandle.close();
			}

		}

		return Boolean.TRUE;

	}

	/**
	 * 重置当前节点评估对象状态
	 */
	public int dealResetEvalSum(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
		// When HRObjectUtils.isEmpty reports either argument empty, nothing is reset and zero
		// failures are returned.
		if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
			return 0;
		}

		int failureCount = 0;
		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();

		AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
		DynamicObject activityDy = assessActivityEntityService.queryActivityPAssessNode(activityId);
		long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
		boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);
		Map<String, Long> scoreAndLevelMap = this.reqFormScoreAndLevel(activityDy, isAloneSum);

		boolean isFirstNode = (nodeIndex == 1);
		// The previous node is looked up relative to the activity's PERF_SUM node, while
		// isFirstNode and the index written below use the caller's nodeIndex.
		Long preAssessNode = assessActivityEntityService.queryPreNodeIdByActivityNodeId(activityDy,
				NodeTabMapEnum.PERF_SUM.getNodeId());
		int maxNodeIndex = assessActivityEntityService.queryMaxNodeIndexByActivity(activityDy);
		// The caller's node counts as last when it equals the activity's highest node index.
		boolean isLastNode = (maxNodeIndex == nodeIndex);

		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);
		
		for (DynamicObject evalDy : evalDyArr) {
			Boolean isCurPeriod = evalDy.getBoolean("iscurperiod");
			// On the last node, a row whose result sync status is ARCHIVED cannot be reset.
			if (isLastNode && StringUtils.equals(evalDy.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
				//最后节点 绩效结果已归档的，不允许重置
				if(StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("{0}（{1}）：绩效结果已归档，不支持重置。",
						"PerfSumDomainService_3", "opmc-epa-business",
						new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }));
				
				failureCount++;
				continue;
			}
			// On any other node, a row can be reset only while it is still on PERF_SUM in MPED
			// status. A row already moved to a later node, or already reset, is rejected. This
			// check is skipped on the last node.
			if (!isLastNode && (!NodeTabMapEnum.PERF_SUM.getNodeId().equals(evalDy.get("assessnode.id"))
					|| !AssessNodeStatusEnum.MPED.getStatus().equals(evalDy.get("nodestatus")))) {
				//非最后节点 <不在当前考核节点 或 不是当前考核节点的汇总完成状态>，不允许重置
				if (StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("{0}（{1}）：已进入其它“考核步骤”或已被“重置”，不支持重置。",
						"PerfSumDomainService_4", "opmc-epa-business",
						new Object[] { evalDy.getString("employee.name"), evalDy.getString("employee.empnumber") }));
				
				failureCount++;
				continue;
			}
			
			//重置时清空/修改以下字段
			evalDy.set("mpsop", null);
			evalDy.set("mplop", "");
			evalDy.set("fsop", evalDy.get("sop"));
			evalDy.set("flop", evalDy.get("lop"));
			if(isAloneSum) {
				//自主汇总：最终结果来源置空
				evalDy.set("fsopsource", null);
			}else {
				//依赖汇总：最终结果来源为sop
				evalDy.set("fsopsource", "sop");
			}
			evalDy.set("ismpcalc", Boolean.FALSE);
			evalDy.set("modifier", userId);
			evalDy.set("modifytime", date);
			evalDy.set("mpsopendway", null);
			evalDy.set("mpsopgenway", null);
			evalDy.set("mpsopflag", null);
			evalDy.set("completetime",null);
			evalDy.set("mpcalcerrmsg",null);
			evalDy.set("ismprmodify",Boolean.FALSE);
			evalDy.set("mpgroup",null);
			evalDy.set("mprsource",null);
			evalDy.set("mprule",null);
			evalDy.set("mprealrule",null);
			
			if (isFirstNode) {
				evalDy.set("assessstaus", AssessStausEnum.JOINED.getStatus());
			}else {
				evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
			}
			// The node placement follows the same iscurperiod and first-node rules as the
			// interface reset.
			if (!isCurPeriod) { 
				//不是当前周期，回到结果汇总节点的汇总中状态
				evalDy.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
				evalDy.set("nodeindex", nodeIndex);
				evalDy.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
				evalDy.set("fsopscoresystem", null);
				evalDy.set("floplevel", null);
			}
			
			if (isCurPeriod) {
				//当前周期：评分制和绩效等级取考核表单（自主汇总时为空）
				evalDy.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
				evalDy.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
				if (isFirstNode) {
					//第一个考核节点(第一次迭代)，考核节点，状态，节点递进置空
                    evalDy.set("assessnode", null);
                    evalDy.set("nodeindex", null);
                    evalDy.set("nodestatus", null);
				} else {
					// 非第一个节点，重置后考核节点，状态，节点递进保持上一个节点
                    evalDy.set("assessnode", preAssessNode);
                    evalDy.set("nodeindex", nodeIndex - 1);
                    evalDy.set("nodestatus", "30");
                }
			}

			// Only rows that passed both checks are collected for the save and the deletions.
			evalIdList.add(evalDy.getLong("id"));
			evalDyColl.add(evalDy);
		}

		// The save and deletions match dealResetEvalSumByInter and are rolled back together on
		// failure.
		if (evalIdList.size() > 0) {
			TXHandle txhandle = TX.required();
			try {
				new ActivityEvaluationObjectEntityService().save(evalDyColl);

				// 评分活动记录、历史评分记录删除
				QFilter recordFilter = new QFilter("actevalobj", "in", evalIdList);
				recordFilter.and("activity", "=", activityId);
				recordFilter.and("assessnode", "=", AssessNodeStatusEnum.MPED.getNodeId());
				new ActivityObjRecordEntityService().deleteByFilter(new QFilter[] { recordFilter });
				new ObjsetScoreRecordDomainService().deleteByFilter(new QFilter[] { recordFilter });
				// 汇总计算项删除
				QFilter mpCalcItemFilter = new QFilter("evaobj", "in", evalIdList);
				mpCalcItemFilter.and("datasource", "=", PerfSumDataSourceEnum.EVAL_OBJ.getCode());
				new MpCalcItemEntityService().deleteByFilter(new QFilter[] { mpCalcItemFilter });
			} catch (Exception exc) {
				txhandle.markRollback();
				log.error("dealResetEvalSum -- e :{}", exc.getMessage());
				throw new KDBizException(exc, BosErrorCode.systemError);
			} finally {
				txhandle.close();
			}

		}

		// Rejected rows are reported only through the message and this count. They are never
		// saved.
		return failureCount;
	}

	/**
	 * 清除汇总过程写入的汇总数据
	 */
	public boolean clearPerfSumData(Long activityId) {
		// Selects every evaluation object of the activity, with no node or status filter.
		QFilter evalFilter = new QFilter("activity", "=", activityId);
		DynamicObject[] evalDyArr = new ActivityEvaluationObjectEntityService().query(
				"id  , mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource",
				new QFilter[] { evalFilter });

		// Only the calculation output fields are cleared. Fields such as fsop, mpsopendway, mprule
		// and the node fields keep their values.
		for (DynamicObject evalDy : evalDyArr) {
			evalDy.set("mpsop", null);
			evalDy.set("mplop", null);
			evalDy.set("mpcalcerrmsg", null);
			evalDy.set("ismpcalc", Boolean.FALSE);
			evalDy.set("mpsopgenway", null);
			evalDy.set("mpsopflag", null);
		}

		// Saves only when rows were found. The method returns true in every case that does not
		// throw.
		if (evalDyArr.length > 0) {
			new ActivityEvaluationObjectEntityService().save(evalDyArr);
		}

		return Boolean.TRUE;
	}

	/**
	 * 仅清除依赖方案汇总数据
	 */
	public boolean clearPerfSumDataSyncScheme(Long activityId) {
		QFilter evalFilter = new QFilter("activity", "=", activityId);
		// Limits the clear to rows whose result source is FORM_ACTIVITY. Because mprsource itself
		// is nulled below, a second call on the same activity finds none of these rows.
		evalFilter.and("mprsource", "=", MprSourceEnum.FORM_ACTIVITY.getCode());
		DynamicObject[] evalDyArr = new ActivityEvaluationObjectEntityService().query(
				"id  , mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource",
				new QFilter[] { evalFilter });

		for (DynamicObject evalDy : evalDyArr) {
			evalDy.set("mpsop", null);
			evalDy.set("mplop", null);
			evalDy.set("mpcalcerrmsg", null);
			evalDy.set("mpsopflag", null);
			evalDy.set("ismpcalc", Boolean.FALSE);
			evalDy.set("mpsopgenway", null);
			// Beyond what clearPerfSumData clears, this also clears mprealrule and mprsource.
			evalDy.set("mprealrule", null);
			evalDy.set("mprsource", null);
		}

		if (evalDyArr.length > 0) {
			new ActivityEvaluationObjectEntityService().save(evalDyArr);
		}

		return Boolean.TRUE;
	}

	/**
	 * 添加 评估对象的 绩效活动记录
	 */
	private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
		// Builds the MPED-node history record for an ended summary without saving it;
		// dealEndEvalSum saves it in its transaction. The reset methods delete records by this
		// same node id.
		log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
		DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
		activityRecord.set("actevalobj", evaluationObj.getLong("id"));// 评估对象id
		activityRecord.set("assessnode", AssessNodeStatusEnum.MPED.getNodeId()); // 考核节点:考核结果-待汇总
		activityRecord.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus()); // 考核节点:考核结果-待汇总：完成汇总
		activityRecord.set("nodeindex", nodeIndex);
		activityRecord.set("endtime", date);
		activityRecord.set("starttype", "20");// 开始方式
		// Period, year, activity and organization are copied from the evaluation object, so the
		// row passed in must have those fields loaded.
		activityRecord.set("assessperiod", evaluationObj.getString("assessperiod")); // 评估周期 id
		activityRecord.set("assessyear", evaluationObj.getInt("assessyear")); // 评估年度
		activityRecord.set("activity", evaluationObj.getLong("activity.id")); // 评估活动
		activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));// 绩效组织
		activityRecord.set("creator", userId); // 创建人
		activityRecord.set("createtime", date);// 创建时间
		activityRecord.set("modifier", userId); // 修改人
		activityRecord.set("modifytime", date);
		log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
		return activityRecord;
	}
}
