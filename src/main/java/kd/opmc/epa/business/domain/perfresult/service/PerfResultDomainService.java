/*
 * Builds performance result records for an assessment activity, saves them, and mirrors them to
 * hrpi_perfresult. The array overload of savePerfResult reads the activity and its assess form. It
 * gathers processed, non-co-task summary-area and adjustment entries for each evaluation object
 * and packs each object into a PerfResultBo. The list overload turns these Bos into
 * epa_performanceresult objects and fills their level-result and overall-result entries. It can
 * add a second natural-year record, then injects numbers and saves everything in one batch. The
 * sync methods upsert or delete mirror rows matched by number, and the rest are cycle-type and
 * result-entry lookups.
 */
package kd.opmc.epa.business.domain.perfresult.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.hbss.entityservice.CycleTypeEntityService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.perfresult.entity.OverAllResultEntityBo;
import kd.opmc.epa.business.domain.perfresult.entity.PerfResultBo;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.OperationServiceUtil;

public class PerfResultDomainService {

    /**
     * Shared logger. When inputs are empty or a level lookup is incomplete, the save paths log and
     * return instead of throwing.
     */
    private static final Log LOG = LogFactory.getLog(PerfResultDomainService.class);

    /**
     * Dotted property paths read from the loaded assess form to get the summary perf level id and
     * the score system id.
     */
    private static final String SUMPERFLEVEL_ID = "sumperflevel.id";
    private static final String SCORESYSTEM_ID = "scoresystem.id";

    /**
     * Resolves the service through ServiceFactory rather than constructing it, so callers use
     * whatever instance the factory hands out.
     */
    public static PerfResultDomainService getInstance() {
        return ServiceFactory.getService(PerfResultDomainService.class);
    }


