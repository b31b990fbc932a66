/*
 * Recomputes the area-level score (ssr) of evaluation area records from their indicator rows, and
 * offers read-only queries for adjustment records, area sum records, custom-area records, flow
 * tasks, assess forms and performance levels. The score path runs through several helpers:
 * calculateGenSsrForAdjust sums the rows, isExculudeCalSsr drops indicators excluded per task,
 * scoreSystemExchangeScale rescales weighted totals between score systems, and getScale rounds the
 * result. Every query builds QFilter conditions and hands them to a freshly created entity
 * service, so the class keeps no state between calls.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.utils.ActivityNoEvalCalUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * @description 评估对象评估结果
 */
public class ActEvalObjDetailDomainService {

    /**
     * 考核行计算评分
     */
    private List<DynamicObject> calculateGenSsrForAdjust(DynamicObject[] updateEvalRecord, Map<Long, DynamicObject> areaAssessFormMap, Map<Long, List<Long>> excludeTaskIndicatorMap) {
        // Only area records whose computed ssr differs from the stored value end up here, already
        // stamped with the modify time and user, so the caller persists just the changed rows.
        List<DynamicObject> updateSSREvalRecordList = new ArrayList<>(10);

        // One timestamp and one user id are taken up front so that every record changed in this
        // call carries the same modification values.
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        // First pass: collect the evaluation-object ids of areas whose assess form uses weighted
        // scoring, since only those need a score-system lookup; areas with no form in
        // areaAssessFormMap are skipped.
        List<Long> areaObjIDList = new ArrayList<>(10);
        //维度名称对应评估表-评分系统
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null ) {
                //区域名称
                long areaId = areaRecord.getLong("area.id");
                //区域评估表
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    //计分方式
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        long actevalobjID=areaRecord.getLong("actevalobj.id");
                        areaObjIDList.add(actevalobjID);
                    }
                }
            }
        }

        QFilter qFilter=new QFilter("id","in",areaObjIDList);
        // Each returned row is one area entry of an evaluation object, giving its area instance,
        // its general config and the area registration it was built from.
        DynamicObject[] actEvalObjs = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,areaentry.areains,areaentry.areaconf,areaentry.areareg.id",new QFilter[]{qFilter});

        // Evaluation-object id mapped to (area instance id mapped to general config id), filled
        // only for entries of the normal indicator area.
        Map<Long,Map<Long,Long>> actEvalObjAreaMap=new HashMap<>(16);
        List<Long> genConfigIdList=new ArrayList<>(10);

        if(actEvalObjs!=null && actEvalObjs.length>0){
            //活动评估对象
            for(DynamicObject actEvalObj:actEvalObjs){
                if(actEvalObj!=null){
                    //id
                    long id=actEvalObj.getLong("id");
                    //评估维度
                    long regId=actEvalObj.getLong("areaentry.areareg.id");
                    //通用评估配置
                    long confId=actEvalObj.getLong("areaentry.areaconf");
                    //维度实例
                    long insId=actEvalObj.getLong("areaentry.areains");

                    // Entries from any other area registration are ignored, so their areas never
                    // get an area-specific score system.
                    if(AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue()==regId){
                        //评估维度-区域配置
                        Map<Long,Long> insConfMap=actEvalObjAreaMap.get(id)==null?new HashMap<>(16):actEvalObjAreaMap.get(id);
                        insConfMap.put(insId,confId);
                        actEvalObjAreaMap.put(id,insConfMap);
                        genConfigIdList.add(confId);
                    }

                }
            }

        }


        //通用评估配置评分系统
        Map<Long,DynamicObject> configScoreSystemMap=new HashMap<>(16);
        // The normal-config query is skipped when no weighted normal-indicator area was found,
        // leaving configScoreSystemMap empty.
        if(genConfigIdList!=null && !genConfigIdList.isEmpty()){
            QFilter filter=new QFilter("id","in",genConfigIdList);
            DynamicObject[] normalConfigs=new NormalConfigEntityService().query("id,scoresystem.id,scoresystem.maxscore",new QFilter[]{filter});
            if(normalConfigs!=null) {
                for (DynamicObject normalConfig : normalConfigs) {
                    if(normalConfig!=null){
                        long id=normalConfig.getLong("id");
                        DynamicObject scoreSystem=normalConfig.getDynamicObject("scoresystem");
                        // Config id mapped to its score system row, which carries the id and
                        // maxscore read later during rescaling.
                        configScoreSystemMap.put(id,scoreSystem);
                    }

                }
            }
        }

        // Second pass: compute the new ssr for each record that has an assess form, using the
        // form's scorecalcway; any other calc way leaves ssr null.
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                BigDecimal oldSSR = areaRecord.getBigDecimal("ssr");
                // ssr starts as null and stays null when no row contributes, so an area with no
                // scored rows gets a null score rather than zero.
                BigDecimal ssr = null;
                //维度名称
                long areaId = areaRecord.getLong("area.id");
                //区域评估表
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    //区域下的考核项
                    DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");

                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // Weighted mode: each non-excluded row adds soe multiplied by weight/100,
                        // e.g. weight 30 with soe 80 gives 24 and weight 70 with soe 90 gives 63,
                        // so ssr = 87.
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            //指标
                            DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                            //指标权重
                            BigDecimal weight = indicator.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            //不参与计算 跳过
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }

                            // The percentage is kept to 10 decimals with HALF_UP rounding, so that
                            // precision is lost only in the final rounding and not per row.
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);

                            BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            // Rows without a soe value are skipped rather than counted as zero.
                            if (soe != null) {
                                // soe乘上权重比例，得到加权soe
                                BigDecimal soeRes = soe.multiply(percent);
                                ssr = ActivityNoEvalCalUtils.add(ssr, soeRes);
                            }
                        }
                        //计算区域评分
                        //获取评估对象维度选择的评分系统
                        DynamicObject areaScoreSys=null;
                        //区域评估表-评分系统
                        long actevalobjID=areaRecord.getLong("actevalobj.id");
                        // The area's score system is found through the evaluation object and the
                        // record's area.id, used as the area-instance key; if either is missing,
                        // areaScoreSys stays null and the form's own score system is used.
                        Map<Long,Long> insConfMap=actEvalObjAreaMap.get(actevalobjID);
                        if(insConfMap!=null){
                            Long configID=insConfMap.get(areaId);
                           areaScoreSys=configScoreSystemMap.get(configID);
                        }

                        // The weighted total is expressed on the area's scale here and converted
                        // to the form's score system when the two differ.
                        ssr = scoreSystemExchangeScale(ssr, assessForm,areaScoreSys);

                    } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // Sum mode adds the raw soe of every non-excluded row, with no weighting
                        // and no score-system conversion.
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {

                            BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            ssr = ActivityNoEvalCalUtils.add(ssr, ies);
                        }
                    }
                    //格式化(保留小数位数,方式)
                    Tuple<Integer, Integer> scale = getScale(assessForm);

                    if (ssr != null) {
                        // Rounds to the form's decimal places with the form's rounding type, in
                        // both modes.
                        ssr = ssr.setScale(scale.item1, scale.item2);
                    }

                    // The comparison goes through ActivityNoEvalCalUtils.equals, so a record is
                    // marked changed only when that helper judges old and new ssr unequal.
                    if (!ActivityNoEvalCalUtils.equals(oldSSR, ssr)) {
                        areaRecord.set("modifytime", date);
                        areaRecord.set("modifier", currUserId);
                        areaRecord.set("ssr", ssr);
                        updateSSREvalRecordList.add(areaRecord);
                    }
                }
            }
        }
        return updateSSREvalRecordList;
    }

    /**
     * True only when the map is non-null, the row has an indicator, and the exclusion list stored
     * under the row's indflowrutask id contains that indicator's id; in every other case the row
     * is counted.
     */
    private boolean isExculudeCalSsr(Map<Long, List<Long>> excludeTaskIndicatorMap, DynamicObject indEvalRecord) {
        //考核任务
        long indFlowruTaskID=indEvalRecord.getLong("indflowrutask.id");
        //指标
        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
        //协同任务的指标是不是有不参与最终结果计算的
        if(excludeTaskIndicatorMap!=null) {
            List<Long> exculudeInds = excludeTaskIndicatorMap.get(indFlowruTaskID);
            if (indicator != null) {
                long indId = indicator.getLong("id");
                if (exculudeInds != null && exculudeInds.contains(indId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 评估表未设置与维度一致且维度评分系统与评估表评分系统不同时，返回false
     */
    private boolean isConsistentWithArea(DynamicObject assessForm, long areaScoreSystemId) {
        //评估表评分系统
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        // Needs the form's scoresystem to be present, since its id is read directly.
        long formScoreSystemId = scoreSystem.getLong("id");
        String consistentWithArea = assessForm.getString("consistentwitharea");
        // Reports a mismatch only when the form's consistentwitharea flag is "0" and the ids
        // differ; with any other flag value the scores are treated as consistent.
        if ("0".equals(consistentWithArea) && areaScoreSystemId != formScoreSystemId) {
            return false;
        }
        return true;
    }

    /**
     * 评分系统不一致时进行转换，输出Ssr
     */
    private BigDecimal scoreSystemExchangeScale(BigDecimal ssr, DynamicObject assessForm,DynamicObject areaScoreSystem) {
        // A null total (no contributing rows) is passed through unchanged.
        if (ssr == null) {
            return null;
        }

        //区域评分系统
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");

        //格式化参数
        Tuple<Integer, Integer> scale = getScale(assessForm);
        // With no area score system the id stays 0, so a form flagged "0" is reported
        // inconsistent, but the area max then falls back to the form max, making the conversion
        // factor 1.
        long areaScoreSysId=0;
        if(areaScoreSystem!=null){
            areaScoreSysId=areaScoreSystem.getLong("id");
        }
        if (!isConsistentWithArea(assessForm,areaScoreSysId)) {
            //评分系统最大分数
            BigDecimal areaMaxScore=scoreSystem.getBigDecimal("maxscore");
            if(areaScoreSystem!=null){
                areaMaxScore=areaScoreSystem.getBigDecimal("maxscore");
            }

            BigDecimal formMaxScore=scoreSystem.getBigDecimal("maxscore");
            // Rescales proportionally and rounds in one step, e.g. 87 on an area system with max
            // 100 into a form system with max 5 gives 87 × 5 / 100 = 4.35.
            ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale.item1, scale.item2);
        } else {
            // When consistent no conversion happens; only the form's rounding is applied.
            ssr = ssr.setScale(scale.item1, scale.item2);
        }
        return ssr;
    }

    /**
     * 评估表格式化参数(保留小数位数,舍入方式)，未设置小数位数时默认2位
     */
    private Tuple<Integer, Integer> getScale(DynamicObject assessForm) {
        String scaleTypeStr = assessForm.getString("scaletype");
        String numAccuracy = assessForm.getString("numaccuracy");
        // The enum's type is later passed as the int rounding mode of BigDecimal.setScale(int,
        // int), so it has to be one of BigDecimal's legacy rounding constants.
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        // A blank numaccuracy defaults to 2 decimals; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        if (HRStringUtils.isBlank(numAccuracy)) {
            numAccuracy = "2";
        }
        int scale = Integer.parseInt(numAccuracy);
        // item1 is the number of decimal places and item2 the rounding mode.
        return Tuple.create(scale, scaleType);
    }

    /**
     * 根据维度实例查询其所属考核活动的评估表
     * @return 维度实例id-评估表
     */
    private Map<Long, DynamicObject> queryAreaAssessFormMap(DynamicObject[] areaIns) {
        // Maps each area instance id to the assess form of its activity by resolving instance →
        // activity → form id → form row in three lookups.
        Map<Long, DynamicObject> ret = Maps.newHashMapWithExpectedSize(areaIns.length);
        //维度实例-考核活动
        Map<Long, Long> insActivityMap = Arrays.stream(areaIns)
                .collect(Collectors.toMap(ins -> ins.getLong("id"), ins -> ins.getLong("areaactivity"), (oldValue, newValue) -> newValue));
        Set<Long> activityIds = Arrays.stream(areaIns).map(ins -> ins.getLong("areaactivity")).collect(Collectors.toSet());
        // One batch query covers all distinct activities instead of one query per instance.
        DynamicObject[] activity = new AssessActivityEntityService().query("assessform", new QFilter("id", "in", activityIds).toArray());
        //考核活动-评估表
        Map<Long, Long> actFormMap = Arrays.stream(activity)
                .collect(Collectors.toMap(act -> act.getLong("id"), act -> act.getLong("assessform.id"), (oldValue, newValue) -> newValue));
        Set<Long> assessFormIds = Arrays.stream(activity).map(act -> act.getLong("assessform.id")).collect(Collectors.toSet());
        DynamicObject[] assessForm = new AssessFormEntityService().query("scorecalcway, scoresystem, evalway, numaccuracy, scaletype, indweightctrl, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
                new QFilter("id", "in", assessFormIds).toArray());
        // Duplicate ids keep the last row, through the merge function, instead of throwing
        // IllegalStateException.
        Map<Long, DynamicObject> idAssessFormMap = Arrays.stream(assessForm)
                .collect(Collectors.toMap(form -> form.getLong("id"), form -> form, (oldValue, newValue) -> newValue));
        for (Map.Entry<Long, Long> entry : insActivityMap.entrySet()) {
            // An instance whose activity or form was not returned maps to null rather than being
            // left out.
            ret.put(entry.getKey(), idAssessFormMap.get(actFormMap.get(entry.getValue())));
        }
        return ret;
    }


    /**
     * (area.customfield1 ~ area.customfield10 )为ObjCustomAreaIns 对象根据 sum.areaconf 查询自定义维度评估表内容
     * @return 自定义维度评估表内容
     */
    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId,Long confId) {

        // Matches the custom-area instance by flow task and area config together, and queryOne
        // returns a single row.
        QFilter objCustFilter = new QFilter("flowrutask","=",taskId);
        objCustFilter.and(new QFilter("areaconf","=",confId));

            return new ObjCustomAreaInsEntityService().queryOne("id, customfield1, customfield2, customfield3, customfield4, customfield5, customfield6, customfield7, customfield8, customfield9, customfield10,iscanedit,modifytime",
                    new QFilter[]{objCustFilter});

    }

    /**
     * 批量调整明细人员维度下考核项的调整评分
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long objId) {
        QFilter objFilter=new QFilter("actevalobj","=",objId);

        // Only adjustment records tied to main tasks (iscotask false) are returned; co-task
        // adjustments are left out.
        QFilter mainTaskFilter=new QFilter("flowrutask.iscotask","=",false);

        return new EvalAdjustmentEntityService().query("flowrunode, flowrurole, flowrutask.hadder, flowrutask.taskstatus, batcs, atcs, batcl, batcl, atcl, ins",
                new QFilter[]{objFilter,mainTaskFilter});

    }

    /**
     * 获取已处理或当前审批节点评分调整
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId,Long taskId) {

        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE  = new FlowRuTaskEntityService();
        // The task is loaded first because its co-task flag, host task and process instance decide
        // the filters.
        DynamicObject taskObj= FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        boolean iscotask=taskObj.getBoolean("iscotask");
        long flowRuProcId=taskObj.getLong("flowruproc.id");//流程实例
        //已处理的任务
        QFilter taskStatus = new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        //本流程实例
        QFilter procFilter = new QFilter("flowruproc", "=", flowRuProcId);

        DynamicObject[] adjRecords;
        // For a co-task, the filter takes main tasks other than the host task and also ORs in the
        // current co-task itself; for a main task only main-task records are taken.
        if(iscotask){
            Long hostTaskId=taskObj.getLong("hosttask.id");
            QFilter coTaskFilter=new QFilter("flowrutask.iscotask","=",false);
            coTaskFilter.and(new QFilter("flowrutask.id","!=",hostTaskId));
            coTaskFilter.or(new QFilter("flowrutask.id","=",taskId));
            // Sorted by modifytime descending, so the most recent adjustment comes first.
            adjRecords = new EvalAdjustmentEntityService().queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[]{taskStatus,procFilter,coTaskFilter}, "modifytime desc");
        } else {
            QFilter coTaskFilter=new QFilter("flowrutask.iscotask","=",false);
            adjRecords = new EvalAdjustmentEntityService().queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[]{taskStatus,procFilter,coTaskFilter}, "modifytime desc");
        }

        // The actEvalObjId argument plays no part in the filters used here.
        return adjRecords;
    }

    /**
     * 获取已处理或当前审批节点维度合计分数
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId,Long taskId) {

        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE  = new FlowRuTaskEntityService();
        // Same task-based filtering as queryAdjRecordByActEvalObjId, applied to area sum records.
        DynamicObject taskObj= FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        boolean iscotask=taskObj.getBoolean("iscotask");
        long flowRuProcId=taskObj.getLong("flowruproc.id");

        //已处理的任务
        QFilter taskStatus = new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        //本流程实例
        QFilter procFilter = new QFilter("flowrutask.flowruproc.id", "=", flowRuProcId);

        DynamicObject[] objSumAreaRecords;

        if(iscotask){
            Long hostTaskId=taskObj.getLong("hosttask.id");
            QFilter coTaskFilter=new QFilter("flowrutask.iscotask","=",false);
            coTaskFilter.and(new QFilter("flowrutask.id","!=",hostTaskId));
            coTaskFilter.or(new QFilter("flowrutask.id","=",taskId));
            objSumAreaRecords = new ObjSumAreaRecordEntityService().query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode", new QFilter[] {  taskStatus,procFilter,coTaskFilter}, "modifytime desc");
        } else {
            QFilter coTaskFilter=new QFilter("flowrutask.iscotask","=",false);
            // Results come newest first by modifytime.
            objSumAreaRecords = new ObjSumAreaRecordEntityService().query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode", new QFilter[] {  taskStatus,procFilter,coTaskFilter}, "modifytime desc");
        }

        return objSumAreaRecords;
    }


    /**
     * 根据流程任务id查询其所属考核活动的考核表
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        // Resolves task → activity → assess form with three single-row queries, each depending on
        // the previous result.
        QFilter taskFilter = new QFilter("id","=",taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity",new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id","=",flowruTaskObj.getLong("activity"));
        DynamicObject activityObj =  new AssessActivityEntityService().queryOne("assessform", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id","=",assessFormId);

        // The returned form includes the exceed limits, score system, rounding settings and sum
        // config.
        return new AssessFormEntityService().queryOne("allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, scaletype, numaccuracy, sumconf, sumperflevel ", new QFilter[]{assessFormFilter});

    }

    /**
     * Loads the given flow tasks with node, role and handler details, ordered by node index
     * descending so the highest node index comes first.
     */
    public DynamicObject[] queryTaskById(List<Long> taskIdList)
    {
        QFilter taskFilter=new QFilter("id", "in",taskIdList);
        return new FlowRuTaskEntityService().queryOriginalArray("id, activity,flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.name,flowrurole.id,  taskstatus, handler.id, handler.picturefield, handler.name,flowrurole.turnoversort, modifytime",new QFilter[]{taskFilter},"flowrunode.index desc");

    }

    /**
     * 根据绩效职级id查询下属所有
     */
    public List<ComboItem> queryPerfLevelItemByLevel(Long perfLevelId) {
        List<ComboItem> comboItems=new ArrayList<>(10);
        // An id of 0 yields an empty list; the argument must not be null, since it is unboxed for
        // the comparison with 0L.
        if(perfLevelId==0L){
            return comboItems;
        }
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        // Each level row becomes one combo item whose caption is levelname and whose value is the
        // row's seq as a string.
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level:levelConf) {
            ComboItem comboItem=new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }

        return comboItems;
    }

    /**
     * 根据评估工作流实例id查询评估工作流实例
     */
    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        // Delegates directly to FlowRunSupDomainService.
        return new FlowRunSupDomainService().getRuProcInstance(evalflowinsId);
    }

    /**
     * 获取评估对象节点结果记录
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        // Despite its name, this filter matches on the evaluation object, not the activity.
        QFilter activityFilter = new QFilter("actevalobj","=",actEvalObjId);
        return new ObjNodeResEntityService().queryOriginalArray("flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[] { activityFilter });
    }

    /**
     * 根据任务id获取评估调整记录
     */
    public DynamicObject queryAdjRecordByTask(Long taskId) {

        // Returns a single adjustment record for the task through queryOne.
        QFilter adjFilter = new QFilter("flowrutask.id","=",taskId);

        return new EvalAdjustmentEntityService().queryOne("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[] { adjFilter });
    }
}