    /**
     * 保存绩效结果分录
     *
     * @param evalObjs   EPA评估对象绩效数据
     * @param activityId 评估活动id
     */
    public void savePerfResult(DynamicObject[] evalObjs, Long activityId) {
        // A null or empty array ends the call with only a log entry; nothing is queried or saved.
        if (ObjectUtils.isEmpty(evalObjs)) {
            LOG.error("evalObjs is empty");
            return;
        }
        // activityId is unboxed into queryActivity's long parameter, so a null id throws before
        // this check is reached.
        DynamicObject activity = queryActivity(activityId);
        if (ObjectUtils.isEmpty(activity)) {
            // 没有评估活动数据，直接返回
            LOG.error("activity is null");
            return;
        }
        // Objects whose assessstaus equals the Exited status are dropped here and never reach any
        // later query or result. If every object has exited, the list overload receives an empty
        // Bo list and returns.
        List<DynamicObject> evalObjList = Arrays.stream(evalObjs).filter(evalObj -> !HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.Exited.getStatus())).collect(Collectors.toList());
        String numaccuracy = null;
        String scaletype = null;
        Long scoresystemId = 0L;
        Long sumperflevelId = 0L;
        // Without an assess form the defaults stay in place: no precision string, no scale type,
        // and 0 for both the score system id and the summary perf level id.
        if (activity.getDynamicObject("assessform") != null) {
            DynamicObject assessForm = activity.getDynamicObject("assessform");
            // The form reference on the activity is reloaded in full because numaccuracy,
            // scaletype and the two dotted ids are read from the loaded form.
            assessForm = new AssessFormEntityService().loadSingle(assessForm.getPkValue());
            numaccuracy = assessForm.getString("numaccuracy");
            scaletype = assessForm.getString("scaletype");
            scoresystemId = assessForm.getLong(SCORESYSTEM_ID);
            sumperflevelId = assessForm.getLong(SUMPERFLEVEL_ID);
        }
        // Six decimal places apply when the form gives no precision. A non-numeric numaccuracy
        // throws NumberFormatException.
        int numAccuracy = 6;
        if (StringUtils.isNotBlank(numaccuracy)) {
            numAccuracy = Integer.parseInt(numaccuracy);
        }
        // Scale type "10" selects UP, "20" selects DOWN, and anything else, including null,
        // selects HALF_UP. The ordinal is passed to the int form of BigDecimal.setScale; this
        // works because RoundingMode ordinals match the legacy ROUND_ constants. Example: fsop
        // 85.124 at precision 2 gives 85.13 under UP, 85.12 under DOWN and 85.12 under HALF_UP.
        int roundingMode = StringUtils.equals(scaletype, "10") ? RoundingMode.UP.ordinal() : StringUtils.equals(scaletype, "20") ? RoundingMode.DOWN.ordinal() : RoundingMode.HALF_UP.ordinal();
        List<PerfResultBo> perfResultBos = new ArrayList<>(16);
        List<Long> objIds = evalObjList.stream().map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
        // One query fetches the summary-area rows for all remaining objects of this activity.
        // Grouping them by actevalobj id lets the loop below use map lookups instead of one query
        // per object.
        DynamicObject[] allSumAreaDy = new ObjSumAreaInsEntityService().query("actevalobj,eval,flowrutask.taskstatus,flowrutask.iscotask,flowrutask.flowrurole,modifytime",
                new QFilter[]{new QFilter("actevalobj", QCP.in, objIds),
                        new QFilter("activity", QCP.equals, activity.getLong("id"))});
        Map<Long, List<DynamicObject>> sumAreaMap = Arrays.stream(allSumAreaDy).collect(
                Collectors.groupingBy(area -> area.getLong("actevalobj.id")));
        // Adjustment records are fetched and grouped the same way; their evaluation text is held
        // in ins rather than eval.
        DynamicObject[] allAdjustRecords = new EvalAdjustmentEntityService().query("actevalobj,ins,flowrutask.taskstatus,flowrutask.iscotask,flowrutask.flowrurole, modifytime",
                new QFilter[]{new QFilter("actevalobj", QCP.in, objIds),
                        new QFilter("activity", QCP.equals, activity.getLong("id"))});
        Map<Long, List<DynamicObject>> adjustRecordMap = Arrays.stream(allAdjustRecords).collect(
                Collectors.groupingBy(area -> area.getLong("actevalobj.id")));
        for (DynamicObject evalObj : evalObjList) {
            // 整体结果分录
            List<DynamicObject> sumAreaDys = sumAreaMap.get(evalObj.getLong("id"));
            List<OverAllResultEntityBo> overAllResultBos = new ArrayList<>(10);
            // An object with no summary-area rows simply contributes no overall entries from this
            // source.
            if (!ObjectUtils.isEmpty(sumAreaDys)) {
                for (DynamicObject object : sumAreaDys) {
                    // Only tasks whose status code maps to PROCESSED and that are not co-tasks are
                    // kept. Pending or co-handled evaluations therefore never appear in the
                    // overall result entry.
                    if (FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(object.getString("flowrutask.taskstatus")) == FlowRuTaskStatusEnum.PROCESSED
                            && !object.getBoolean("flowrutask.iscotask")) {
                        OverAllResultEntityBo overAllResultBo = new OverAllResultEntityBo();
                        overAllResultBo.setEval(object.getString("eval"));
                        overAllResultBo.setHandlerId(object.getLong("flowrutask.handler.id"));
                        overAllResultBo.setRoleTypeId(object.getLong("flowrutask.flowrurole.id"));
                        overAllResultBo.setOverallTime(object.getDate("modifytime"));
                        overAllResultBos.add(overAllResultBo);
                    }
                }
            }
            List<DynamicObject> adjustRecords = adjustRecordMap.get(evalObj.getLong("id"));
            if (!ObjectUtils.isEmpty(adjustRecords)) {
                for (DynamicObject object : adjustRecords) {
                    if (FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(object.getString("flowrutask.taskstatus")) == FlowRuTaskStatusEnum.PROCESSED
                            && !object.getBoolean("flowrutask.iscotask")) {
                        OverAllResultEntityBo overAllResultBo = new OverAllResultEntityBo();
                        overAllResultBo.setEval(object.getString("ins"));
                        overAllResultBo.setHandlerId(object.getLong("flowrutask.handler.id"));
                        overAllResultBo.setRoleTypeId(object.getLong("flowrutask.flowrurole.id"));
                        overAllResultBo.setOverallTime(object.getDate("modifytime"));
                        overAllResultBos.add(overAllResultBo);
                    }
                }
            }

            // Identity, org and file fields come from the evaluation object and the scheme comes
            // from the activity. The form's summary perf level id and score system id are the same
            // for every object.
            PerfResultBo perfResultBo = new PerfResultBo();
            perfResultBo.setName(evalObj.getString("perffilev.employee.name"));
            perfResultBo.setEmployeeId(evalObj.getLong("employee.id"));
            perfResultBo.setAffiliateAdminOrgId(evalObj.getLong("affiliateadminorg.id"));
            perfResultBo.setPerfFileId(evalObj.getLong("perffile.id"));
            perfResultBo.setPerfFileVid(evalObj.getLong("perffilev.id"));
            perfResultBo.setActivityId(evalObj.getLong("activity.id"));
            perfResultBo.setSchemeId(activity.getLong("scheme.id"));
            perfResultBo.setAssessLevel(evalObj.getString("flop"));
            perfResultBo.setFromPerfLevelId(sumperflevelId);
            perfResultBo.setOverAllResultEntityBos(overAllResultBos);
            BigDecimal fsopVal = evalObj.getBigDecimal("fsop");
            // A null fsop becomes zero; otherwise it is rounded with the precision and mode chosen
            // above. The list overload sets the saved record's score from the evaluation object's
            // fsop rather than from this Bo value.
            perfResultBo.setScore(fsopVal != null ? fsopVal.setScale(numAccuracy, roundingMode) : BigDecimal.ZERO);
            perfResultBo.setFormRuleScoreId(scoresystemId);
            perfResultBo.setRulescore(evalObj.getLong("fsopscoresystem.id"));
            perfResultBo.setPerflevel(evalObj.getLong("floplevel.id"));
            perfResultBo.setPmdOrgId(evalObj.getLong("perffile.pmdorg.id"));
            perfResultBos.add(perfResultBo);
        }
        // All Bos are passed along with the activity and the filtered object list. The list
        // overload needs these for node flags, current-period checks and raw score and level
        // fields.
        savePerfResult(perfResultBos, activity, evalObjList);
    }

    /**
     * 保存绩效结果分录
     *
     * @param perfResultBos 绩效结果实体类集合
     */
    public void savePerfResult(List<PerfResultBo> perfResultBos, DynamicObject activity, List<DynamicObject> evalObjList) {
        // An empty Bo list, for example when every object had exited, ends with a log entry and no
        // save.
        if (ObjectUtils.isEmpty(perfResultBos)) {
            LOG.error("perfResultBos is null");
            return;
        }
        // These four activity flags, together with the workflow node flags below, decide which
        // records are produced. They feed isSop for current-period records, the condition for
        // non-current records, and the natural-year block.
        boolean isYearSum = activity.getBoolean("isneedmpgenway");
        // 是否生成扩展参照标尺
        boolean isGenExtMpSop = activity.getBoolean("isgenextmpsop");
        // 周期类型
        String mpSopCategory = activity.getString("mpsopcategory");
        // 生成方式
        String mpGenWay = activity.getString("mpgenway");

        // 加载工作流节点配置
        //获取绩效流程配置-绩效环节配置
        DynamicObject workFlowDy = new AssessActivityDomainService().queryPerfWorkFlow(activity.getLong("id"));
        // isExistSum is true only when the MPED node is present and marked isshow; isExistAssess
        // works the same way for the EVALUATED node.
        DynamicObjectCollection nodeEntry = workFlowDy.getDynamicObjectCollection("entryentity");
        boolean isExistSum = nodeEntry.stream().anyMatch(nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.MPED.getNodeId()
                && nodeInfo.getBoolean("isshow"));
        boolean isExistAssess = nodeEntry.stream().anyMatch(nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.EVALUATED.getNodeId()
                && nodeInfo.getBoolean("isshow"));

        // Current-period objects are identified by their perffilev id, which is also the key used
        // to match Bos to evaluation objects.
        Set<Long> curPeriodPerfFiles = evalObjList.stream().filter(obj -> obj.getBoolean("iscurperiod"))
                .map(obj -> obj.getLong("perffilev.id")).collect(Collectors.toSet());
        // On duplicate perffilev ids the first object wins, so every Bo for that version reads its
        // score and level fields from that one object.
        Map<Long, DynamicObject> evalObjMap = evalObjList.stream().collect(Collectors.toMap(obj -> obj.getLong("perffilev.id"),
                Function.identity(),
                (v1, v2) -> v1));

        List<DynamicObject> perfResultListOfAssess = new ArrayList<>(16);

        // isSop needs all six conditions: year summary on, extended scale generation on, both
        // nodes shown, category equal to the YEAR ref, and generation way "1". Only then are
        // current-period records switched to the form's rule score, sop, form perf level and lop.
        boolean isSop = isYearSum && isGenExtMpSop && isExistSum && isExistAssess
                && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())
                && HRStringUtils.equals(mpGenWay, "1");

        Set<Long> perfvIds = evalObjMap.keySet();
        // Perf file versions are loaded in one call. copyProperties skips cycle type, year, period
        // and audit fields for any Bo whose version is missing from this map.
        DynamicObject[] perfvList = new AssessActivityDomainService().getPerffileListByIds(new ArrayList<>(perfvIds));
        Map<Long, DynamicObject> perfvMap = Arrays.stream(perfvList).collect(Collectors.toMap(perf -> perf.getLong("id"),
                Function.identity(),
                (v1, v2) -> v1));
        // Each Bo yields at most one record in this loop, plus possibly one more from the
        // natural-year block.
        for (PerfResultBo perfResultBo : perfResultBos) {
            // 区分本期、非本期绩效结果
            if (curPeriodPerfFiles.contains(perfResultBo.getPerfFileVid())) {
                //本期数据
                // 生成绩效结果
                DynamicObject perfResultObject = new PerfResultEntityService().generateEmptyDynamicObject();
                // After copyProperties, score and assess level are taken from the evaluation
                // object, while the rule score id and perf level id come from the Bo.
                copyProperties(perfResultBo, perfResultObject, activity,
                        evalObjMap.get(perfResultBo.getPerfFileVid()),
                        perfvMap);
                perfResultObject.set("rulescore_id", perfResultBo.getRulescoref7());
                perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileVid()).getBigDecimal("fsop"));
                perfResultObject.set("perflevel_id", perfResultBo.getPerflevel());
                perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileVid()).getString("flop"));
                // Overwrites the four values just set. setLevelResultEntity must run after this so
                // it reads the final perflevel_id and assesslevel.
                if (isSop) {
                    perfResultObject.set("rulescore_id", perfResultBo.getFormRuleScoreId());
                    perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileVid()).getBigDecimal("sop"));
                    perfResultObject.set("perflevel_id", perfResultBo.getFormPerfLevelId());
                    perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileVid()).getString("lop"));
                }
                //写标尺等级结果分录
                setLevelResultEntity(perfResultObject);
                //写整体结果分录
                setOverAllResultEntity(perfResultObject, perfResultBo.getOverAllResultEntityBos());
                // Records from this loop carry resultsource "10"; the natural-year block uses
                // "20".
                perfResultObject.set("resultsource", "10");
                perfResultListOfAssess.add(perfResultObject);
            } else {
                // 非本期绩效数据
                if (isExistSum && (!isYearSum || !isGenExtMpSop || !HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef()))) {
                    // 生成绩效结果
                    DynamicObject perfResultObject = new PerfResultEntityService().generateEmptyDynamicObject();
                    // This branch runs only when the summary node is shown and natural-year mode
                    // is not fully on, meaning year summary, extended generation or the YEAR
                    // category is missing. Example: with isExistSum, isYearSum and isGenExtMpSop
                    // all true and category YEAR, non-current Bos get no record here and are
                    // covered only by the natural-year block.
                    copyProperties(perfResultBo, perfResultObject, activity,
                            evalObjMap.get(perfResultBo.getPerfFileVid()),
                            perfvMap);
                    perfResultObject.set("rulescore_id", perfResultBo.getRulescoref7());
                    perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileVid()).getBigDecimal("fsop"));
                    perfResultObject.set("perflevel_id", perfResultBo.getPerflevel());
                    perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileVid()).getString("flop"));
                    //写标尺等级结果分录
                    setLevelResultEntity(perfResultObject);
                    //写整体结果分录
                    setOverAllResultEntity(perfResultObject, perfResultBo.getOverAllResultEntityBos());
                    // Same resultsource as current-period records from the branch above.
                    perfResultObject.set("resultsource", "10");
                    perfResultListOfAssess.add(perfResultObject);
                }

            }

        }
        // 生成自然年的绩效结果
        if (isYearSum && isGenExtMpSop && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())) {
            // assessPeriod is the activity's year followed by the YEAR ref, which is the form
            // copyProperties later cuts four characters from.
            Date yearDate = activity.getDate("year");
            int year = HRDateTimeUtils.getYear(yearDate);
            String assessPeriod = year + CycleTypeEnum.YEAR.getRef();
            // Runs over every Bo, current-period or not, and overwrites each Bo's score and assess
            // level in place with the object's fsop and flop.
            for (PerfResultBo perfResultBo : perfResultBos) {
                perfResultBo.setScore(evalObjMap.get(perfResultBo.getPerfFileVid()).getBigDecimal("fsop"));
                perfResultBo.setAssessLevel(evalObjMap.get(perfResultBo.getPerfFileVid()).getString("flop"));
                // 生成绩效结果
                DynamicObject perfResultObject = new PerfResultEntityService().generateEmptyDynamicObject();
                // copyProperties sets cycle type, assessperiod and period from the activity. The
                // lines below overwrite them with the fixed cycle type id, the natural-year period
                // and the YEAR ref.
                copyProperties(perfResultBo, perfResultObject, activity, evalObjMap.get(perfResultBo.getPerfFileVid()), perfvMap);
                perfResultObject.set("rulescore_id", perfResultBo.getRulescoref7());
                perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileVid()).getBigDecimal("fsop"));
                perfResultObject.set("perflevel_id", perfResultBo.getPerflevel());
                perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileVid()).getString("flop"));
                //写标尺等级结果分录
                setLevelResultEntity(perfResultObject);
                // Natural-year records get level results above but no overall result entry. Their
                // cycle type is this fixed id, not the one from the activity or scheme.
                perfResultObject.set("cycletype_id", 1363179570613844992L);
                perfResultObject.set("assessperiod", assessPeriod);
                perfResultObject.set("period", CycleTypeEnum.YEAR.getRef());
                perfResultObject.set("resultsource", "20");
                perfResultListOfAssess.add(perfResultObject);
            }
        }

        // Numbers are injected for the whole batch before the single save, so every record,
        // natural-year ones included, is saved with a number. The hrpi sync methods later match
        // mirror rows by this number.
        if (!HRObjectUtils.isEmpty(perfResultListOfAssess) && perfResultListOfAssess.size() != 0) {
            CodeRuleServiceHelper.injectNumbers("epa_performanceresult", perfResultListOfAssess);
            // 保存绩效结果
            OperationServiceUtil.localInvokeOperation(perfResultListOfAssess.toArray(new DynamicObject[0]), "save", false);
        }
    }

    /**
     * Resolves the given numbers to hrpi_perfresult ids, then deletes those rows. The list is
     * raw-typed. A failed operation is only logged as a warning and never thrown to the caller.
     */
    public void synDeleteToHrpiAttachTable(List numberList) {
        HRBaseServiceHelper hrpiPerfResultService = new HRBaseServiceHelper("hrpi_perfresult");
        DynamicObject[] dynamicObjects = hrpiPerfResultService.queryOriginalArray("id",new QFilter[]{new QFilter("number", QCP.in,numberList)});
        Long[] ids = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id"))
                .toArray(Long[]::new);
        OperationResult result = OperationServiceUtil.executeOperate(ids, "hrpi_perfresult", "delete");
        if (!result.isSuccess()) {
            LOG.warn("synDeleteToHrpiAttachTable_result:{}", result.getMessage());
        }
    }

    /**
     * 绩效结果同步到人员，供查询
     * @param perfResultIds 绩效结果id集合
     */
    public void synSaveToHrpiAttachTable(List<Long> perfResultIds) {
        // Upserts mirror rows. For each result id, an existing hrpi_perfresult row with the same
        // number is reused and overwritten; otherwise a new one is created. All rows are saved in
        // one operation.
        QFilter filter = new QFilter("id", QCP.in, perfResultIds);
        DynamicObject[] perfResultDys = new PerfResultEntityService().query("number,perffilev,perffilev.empposrel,year,period,assessperiod," +
                "rulescore,score,perflevel,assesslevel,assessleveltext,datasource,creator,createtime,modifier,modifytime",
                new QFilter[]{filter});
        HRBaseServiceHelper hrpiPerfResultService = new HRBaseServiceHelper("hrpi_perfresult");
        List<String> numberList = Arrays.stream(perfResultDys)
                .map(perfResultDy -> perfResultDy.getString("number"))
                .collect(Collectors.toList());
        // Loads full mirror objects rather than original arrays because they are modified and
        // saved back.
        DynamicObject[] hrpiPerfResults = hrpiPerfResultService.loadDynamicObjectArray(new QFilter[]{new QFilter("number",QCP.in,numberList)});
        // If several mirror rows share a number, the last one loaded is kept and the others are
        // left untouched.
        Map<String, DynamicObject> perfResultMap = Arrays.stream(hrpiPerfResults)
                .collect(Collectors.toMap(dy -> dy.getString("number"),
                        Function.identity(), (v1, v2) -> v2));
        List<DynamicObject> hrpiPerfResultDys = new ArrayList<>(perfResultDys.length);
        for (DynamicObject perfResultDy : perfResultDys) {
            DynamicObject dynamicObject = perfResultMap.get(perfResultDy.getString("number"));
            if(dynamicObject==null){
                dynamicObject = hrpiPerfResultService.generateEmptyDynamicObject();
            }
            dynamicObject.set("number", perfResultDy.get("number"));
            dynamicObject.set("employee_id", perfResultDy.get("perffilev.employee.id"));
            dynamicObject.set("assignment_id", perfResultDy.get("perffilev.assignment.id"));
            dynamicObject.set("empposrel_id", perfResultDy.get("perffilev.empposrel.id"));
            dynamicObject.set("year", perfResultDy.get("year"));
            dynamicObject.set("period", perfResultDy.get("period"));
            dynamicObject.set("assessperiod", perfResultDy.get("assessperiod"));
            dynamicObject.set("rulescore_id", perfResultDy.get("rulescore.id"));
            // An empty score is stored as zero with fsopisnull set to true, so readers can tell a
            // real zero from a missing score.
            Object scoreVal = perfResultDy.get("score");
            if(ObjectUtils.isEmpty(scoreVal)){
                dynamicObject.set("score", BigDecimal.ZERO);
                dynamicObject.set("fsopisnull", Boolean.TRUE);
            }else{
                dynamicObject.set("score", scoreVal);
                dynamicObject.set("fsopisnull", Boolean.FALSE);
            }

            dynamicObject.set("perflevel_id", perfResultDy.get("perflevel.id"));
            dynamicObject.set("assesslevel", perfResultDy.get("assesslevel"));
            dynamicObject.set("assessleveltext", perfResultDy.get("assessleveltext"));
            dynamicObject.set("datasource", perfResultDy.get("datasource"));
            dynamicObject.set("creator_id", perfResultDy.get("creator.id"));
            dynamicObject.set("createtime", perfResultDy.get("createtime"));
            dynamicObject.set("modifier_id", perfResultDy.get("modifier.id"));
            dynamicObject.set("modifytime", perfResultDy.get("modifytime"));
            hrpiPerfResultDys.add(dynamicObject);
        }
        // A failure is only logged; the caller gets no signal that the mirror is out of step.
        OperationResult result = OperationServiceUtil.executeOperate(hrpiPerfResultDys.toArray(new DynamicObject[0]), "save");
        if (!result.isSuccess()) {
            LOG.warn("synSaveToHrpiAttachTable_result:{}", result.getMessage());
        }
    }

    /**
     * 查询评估活动头
     */
    public DynamicObject queryActivity(long pkId) {
        // Loads the full activity so callers can read nested references such as assessform, scheme
        // and scheme.cycletype.
        return new AssessActivityEntityService().loadSingle(pkId);
    }

    /**
     * 复制属性
     *
     * @param perfResultBo      源
     * @param perfResultObject  目的
     * @param activity          评估活动
     */
    private void copyProperties(PerfResultBo perfResultBo, DynamicObject perfResultObject, DynamicObject activity, DynamicObject evalObj, Map<Long, DynamicObject> perfMap) {
        // The fields up to enable are always set; the rest depend on the Bo's perf file version
        // being present in perfMap.
        perfResultObject.set("name", perfResultBo.getName());
        perfResultObject.set("employee_id", perfResultBo.getEmployeeId());
        perfResultObject.set("affiliateadminorg_id", perfResultBo.getAffiliateAdminOrgId());
        perfResultObject.set("perffile_id", perfResultBo.getPerfFileId());
        perfResultObject.set("perffilev_id", perfResultBo.getPerfFileVid());
        perfResultObject.set("activity_id", perfResultBo.getActivityId());
        perfResultObject.set("scheme_id", perfResultBo.getSchemeId());
        perfResultObject.set("pmdorg_id", perfResultBo.getPmdOrgId());
        // Every record built here is tagged with the EXT_INTEGRATION data source, status "C" and
        // enable "1".
        perfResultObject.set("datasource", DataSourceEnum.EXT_INTEGRATION.getCode());
        perfResultObject.set("status", "C");
        perfResultObject.set("enable", "1");
        DynamicObject perfDy = perfMap.get(perfResultBo.getPerfFileVid());
        // A missing version leaves cycle type, year, period and the creator and modifier fields
        // unset on the record.
        if (ObjectUtils.isEmpty(perfDy)) {
            return;
        }
        long cycleTypeId;
        long schemeId = activity.getLong("scheme.id");
        // A scheme id of 0 means there is no scheme, so the activity's own cycle type is used;
        // otherwise the scheme's cycle type is used.
        if (schemeId == 0) {
            cycleTypeId = activity.getLong("cycletype.id");
        } else {
            cycleTypeId = activity.getDynamicObject("scheme").getDynamicObject("cycletype").getLong("id");
        }
        Object year = activity.get("year");
        String assessPeriod = activity.getString("period");
        perfResultObject.set("cycletype_id", cycleTypeId);
        perfResultObject.set("year", year);
        perfResultObject.set("assessperiod", assessPeriod);
        // period is assessperiod without its first four characters. A null period, or one shorter
        // than four characters, throws here.
        perfResultObject.set("period", assessPeriod.substring(4));
        // Creator and modifier are both the current user and share one timestamp.
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        perfResultObject.set("creator_id", userId);
        perfResultObject.set("createtime", date);
        perfResultObject.set("modifier_id", userId);
        perfResultObject.set("modifytime", date);
    }


    /**
     * 设置标尺等级
     */
    private void setLevelResultEntity(DynamicObject perfResultObject) {
        // Reads the perf level id and assess level that the caller has already set. A missing or
        // zero id, or an empty level, is logged and leaves the entry empty.
        Long perfLevelId = perfResultObject.getLong("perflevel_id");
        if (ObjectUtils.isEmpty(perfLevelId) || perfLevelId == 0) {
            LOG.error("填充标尺等级结果分录失败, 评估对象[{}]的等级规则为空！", perfResultObject.get("name"));
            return;
        }
        String assessLevel = perfResultObject.getString("assesslevel");
        if (HRStringUtils.isEmpty(assessLevel)) {
            LOG.error("填充标尺等级结果分录失败, 评估对象[{}]的综合绩效等级为空！", perfResultObject.get("name"));
            return;
        }
        // assesslevel is a 1-based position: "3" gives index 2, which selects the third level row
        // here and the third rule sub-entry of each mapping below. A non-numeric level throws
        // NumberFormatException, and a level beyond the configured rows throws
        // IndexOutOfBoundsException.
        int index = Integer.parseInt(assessLevel) - 1;
        DynamicObject perfLevel = new PerfLevelEntityService().queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevel.getDynamicObjectCollection("entryentity");
        // The level name text is set before the mapping check, so a record can get assessleveltext
        // even when no level result rows follow.
        perfResultObject.set("assessleveltext", new LocaleString(levelConf.get(index).getString("levelname")));
        DynamicObjectCollection ruleMapEntryEntity = perfLevel.getDynamicObjectCollection("rulemapentryentity");
        if (ObjectUtils.isEmpty(ruleMapEntryEntity)) {
            LOG.error("填充标尺等级结果分录失败, 评估对象[{}]的等级与标尺映射关联分录为空！", perfResultObject.get("name"));
            return;
        }
        DynamicObjectCollection levelResultEntity = perfResultObject.getDynamicObjectCollection("levelresultentity");
        // Mappings are sorted by rule grade id compared as strings. This fixes the row order and
        // decides which mapping is flagged as the shown rank, namely the first.
        List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream().sorted(Comparator.comparing(ruleMapDy -> ruleMapDy.getDynamicObject("rulegrade").getString("id")))
                .collect(Collectors.toList());
        for (int i = 0; i < ruleMapSorted.size(); i++) {
            DynamicObject ruleGrade = ruleMapSorted.get(i).getDynamicObject("rulegrade");
            DynamicObjectCollection rulesubentryentity = ruleMapSorted.get(i).getDynamicObjectCollection("rulesubentryentity");
            long ruleGradeId = ruleGrade.getLong("id");
            // Each mapping triggers its own rule grade query, so the cost grows with the number of
            // mappings.
            DynamicObject dynamicObject = new RuleGradeEntityService().queryOne(ruleGradeId);
            DynamicObjectCollection gradeConfigEntry = dynamicObject.getDynamicObjectCollection("gradeconfigentry");
            // rulegradelevel is also 1-based: a value of 2 selects the second grade config row,
            // whose rulegrade text becomes this row's rule level.
            int ruleGradeLevelIndex = rulesubentryentity.get(index).getInt("rulegradelevel") - 1;
            String rulegrade = gradeConfigEntry.get(ruleGradeLevelIndex).getString("rulegrade");
            DynamicObject levelResultDy = levelResultEntity.addNew();
            levelResultDy.set("levelrankshow", i == 0);
            levelResultDy.set("rulelevel", rulegrade);
            levelResultDy.set("rulegrade_id", ruleGradeId);
        }
    }


    /**
     * 设置整体结果分录
     */
    private void setOverAllResultEntity(DynamicObject perfResultObject, List<OverAllResultEntityBo> overAllResultEntityBos) {
        // A null or empty list leaves the overall result entry untouched.
        if (ObjectUtils.isEmpty(overAllResultEntityBos))
            return;
        DynamicObjectCollection overallResultEntity = perfResultObject.getDynamicObjectCollection("overallresultentity");
        // Sorts newest first by overall time, then drops entries with empty evaluation text. A
        // null overall time throws inside the comparator.
        List<OverAllResultEntityBo> sortedCollect =
                overAllResultEntityBos.stream().sorted(Comparator.comparing(OverAllResultEntityBo::getOverallTime).reversed())
                        .filter(bo -> !HRStringUtils.isEmpty(bo.getEval()))
                        .collect(Collectors.toList());
        List<Long> roleTypeIdList = sortedCollect.stream().map(OverAllResultEntityBo::getRoleTypeId).collect(Collectors.toList());
        // Flow role ids are translated to role type ids in one query. A role that is not found
        // yields a null roletype_id on its row.
        DynamicObject[] dynamicObjects = new FlowRuRoleEntityService().queryByRuRoleIds(roleTypeIdList);
        Map<Long, Long> roleTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                dynamicObject -> dynamicObject.getLong("roletype.id"),
                (v1, v2) -> v2));
        for (int i = 0; i < sortedCollect.size(); i++) {
            OverAllResultEntityBo bo = sortedCollect.get(i);
            DynamicObject overAllResultDy = overallResultEntity.addNew();
            // Only the newest remaining entry is flagged as the default one shown.
            overAllResultDy.set("oeveralldefshow", i == 0);
            overAllResultDy.set("roletype_id", roleTypeMap.get(bo.getRoleTypeId()));
            overAllResultDy.set("handler_id", bo.getHandlerId());
            overAllResultDy.set("eval", bo.getEval());
            overAllResultDy.set("overalltime", bo.getOverallTime());
        }
    }

    /**
     * 更新绩效结果
     */
    public Object[] update(DynamicObject[] dobjs) {
        // Delegates directly to the entity service; no numbering or mirror sync happens here.
        return new PerfResultEntityService().update(dobjs);
    }

    /**
     * 保存绩效结果
     */
    public void savePerfResult(DynamicObject[] dys) {
        // Saves the objects as given, without the number injection or save operation used by the
        // list overload.
        new PerfResultEntityService().save(dys);

    }

    /**
     * Picks the first CycleTypeEnum constant, in declaration order, whose ref occurs anywhere in
     * period, and falls back to number "1010_S" when none matches. A null period throws.
     */
    public DynamicObject getCycleTypeId(String period) {
        String number = Arrays.stream(CycleTypeEnum.values())
                .filter(cycleTypeEnum -> period.contains(cycleTypeEnum.getRef()))
                .map(CycleTypeEnum::getNumber).findFirst().orElse("1010_S");
        return new CycleTypeEntityService().getIdByNumber(number);
    }

    /**
     * 根据周期key获取周期类型Id
     *
     * @param periods 周期key集合
     * @return Map<String, DynamicObject> 周期key -> 周期类型dy的映射
     */
    public Map<String, DynamicObject> getCycleTypeId(List<String> periods) {
        // Numbers are collected into a set so that one query covers all periods, even when many
        // periods map to the same cycle type.
        Set<String> numbers = new HashSet<>(16);
        for (String period : periods) {
            String number = Arrays.stream(CycleTypeEnum.values())
                    .filter(cycleTypeEnum -> period.contains(cycleTypeEnum.getRef()))
                    .map(CycleTypeEnum::getNumber).findFirst().orElse("1010_S");
            numbers.add(number);
        }
        QFilter qFilter = new QFilter("number", QCP.in, numbers);
        DynamicObject[] cycleTypeDys = new CycleTypeEntityService().query("id, number", new QFilter[]{qFilter});
        Map<String, DynamicObject> result = new HashMap<>(16);
        Map<String, DynamicObject> cycleTypeDyMap = Arrays.stream(cycleTypeDys).collect(Collectors.toMap(dy -> dy.getString("number"),
                Function.identity(), (v1, v2) -> v2));
        // Repeats the same period-to-number matching as above. A period whose number has no cycle
        // type row maps to null, and duplicate periods share one key.
        for (String period : periods) {
            String number = Arrays.stream(CycleTypeEnum.values())
                    .filter(cycleTypeEnum -> period.contains(cycleTypeEnum.getRef()))
                    .map(CycleTypeEnum::getNumber).findFirst().orElse("1010_S");
            result.put(period, cycleTypeDyMap.get(number));
        }
        return result;
    }

    public DynamicObject[] queryByPerfBoId(long perfFileBoId) {
        // Delegates to the entity service.
        return new PerfResultEntityService().queryByPerfBoId(perfFileBoId);
    }

    public Map<Long, Boolean> hasRuleLevels(List<Long> perfIds) {
        // Ids with at least one epa_levelresult row whose boid matches map to true; all others map
        // to false.
        return hasResultMap(perfIds, "epa_levelresult");
    }

    public Map<Long, Boolean> hasOverAllResults(List<Long> perfIds) {
        return hasResultMap(perfIds, "epa_overallresult");
    }

    /**
     * Every requested id starts as false, so the map always has a key for each input id; each row
     * found flips its boid to true. Duplicate input ids collapse into one key, and a single query
     * covers all ids.
     */
    private static Map<Long, Boolean> hasResultMap(List<Long> perfIds, String entity) {
        Map<Long,Boolean> result = perfIds.stream()
                .collect(Collectors.toMap(id -> id, id -> false, (v1, v2) -> v2));
        HRBaseServiceHelper levelResultHelper = new HRBaseServiceHelper(entity);
        DynamicObject[] dynamicObjects = levelResultHelper.queryOriginalArray("id,boid", new QFilter[]{new QFilter("boid", QCP.in, perfIds)});
        for (DynamicObject dy: dynamicObjects) {
            result.put(dy.getLong("boid"), true);
        }
        return result;
    }
}
