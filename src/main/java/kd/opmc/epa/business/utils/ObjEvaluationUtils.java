/*
 * Works out and checks the scores entered on evaluation record forms, reading its settings from
 * the form's custom parameters and keeping results in the page cache. caluateSSR totals the row
 * scores ("soe") of the "entryentity" grid: a weighted sum for the "epa_genarearecord" form, then
 * scaled when its scoring scheme differs from the area's, and a plain sum for other forms.
 * calculateSSR rounds that total, writes "ssr" and, for participating roles, a weighted "ssrec",
 * then asks a loaded parent view to recompute through the "calculateose" operation. Other helpers
 * check per-row scores and required fields, carry values from a previous role's record, and build
 * lookup maps of area, task and indicator ids. Score ranges and the summary score can be changed
 * by extension plugins through HRPluginProxy.
 */
package kd.opmc.epa.business.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.EvalScoreRangeExtPluginImpl;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalFileMustInputBo;
import kd.opmc.epa.business.domain.evaluating.extpoint.impl.SumAreaEvaluationOseExtPluginImpl;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.sdk.opmc.epa.business.extpoint.EvalScoreRangeExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.SumAreaEvaluationOseExtPlugin;
import kd.sdk.opmc.epa.business.extpoint.args.ChangeEvalScoreRangeEventArgs;
import kd.sdk.opmc.epa.business.extpoint.args.UpdateOseEventArgs;

/**
 * 评价对象评价工具类
 */
public class ObjEvaluationUtils {
    private static final Log LOGGER = LogFactory.getLog(ObjEvaluationUtils.class);
    /**
     * Value of the "consistentwitharea" custom parameter that lets the form's scoring scheme
     * differ from the area's; only with this value does isConsistentWithArea compare the two
     * scheme ids.
     */
    public static final String NOT_CONSISTENT_WITH_AREA = "0";
    /**
     * Prefix for the per-page calculation cache key; getCalculateKey turns page id "p1" into
     * "calculating_p1".
     */
    public static final String CACHE_CALCULATING_KEY = "calculating";//进入计算总分的缓存
    /**
     * 是不是绑定数据了
     */
    public static final String IS_BINDING_DATA = "isBindingData";
    public static final String RAREAFIELDREG_CATEGORY_INDICATORDES="10";
    /**
     * 任务权重的前缀
     */
    public static final String TASK_WEIGHT_PREFIX = "TASK_WEIGHT_";
    /**
     * Field key groups for normal, add/sub and attach records; the attach group holds a single
     * "customfield" key rather than the numbered custom fields.
     */
    static final String[] NORMAL_CARRY_FIELDS = {
            "realfinishdate", "qualityres", "finishdesc", "customfield1", "customfield2", "customfield3", "customfield4", "customfield5"};
    static final String[] ADDSUB_CARRY_FIELDS = {
            "realfinishdate", "qualityres", "finishdesc"};
    static final String[] ATTACH_CARRY_FIELDS = {
            "realfinishdate", "customfield"};


    /**
     * 累加各指标评分得到总分
     *
     * @param indEvalRecordEntry
     * @param ssr 累加的初始值
     * @return
     */
    private static BigDecimal getSSROfSumCalWay(DynamicObjectCollection indEvalRecordEntry, BigDecimal ssr) {
        // A null collection returns the starting value unchanged, so callers that pass null get
        // null back.
        if (indEvalRecordEntry != null) {
            for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                if (indEvalRecord == null) {
                    continue;
                }
                BigDecimal soe = indEvalRecord.getBigDecimal("soe");
                // Summing goes through ActivityNoEvalCalUtils.add, so how a null running total or
                // a null row score combines is decided there.
                ssr = ActivityNoEvalCalUtils.add(ssr, soe);

            }
        }
        return ssr;
    }



    /**
     * 判断界面传过来的计分方案是否和评估区间绑定的方案一致
     *
     * @param view
     * @param areaScoreSystemId 评估区间绑定的方案
     * @return true：一致 false：不一致
     */
    public static boolean isConsistentWithArea(IFormView view, long areaScoreSystemId) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // A missing "scoresystem" parameter counts as id 0, so it only equals an area scheme id of
        // 0 (no scheme bound).
        Long formScoreSystemId = formShowParameter.getCustomParam("scoresystem") == null ? 0 : (Long) formShowParameter.getCustomParam("scoresystem");
        String consistentWithArea = (String) view.getFormShowParameter().getCustomParam("consistentwitharea");
        // Both conditions are needed for false: flag "0" with form scheme 5 and area scheme 7
        // gives false, while a missing flag or any other value gives true whatever the ids are.
        if (NOT_CONSISTENT_WITH_AREA.equals(consistentWithArea) && areaScoreSystemId != formScoreSystemId.longValue()) {
            return false;
        }
        return true;
    }

    /**
     * 获取评估区间上的计分方案
     *
     * @param conf
     * @return 计分方案id，没有时为0
     */
    public static long getAreaScoreSystemId(DynamicObject conf) {
        // 根据区间
        DynamicObject dynamicObject = conf.getDynamicObject("scoresystem");
        // Zero stands for "no scoring scheme bound", matching the 0 that isConsistentWithArea uses
        // for a missing form scheme.
        long scoreSystemId = 0;
        if (dynamicObject != null) {
            scoreSystemId = dynamicObject.getLong("id");
        }
        return scoreSystemId;
    }

    public static DynamicObject getObjGenAreaIns(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The "area" parameter is passed on as is, so a missing area reaches the service as null;
        // a new service instance is made on every call.
        Long areaId = (Long) formShowParameter.getCustomParam("area");
        ActivityEvaluationObjectApplicationService EVAL_OBJECT_SERVICE = new ActivityEvaluationObjectApplicationService();
        return EVAL_OBJECT_SERVICE.getObjGenAreaIns(areaId);
    }




    public static int getScale(IFormView view) {
        String numAccuracy = (String) view.getFormShowParameter().getCustomParam("numaccuracy");
        // A blank or missing "numaccuracy" falls back to two decimal places; a non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        if (HRStringUtils.isBlank(numAccuracy)) {
            numAccuracy = "2";
        }
        return Integer.parseInt(numAccuracy);
    }



    /**
     * 计算评分并更新界面上的总分及缓存
     *
     * @param view
     */
    public static void calculateSSR(IFormView view, BigDecimal taskWeight, boolean isCalculateOse) {
        BigDecimal ssr = caluateSSR(view);
        String scaleTypeStr = (String) view.getFormShowParameter().getCustomParam("scaletype");// 舍入类型
        int scale = getScale(view);// 小数位数
        // The "scaletype" parameter is mapped through ScalaTypeEnum to the rounding mode passed to
        // setScale, so both rounding inputs come from the form parameters.
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();// 精度类型
        String isPartInStr = view.getPageCache().get("isPartInStr");
        LOGGER.info("caluate ssr isPartInStr:{}", isPartInStr);
        // Without the "isPartInStr" cache flag set to "true" only the raw total is rounded, shown
        // and cached, and the parent view is left alone.
        if (!HRStringUtils.equals(isPartInStr, "true")) {
            ssr = ssr == null ? null : ssr.setScale(scale, scaleType);
            view.getModel().setValue("ssr", ssr);
            view.updateView("ssr");
            // 更新缓存
            String ssrStr = ssr == null ? null : ssr.toPlainString();
            // Both cache keys get the same rounded text, or null when there is no total, so later
            // checks can compare against the last value shown.
            view.getPageCache().put("ssrCacheValue", ssrStr);
            view.getPageCache().put("SSR_SCORE_AFTERBING", ssrStr);
            return;
        }
        // Node and role weights are stored as percentages and are divided by 100 below; both must
        // be non-null whenever the total is non-null.
        BigDecimal nodeWeight = view.getModel().getDataEntity().getBigDecimal("flowrunode.nodeweight");
        BigDecimal roleWeight = view.getModel().getDataEntity().getBigDecimal("flowrurole.roleweight");

        BigDecimal ssrEc = null;
        if (ssr != null) {
            // Task weight is used as is, node and role weights as fractions at ten decimal places:
            // task weight 1, node 60, role 50 and total 90 give 1 × 0.6 × 0.5 × 90 = 27.
            ssrEc = taskWeight.multiply(nodeWeight.divide(new BigDecimal("100"), 10, 4)).multiply(roleWeight.divide(new BigDecimal("100"), 10, 4)).multiply(ssr);
        }
        // The weighted score is rounded with the same scale and mode as "ssr", so both fields show
        // the same precision.
        ssrEc = ssrEc == null ? null : ssrEc.setScale(scale, scaleType);
        view.getModel().setValue("ssrec", ssrEc);
        ssr = ssr == null ? null : ssr.setScale(scale, scaleType);
        view.getModel().setValue("ssr", ssr);
        view.updateView("ssr");
        // 更新缓存
        String ssrStr = ssr == null ? null : ssr.toPlainString();
        view.getPageCache().put("ssrCacheValue", ssrStr);
        view.getPageCache().put("SSR_SCORE_AFTERBING", ssrStr);

        // 个人总分（赋值给父界面），设置标识位
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        IFormView parentView = view.getParentView();
        // 如果父界面尚未加载数据，则不直接进行同步
        if (parentView != null && parentView.getModel().isDataLoaded()) {
            view.getParentView().invokeOperation("calculateose", option);
            // Pushes the parent view's pending changes to the client so its refreshed totals show.
            view.sendFormAction(view.getParentView()); //刷新总分等字段
        }
    }

    /**
     * 计算个人或者部门总分
     *
     * @param view
     */
    public static BigDecimal caluateSSR(IFormView view) {
        //界面总分
        BigDecimal ssr = null;
        DynamicObjectCollection indEvalRecordEntry = view.getModel().getEntryEntity("entryentity");
        // Only the general area record form uses the configured calculation way and scheme
        // conversion; every other form adds up the row scores with no weights.
        if (HRStringUtils.equals(view.getFormShowParameter().getFormId(), "epa_genarearecord")) {
            ssr = calculateGenSsrcal(view, indEvalRecordEntry);
            ssr = scoreSystemExchange(view, ssr);
        } else {
            for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                // Row scores are read straight from the grid rows, so a grid with no rows leaves
                // the total null.
                ssr = ActivityNoEvalCalUtils.add(ssr, indEvalRecord.getBigDecimal("soe"));
            }
        }
        return ssr;
    }

    private static BigDecimal scoreSystemExchange(IFormView view, BigDecimal ssr) {
        Long confId = (Long) view.getFormShowParameter().getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        DynamicObject areaConf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
        // With no area configuration or no total, the value comes back unchanged.
        if (areaConf != null && ssr != null) {
            String scoreCalcWay = (String) view.getFormShowParameter().getCustomParam("scorecalcway");
            DynamicObject areaScoreSystem = areaConf.getDynamicObject("scoresystem");
            // Conversion only happens for the weighted and average-weighted calculation ways, and
            // only when isConsistentWithArea reports a scheme mismatch.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(areaConf);
                if (!ObjEvaluationUtils.isConsistentWithArea(view, scoreSystemId)) {
                    FormShowParameter formShowParameter = view.getFormShowParameter();
                    // Reads the form's own scheme id again, with a missing value treated as 0, to
                    // load that scheme's maximum score.
                    Long formScoreSystemId = formShowParameter.getCustomParam("scoresystem") == null ? 0 : (Long) formShowParameter.getCustomParam("scoresystem");
                    DynamicObject scoreSystem = ACTIVITY_SERVICE.queryScoreSystemById(formScoreSystemId);
                    // 按两个计分方案的最高分换算总分
                    if (scoreSystem != null && areaScoreSystem != null) {
                        BigDecimal areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
                        BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
                        if (areaMaxScore != null && formMaxScore != null) {
                            String scaleTypeStr = (String) view.getFormShowParameter().getCustomParam("scaletype");
                            int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
                            int scale = getScale(view);
                            // Rescales by the ratio of the two maximum scores: total 80 with form
                            // maximum 5 and area maximum 100 gives 80 × 5 / 100 = 4.00 at scale 2.
                            ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale, scaleType);
                        }
                    }
                }
            }
            return ssr;
        }
        return ssr;
    }

    /**
     * Builds the general-area total from the row scores by the "scorecalcway" parameter;
     * calculation ways other than weighted, average-weighted and sum leave it null.
     */
    private static BigDecimal calculateGenSsrcal(IFormView view, DynamicObjectCollection indEvalRecordEntry) {
        BigDecimal ssr = null;
        String scoreCalcWay = (String) view.getFormShowParameter().getCustomParam("scorecalcway");
        String indWeightCtrl = (String) view.getFormShowParameter().getCustomParam("indweightctrl");
        // Weighted ways add soe × indicator weight/100 × area weight fraction for each row; rows
        // without an indicator or a score add nothing.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            String scaleTypeStr = (String) view.getFormShowParameter().getCustomParam("scaletype");
            if (indEvalRecordEntry != null) {
                for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                    if (indEvalRecord == null) {
                        continue;
                    }
                    DynamicObject indicator = (DynamicObject) indEvalRecord.get("indicator");
                    if (indicator == null) {
                        continue;
                    }
                    BigDecimal hundred = new BigDecimal("100");
                    BigDecimal areaPercent = new BigDecimal("1");
                    // The area weight only applies when the indicator weight rule is
                    // AREA_IND_WEIGHT_EQ_100PER; otherwise the area factor stays 1.
                    if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == IndWeightCtrlEnum.getEnum(indWeightCtrl)) {
                        // The area instance is looked up again for every row, and its "areaweight"
                        // must be non-null under this rule.
                        BigDecimal areaweight = ObjEvaluationUtils.getObjGenAreaIns(view).getBigDecimal("areaweight");
                        areaPercent = areaweight.divide(hundred, 10, 4);
                    }
                    // A missing indicator weight counts as zero, so that row adds 0 to the total
                    // without being skipped.
                    BigDecimal weight = indicator.getBigDecimal("weight") == null ? BigDecimal.ZERO : indicator.getBigDecimal("weight");
                    BigDecimal indPercent = weight.divide(hundred, 10, 4);
                    BigDecimal soe = indEvalRecord.getBigDecimal("soe");
                    if (soe != null) {
                        // Example: score 90, weight 40, area weight 50 gives 90 × 0.4 × 0.5 = 18
                        // added to the total.
                        BigDecimal soeRes = soe.multiply(indPercent).multiply(areaPercent);
                        ssr = ActivityNoEvalCalUtils.add(ssr, soeRes);
                    }
                }
            }
        } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            // The sum way starts from null, so an empty grid gives a null total, not zero.
            ssr = getSSROfSumCalWay(indEvalRecordEntry, ssr);
        }
        return ssr;
    }

    /**
     * 给指定行设置创建信息
     *
     * @param view
     * @param rowIndex
     */
    public static void setCreateInfo(IFormView view, int rowIndex) {
        // Creator and modifier both get the current request user; the two time fields each take
        // their own new Date, so they can differ by a few milliseconds.
        view.getModel().setValue("indcreator", RequestContext.get().getCurrUserId(), rowIndex);
        view.getModel().setValue("indmodifier", RequestContext.get().getCurrUserId(), rowIndex);
        view.getModel().setValue("indcreatetime", new Date(), rowIndex);
        view.getModel().setValue("indmodifytime", new Date(), rowIndex);
    }

    /**
     * 设置评价指标上定义的初始字段，只在新增状态下处理
     *
     * @param view
     * @param indicatorInitFields 指标定义的初始字段集
     */
    public static void setInitFields(IFormView view, String[] indicatorInitFields) {
        // Form statuses other than ADDNEW skip every row, so existing records keep their values
        // and creation info.
        if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                for (String initField : indicatorInitFields) {
                    Object fieldValue = view.getFormShowParameter().getCustomParam(initField);
                    if (fieldValue != null) {
                        // Each initial field name gets an "ind" prefix for the grid column:
                        // parameter "x" is written to column "indx" on every row.
                        view.getModel().setValue("ind" + initField, fieldValue, i);
                    }
                }
                setCreateInfo(view, i);
            }
        }
    }

    /**
     * 单行评分验证
     *
     * @param view
     * @param changeData
     * @param scoreMax
     * @param scoreMin
     * @return true：表示执行插件后续操作
     */
    public static boolean validateSoe(IFormView view, ChangeData changeData, BigDecimal scoreMax, BigDecimal scoreMin) {
        // Checks one changed score against the allowed range; a null new value returns right away
        // with no check, and every path returns false.
        int rowIndex = changeData.getRowIndex();
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        if (newValue == null) {

            return false;
        }
        // Both bounds are inclusive; scores outside them are cleared and a tip is shown.
        if (newValue.compareTo(scoreMax) > 0 || newValue.compareTo(scoreMin) < 0) {
            String showTipsTag = "";
            if( newValue == null ){
                showTipsTag = "soe" + rowIndex;
            }else {
                // The tag joins row and value: row 2 with value 120 gives "soe2120", so a repeat
                // of the same bad value on the same row can be told apart.
                showTipsTag = "soe" + rowIndex +newValue.toString();
            }
            String isShowTips = view.getPageCache().get(showTipsTag);
            LOGGER.info("before show tips oldValue:{}, newValue:{}", changeData.getOldValue(), newValue);
            // When this exact row and value were already flagged, the tag is removed and the score
            // cleared before the tip is shown again.
            if(HRStringUtils.equals(isShowTips,"true")){
                view.getPageCache().remove(showTipsTag);
                view.getModel().setValue("soe", null, rowIndex);
            }
            view.showTipNotification(ResManager.loadKDString("评分已超出限制范围：{0}~{1}。", "ObjEvaluationUtils_0", "opmc-epa-formplugin", scoreMin, scoreMax));
            // Marks this row-value pair as flagged so the next identical out-of-range entry takes
            // the branch above.
            view.getPageCache().put(showTipsTag,"true");
            LOGGER.info("after show tips oldValue:{}, newValue",changeData.getOldValue());
            view.getModel().setValue("soe", null, rowIndex);

        }
        return false;
    }
    /**
     * 主要用于校验必填指标字段
     * @param view
     * @param args
     * @param genImportIndicators
     * @return
     */
    public static boolean validateAreaMustEnterFieldOfGen(IFormView view, AfterDoOperationEventArgs args,List<Long> genImportIndicators) {
        // The list holds indicator ids whose rows are exempt from the required-field check.
        return valiDateAndOperationRes(view, args,genImportIndicators);
    }
    public static boolean validateAreaMustEnterField(IFormView view, AfterDoOperationEventArgs args) {
        return valiDateAndOperationRes(view, args,null);
    }
    /**
     * Reads the required-field setup from the page cache as JSON, checks every grid row against
     * it, and writes the outcome into the operation result; a blank cache entry means no checks
     * and success.
     */
    private static boolean valiDateAndOperationRes(IFormView view, AfterDoOperationEventArgs args,List<Long> genImportIndicators) {
        String formId = view.getFormShowParameter().getFormId();
        List<OperateErrorInfo> errorInfoList = new ArrayList<>();
        OperationResult operationResult = args.getOperationResult();
        String evalFileMustInputBoStr = view.getPageCache().get("evalFileMustInputBo");
        if (!HRStringUtils.isBlank(evalFileMustInputBoStr)) {
            EvalFileMustInputBo evalFileMustInputBo = JSON.parseObject(evalFileMustInputBoStr, EvalFileMustInputBo.class);
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
            List<String> mustInputFieldList = evalFileMustInputBo.getMustInputFieldList();
            for (DynamicObject recordDy : entryEntity) {
                boolean  validate = true;
                // A row fails if any required field is empty by the rules of isEmpty.
                for (String fieldKey : mustInputFieldList) {
                    Object value = recordDy.get(fieldKey);
                    long indCatorId = recordDy.getLong("indicator.id");
                    // A row whose non-zero indicator id is in the exempt list skips every required
                    // field.
                    if(genImportIndicators != null && genImportIndicators.contains(indCatorId) && indCatorId != 0){
                        validate = true;
                        continue;
                    }
                    if (isEmpty(value)) {
                        validate = false;
                    }
                }
                // At most one warning per row, however many of its fields are empty.
                if(!validate){  // 必填校验不通过，才记录错误
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Warning);
                    String indctrName;
                    // 附加区间记录取关键行动名称
                    if (HRStringUtils.equals(formId, "epa_attacharearecord")) {
                        indctrName = recordDy.getString("indicator.keyactname");
                    } else {
                        indctrName = recordDy.getString("indicator.indctrname");
                    }
                    // Messages are numbered from the count so far: the first failing row gets 1,
                    // the next 2.
                    operateErrorInfo.setMessage(ResManager.loadKDString("{0}. “{1}”存在评价项未填写。", "ObjEvaluationUtils_1", "opmc-epa-formplugin", errorInfoList.size() + 1, indctrName));
                    errorInfoList.add(operateErrorInfo);
                }
            }
            // The operation message is set to the area's customer name whenever the cache entry
            // exists, whether or not any row failed.
            operationResult.setMessage(evalFileMustInputBo.getAreaCustomerName());
        }
        // With no errors the validate result is swapped for an empty collection before success is
        // set, so no earlier validation messages stay attached.
        if (ObjectUtils.isEmpty(errorInfoList)) {
            operationResult.setValidateResult(new ValidateResultCollection());
        }
        operationResult.setSuccess(ObjectUtils.isEmpty(errorInfoList));
        operationResult.setAllErrorInfo(errorInfoList);
        return ObjectUtils.isEmpty(errorInfoList);
    }

    /**
     * 判断对象是否为空
     * 如果是基础资料，那么判断id是否为0，
     * 如果是字符串，则判断是否为空
     * @param obj
     * @return
     */
    public static boolean isEmpty(Object obj){
        // Reference data is empty when its id is 0, text when blank after trim, and locale values
        // when their text is blank; numbers, dates and other types always count as filled, so a 0
        // score passes.
        if (obj == null){
            return true;
        }
        if(obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id") == 0 ? true : false;
        }
        if(obj instanceof String) {
            return ((String) obj).trim().equals("") ? true : false;
        }
        if(obj instanceof OrmLocaleValue) {
            return obj.toString() == null || obj.toString().trim().equals("")? true : false;
        }
        return false;
    }

    public static String getCalculateKey(String pageId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(CACHE_CALCULATING_KEY).append('_').append(pageId);
        return stringBuilder.toString();
    }

    /**
     * 缓存是不是已经绑定数据了
     * @param view
     */
    public static void cacheBindingData(IFormView view, boolean binding) {
        // A null view is ignored; the flag is stored as the text "true" or "false" under
        // IS_BINDING_DATA.
        if (view != null) {
            if (binding) {
                view.getPageCache().put(IS_BINDING_DATA,"true");
            } else {
                view.getPageCache().put(IS_BINDING_DATA,"false");
            }
        }
    }

    /**
     * 区间是否开启了"当超出计分方案允许分数范围时，调整输入结果"开关
     * @param normalConf 区间业务规则
     * @return
     */
    public static boolean isOpenAdjustScore(DynamicObject normalConf) {
        // A missing configuration means adjustment is off.
        if (normalConf == null) {
            return false;
        }
        return  normalConf.getBoolean("reversepoints");
    }


    /**
     * 获取分区-指标 map
     *
     * @param batchTaskDetaiList
     * @param taskId             单个任务id
     * @return
     */
    public static Map<String, List<Long>> getAreaRegIndicaMap(List<Map<String, Object>> batchTaskDetaiList, Long taskId) {
        // Maps each area region id, as a string, to the indicator ids of the one given task; a
        // null task id is treated as 0 and matched against each entry's "taskId".
        Map<String, List<Long>> areaRegIndicaMap = new HashMap<>(16);
        if (batchTaskDetaiList == null) {
            return areaRegIndicaMap;
        }
        if (taskId == null) {
            taskId = 0L;
        }
        for (Map<String, Object> batchTaskMap : batchTaskDetaiList) {
            if (batchTaskMap == null) {
                continue;
            }
            Long taskIdOfMap = (Long) batchTaskMap.get("taskId");
            if (taskId.equals(taskIdOfMap)) {
                DynamicObjectCollection coll = (DynamicObjectCollection) batchTaskMap.get("indicatorColl");
                if (coll != null) {
                    for (DynamicObject dynamicObject : coll) {
                        long indicatorId = dynamicObject.getLong("indicatorid");
                        long arearegId = dynamicObject.getLong("arearegid");
                        String arearegIdStr = String.valueOf(arearegId);
                        // A new list is created on first sight of a region and put back after each
                        // add; repeated indicators stay in this version.
                        List<Long> indicatorIds = areaRegIndicaMap.get(arearegIdStr);
                        if (indicatorIds == null) {
                            indicatorIds = new ArrayList<Long>(10);
                        }
                        indicatorIds.add(indicatorId);
                        areaRegIndicaMap.put(arearegIdStr, indicatorIds);
                    }
                }
            }
        }
        return areaRegIndicaMap;
    }
    /**缓存必填的字段*/
    private static void cacheMustInputFields(IFormView view, AreaRegEnum areaRegEnum, List<String> mustInputFieldList, DynamicObject conf) {
        // Requires a parent view; the cache written is the grandparent's, so the grandparent page
        // can read the required fields later.
        IFormView parentsView = view.getParentView().getParentView();
        if (parentsView != null){
            String entityId = parentsView.getEntityId();
            // Only written when the grandparent form is "epa_actevalobj_eval_multi" and the list
            // has entries.
            if (HRStringUtils.equals(entityId, "epa_actevalobj_eval_multi") &&
                    !HRObjectUtils.isEmpty(mustInputFieldList) && mustInputFieldList.size() > 0){
                // The normal indicator area is keyed by its configuration id as
                // "NORMAREAMUST_<id>"; other areas use "<ENUM NAME>_mustInputFields"; the list is
                // stored as a JSON array.
                if(HRStringUtils.equals(areaRegEnum.name(),"NORM_INDCTR_AREA")){
                    String confId = String.valueOf(conf.getPkValue());
                    parentsView.getPageCache().put("NORMAREAMUST_" + confId, JSON.toJSONString(mustInputFieldList));
                }else{
                    parentsView.getPageCache().put(areaRegEnum.name() + "_mustInputFields", JSON.toJSONString(mustInputFieldList));
                }
            }
        }

    }
    /**处理自定义字段*/
    private static void dealCustomerField(List<String> indicatorDesList) {
        Iterator<String> iterator = indicatorDesList.iterator();
        while (iterator.hasNext()){
            String fieldNum = iterator.next();
            // Removes entries in place through the iterator, so the caller's list changes; null
            // entries stay.
            if(fieldNum !=null && (fieldNum.startsWith("customfield") || fieldNum.equals("customfield"))){
                iterator.remove();
            }
        }
    }

    /**处理区间开启的调整设置规则*/
    private static void dealAdjustEval(boolean openReverse, EvalFileMustInputBo evalFileMustInputBo) {
        // Adds "adjustval" to the required fields only when the adjust switch is on and the list
        // exists; the list is changed in place, so a second call adds it twice.
        if(openReverse){
            List<String>mustInputFieldList = evalFileMustInputBo.getMustInputFieldList();
            if (mustInputFieldList != null) {
                mustInputFieldList.add("adjustval");
                evalFileMustInputBo.setMustInputFieldList(mustInputFieldList);
            }
        }

    }

    /**将字段权限列表转为以区间字段id为键的map*/
    private static Map<Long, ContentFieldEntryEvaDto> change2Map(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }
                // Later entries with the same area field id replace earlier ones.
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }

    /**
     * 获取评估区间配置 map
     *
     * @param conf
     * @return
     */
    public static Map<String, List<String>> getConfigColKeyMapByCategory(DynamicObject conf) {
        // Groups the configured field numbers by field category, keeping row order within each
        // category; a row without a category is grouped under a null key.
        Map<String, List<String>> areaCateMap = new HashMap<String, List<String>>(16);
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        if (entryEntity != null) {
            for (DynamicObject configCol : entryEntity) {
                String fieldNumber = configCol.getString("areafield.number");
                String fieldCategory = configCol.getString("areafield.category");
                List<String> fieldList = areaCateMap.get(fieldCategory);
                if (fieldList == null) {
                    fieldList = new ArrayList<String>(10);
                }
                fieldList.add(fieldNumber);
                areaCateMap.put(fieldCategory, fieldList);
            }
        }
        return areaCateMap;
    }

    public static boolean isPreRoleNodeIsCross(IFormView view, Long taskId) {
        Boolean isCrossEvaluate = null;
        if (view != null) {
            String isCrossEvaluateStr = (String) view.getFormShowParameter().getCustomParam("preRoleIsCrossNode");
            // Only the exact texts "true" and "false" decide the answer here; anything else, or a
            // null view, falls through to the service query.
            if("true".equals(isCrossEvaluateStr)){
                isCrossEvaluate = Boolean.TRUE;
            }else if("false".equals(isCrossEvaluateStr)){
                isCrossEvaluate = Boolean.FALSE;
            }
        }
        if (isCrossEvaluate == null ) {
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            // The task id goes to the service as given, including null.
            boolean crossNodeOfPreRule = APP_SERVICE.isCrossNodeOfPreRole(taskId);
            isCrossEvaluate = crossNodeOfPreRule;
        }

        return isCrossEvaluate;
    }

    /**计算分数*/
    public static void calculateScoreFirst(IFormView view) {
        if (view != null) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            view.getParentView().invokeOperation("caltotalscorefirst", option);
            view.sendFormAction(view.getParentView());
        }
    }

    /**
     * Rounds with the form's scale and rounding settings, with the same default of two places as
     * getScale; a null value or null view returns the value untouched.
     */
    public static BigDecimal setScaleTypeOfFormSetting(IFormView view, BigDecimal val) {
        if(val == null){
            return val;
        }
        if (view != null) {
            String scaleTypeStr = (String) view.getFormShowParameter().getCustomParam("scaletype");
            String numAccuracy = (String) view.getFormShowParameter().getCustomParam("numaccuracy");
            int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
            if (HRStringUtils.isBlank(numAccuracy)) {
                numAccuracy  = "2";
            }
            int scale = Integer.parseInt(numAccuracy);
            return val.setScale(scale,scaleType);
        }
        return val;
    }


    /**
     * 获取分区-指标 map，同时记录任务-指标以及分区涉及的任务
     *
     * @param batchTaskDetaiList
     * @param taskList           需要处理的任务
     * @return
     */
    public static Map<String, List<Long>> getAreaRegIndicaMap(List<Map<String, Object>> batchTaskDetaiList, List<Long> taskList) {
        // Fills one map with three kinds of key: region id to its indicators with repeats dropped,
        // task id to that task's indicators with repeats kept, and region id plus "mergeTaskIds"
        // to the tasks that touch the region.
        Map<String, List<Long>> areaRegIndicaMap = new HashMap<>(16);
        if (batchTaskDetaiList == null) {
            return areaRegIndicaMap;
        }
        if (taskList == null || taskList.size() < 1) {
            return areaRegIndicaMap;
        }
        for (Map<String, Object> batchTaskMap : batchTaskDetaiList) {
            if (batchTaskMap == null) {
                continue;
            }
            Long taskIdOfMap = (Long) batchTaskMap.get("taskId");
            // Entries whose task is not in the list are skipped, so an empty list returns an empty
            // map above.
            if (!taskList.contains(taskIdOfMap)) {
                //不在任务列表中的任务不处理
                continue;
            }
            DynamicObjectCollection coll = (DynamicObjectCollection) batchTaskMap.get("indicatorColl");
            if (coll != null) {
                for (DynamicObject dynamicObject : coll) {
                    long indicatorId = dynamicObject.getLong("indicatorid");
                    long arearegId = dynamicObject.getLong("arearegid");
                    String arearegIdStr = String.valueOf(arearegId);
                    List<Long> indicatorIds = areaRegIndicaMap.get(arearegIdStr);
                    if (indicatorIds == null) {
                        indicatorIds = new ArrayList<Long>(10);
                    }
                    if (!indicatorIds.contains(indicatorId)) {
                        //同一分区下指标只保留一个
                        indicatorIds.add(indicatorId);
                    }
                    areaRegIndicaMap.put(arearegIdStr, indicatorIds);


                    // Example: task 7 with a row for region 3 and indicator 11 gives "3" → [11],
                    // "7" → [11] and "3mergeTaskIds" → [7].
                    String taskIdStr = String.valueOf(taskIdOfMap);
                    List<Long> taskIndList = areaRegIndicaMap.get(taskIdStr);
                    if (taskIndList == null) {
                        taskIndList = new ArrayList<Long>(10);
                    }
                    taskIndList.add(indicatorId);
                    areaRegIndicaMap.put(taskIdStr, taskIndList);

                    List<Long> mergeTaskIds = areaRegIndicaMap.get(arearegIdStr + "mergeTaskIds");
                    if (mergeTaskIds == null) {
                        mergeTaskIds = new ArrayList<Long>(10);
                    }
                    if (!mergeTaskIds.contains(taskIdOfMap)) {
                        mergeTaskIds.add(taskIdOfMap);
                    }
                    areaRegIndicaMap.put(arearegIdStr + "mergeTaskIds", mergeTaskIds);
                }
            }
        }
        return areaRegIndicaMap;
    }

    public static void repeatCaluateSsr(IFormView view, BigDecimal taskWeight) {
        // Recomputes the grid total and only runs the full update when it differs from the stored
        // "ssr", using ActivityNoEvalCalUtils.equals for the comparison.
        BigDecimal entrySsr = caluateSSR(view);
        BigDecimal modelSsr = view.getModel().getDataEntity(true).getBigDecimal("ssr");
        if (!ActivityNoEvalCalUtils.equals(entrySsr, modelSsr)) {
            calculateSSR(view, taskWeight, true);
        }
    }

    public static BigDecimal queryTaskWeight(IPageCache pageCache, Long taskId) {
        LOGGER.info("caluate ssr taskid:{}",taskId);
        LOGGER.info("caluate ssr taskid:{}",taskId);
        // The key matches TASK_WEIGHT_PREFIX plus the task id; a cached value skips the service
        // call.
        String taskWeightStr = pageCache.get("TASK_WEIGHT_" + taskId);
        LOGGER.info("caluate ssr taskWeightStr:{}",taskWeightStr);
        LOGGER.error("caluate ssr taskWeightStr:{}",taskWeightStr);
        if (!HRStringUtils.isBlank(taskWeightStr)) {
            BigDecimal taskWeight = new BigDecimal(taskWeightStr);
            return taskWeight;
        }
        BigDecimal taskWeight;
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        taskWeight = APP_SERVICE.queryTaskWeight(taskId);
        if (taskWeight != null) {
            LOGGER.error("caluate ssr taskWeightStr:{}",taskWeight.toPlainString());
            // Only non-null weights are cached, so a task with no weight is queried again on every
            // call.
            pageCache.put("TASK_WEIGHT_" + taskId, taskWeight.toPlainString());
        }
        return taskWeight;
    }

    public static Map<Long, List<Long>> getTaskIndsOfMerge(List<Long> taskIds){
        Map<Long, List<Long>> map = new HashMap<>(16);
        // A null or empty id list returns an empty map without calling the service.
        if(taskIds != null && !taskIds.isEmpty()){
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            map = APP_SERVICE.queryTaskIndicators(taskIds);
        }
        return map;
    }

    /**
     * Counts how often each task-indicator pair occurs, keyed as "task#indicator": task 7 with
     * [11, 11, 12] gives "7#11" → 2 and "7#12" → 1; null keys, null ids and empty lists are
     * skipped.
     */
    private static Map<String, Integer> change2TaskIndCountMap(Map<Long, List<Long>> indsMap) {
        Map<String, Integer> taskIndCountMap = new HashMap<>(16);
        if (indsMap != null) {
            for (Map.Entry<Long, List<Long>> entry : indsMap.entrySet()) {
                if (entry == null) {
                    continue;
                }
                Long taskIdTmp = entry.getKey();
                List<Long> indList = entry.getValue();
                if (taskIdTmp == null || indList == null || indList.isEmpty()) {
                    continue;
                }
                for (Long indicatorId : indList) {
                    if (indicatorId == null) {
                        continue;
                    }
                    String key = taskIdTmp + "#" + indicatorId;
                    Integer count = taskIndCountMap.get(key) == null ? 0 : taskIndCountMap.get(key);

                    taskIndCountMap.put(key, ++count);
                }
            }
        }
        return taskIndCountMap;
    }

    /**
     * Compares a JSON count map saved earlier with counts built fresh from the service for the
     * given tasks; a blank or empty saved map means no change.
     */
    public static boolean isIndicatorChangeOfCross(String oldTaskIndCountMapStr, List<Long> crossTaskIds) {
        if (!HRStringUtils.isBlank(oldTaskIndCountMapStr)) {
            Map<String,Integer> oldTaskIndCountMap = JSON.parseObject(oldTaskIndCountMapStr,Map.class);
            Map<Long, List<Long>> indsMap = getTaskIndsOfMerge(crossTaskIds);
            Map<String, Integer> newTaskIndCountMap = change2TaskIndCountMap(indsMap);
            if (oldTaskIndCountMap == null || oldTaskIndCountMap.isEmpty()) {
                return false;
            } else {
                // Saved counts with nothing found now count as a change.
                if(newTaskIndCountMap == null || newTaskIndCountMap.isEmpty()){
                    //如果之前算出了指标，但是现在没有任务了或者没有指标了，那么返回的结果就是 true
                    return true;
                }
                // Each saved key is checked against the fresh count, with a missing value on
                // either side counted as 0; the first difference returns true.
                for (Map.Entry<String, Integer> entry : oldTaskIndCountMap.entrySet()) {
                    if (entry == null) {
                        continue;
                    }
                    String key = entry.getKey();
                    if (key == null) {
                        continue;
                    }
                    Integer oldCount = entry.getValue() == null ? 0 : entry.getValue();
                    if (newTaskIndCountMap != null) {
                        Integer newCount = newTaskIndCountMap.get(key) == null ? 0 : newTaskIndCountMap.get(key);
                        if (oldCount.intValue() != newCount.intValue()) {
                            return true;
                        }
                    }
                }
                for (String newKey : newTaskIndCountMap.keySet()) {
                    if (!oldTaskIndCountMap.containsKey(newKey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 处理汇总体节点的前置赋值
     */
    public static void dealSumAreaPreCarry(IFormView view){
        // Only runs in EDIT status; the task from "flowrutask" must exist, because its rollback
        // flag is read directly.
        OperationStatus status = view.getFormShowParameter().getStatus();
        if(status == OperationStatus.EDIT){
            /**
             * 通过任务判断是否被驳回
             */
            Long taskId = (Long) view.getFormShowParameter().getCustomParam("flowrutask");
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
            boolean isrollbacked = taskObj.getBoolean("isrollbacked");
            // Tasks that were sent back keep their own values, so nothing from the previous role
            // is copied into them.
            if(!isrollbacked){
                //如果是驳回再进入，不会执行前置赋值
                DynamicObject preSumAreaObj = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
                if(preSumAreaObj != null){
                    String carryOle = preSumAreaObj.getString("ole");
                    String carryEval = preSumAreaObj.getString("eval");
                    // A null value or the "$$NOTNEEDCARRY$$" marker leaves the field alone; an
                    // empty string is written as null.
                    if(carryOle != null&&!HRStringUtils.equals("$$NOTNEEDCARRY$$",carryOle)){
                        if(HRStringUtils.isEmpty(carryOle)){
                            //空值统一设置为null
                            carryOle = null;
                        }
                        view.getModel().setValue("ole",carryOle);
                    }
                    if(carryEval != null&&!HRStringUtils.equals("$$NOTNEEDCARRY$$",carryEval)){
                        if(HRStringUtils.isEmpty(carryEval)){
                            //空值统一设置为null
                            carryEval = null;
                        }
                        view.getModel().setValue("eval",carryEval);
                    }
                }
            }
        }

    }

    /**
     * 将计分方案的最大最小分带到输入得分字段上去做校验
     */
    public static void extPointSetScopeForInput(DynamicObject assessForm,IFormView view){
        // Runs the score-range extension point and caches its bounds as text under "maxscore" and
        // "minscore"; a null bound leaves any earlier cached value in place.
        IPageCache pageCache = view.getPageCache();
        ChangeEvalScoreRangeEventArgs args = extPointSetScope(assessForm, view);
        BigDecimal maxScore = args.getMaxScore();
        BigDecimal minScore = args.getMinScore();
        if(maxScore != null){
            pageCache.put("maxscore",maxScore.toString());
        }
        if(minScore != null){
            pageCache.put("minscore",minScore.toString());
        }
    }


    /**
     *扩展实现修改界面的得分范围
     */
    public static ChangeEvalScoreRangeEventArgs extPointSetScope(DynamicObject assessForm,IFormView view){
        // The proxy is built around the default EvalScoreRangeExtPluginImpl; the result is read
        // back from the args object, so a plugin reports its range by setting it on args.
        ChangeEvalScoreRangeEventArgs args = new ChangeEvalScoreRangeEventArgs();
        //javaBean属性设值
        args.setAssessForm(assessForm);
        args.setView(view);

        //默认实现
        EvalScoreRangeExtPlugin evalScoreRange = new EvalScoreRangeExtPluginImpl();
        HRPluginProxy<EvalScoreRangeExtPlugin> proxy = HRPlugInProxyFactory.create(evalScoreRange, EvalScoreRangeExtPlugin.class,
                "kd.sdk.opmc.epa.business.extpoint.EvalScoreRangeExtPlugin#onChangeEvalScoreRange", null);
        proxy.callReplaceIfPresent(plugin -> {
            plugin.onChangeEvalScoreRange(args);
            return null;
        });
        return args;
    }
    /**初始化得分范围*/
    public static Tuple<BigDecimal, BigDecimal> initEvalScoreRange(DynamicObject assessForm, IFormView view,Long actEvalObjId,boolean isAdjust){
        BigDecimal maxScore;
        BigDecimal minScore;
        Long assessFormId = assessForm.getLong("id");
        String minScoreStr = view.getPageCache().get(assessFormId + "_min");
        String maxScoreStr = view.getPageCache().get(assessFormId + "_max");
        if(HRStringUtils.isEmpty(maxScoreStr)){
            ActEvalObjDetailApplicationService applicationService = new ActEvalObjDetailApplicationService();
            Map<String, BigDecimal> scoreRangeMap = applicationService.getScoreRangeMap(actEvalObjId);
            // Bounds from the extension point win; the service range map only fills a bound the
            // plugin left null.
            ChangeEvalScoreRangeEventArgs changeEvalScoreRangeEventArgs = extPointSetScope(assessForm, view);
            maxScore = changeEvalScoreRangeEventArgs.getMaxScore();
            minScore = changeEvalScoreRangeEventArgs.getMinScore();
            if (maxScore == null) {
                maxScore = scoreRangeMap.get("maxscore");
            }
            if (minScore == null) {
                minScore = scoreRangeMap.get("minscore");
            }
            // Bounds are cached only when both are known, so a half-known range is worked out
            // again on the next call.
            if(maxScore!=null && minScore !=null){
            view.getPageCache().put(assessFormId + "_max", String.valueOf(maxScore));
            view.getPageCache().put(assessFormId + "_min", String.valueOf(minScore));}
        }else{
            minScore = new BigDecimal(minScoreStr);
            maxScore = new BigDecimal(maxScoreStr);
        }
        return new Tuple<>(minScore,maxScore);

    }

    /**
     * Passes the summary score through the SumAreaEvaluationOseExtPlugin extension point with its
     * default implementation and returns whatever score is left on the args.
     */
    public static BigDecimal extPointCalculateScore(IFormView view,BigDecimal ose){
        SumAreaEvaluationOseExtPlugin iService = new SumAreaEvaluationOseExtPluginImpl();
        HRPluginProxy<SumAreaEvaluationOseExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(iService, SumAreaEvaluationOseExtPlugin.class
                , "kd.sdk.opmc.epa.business.extpoint.SumAreaEvaluationOseExtPlugin#onUpdateOse", null);
        UpdateOseEventArgs args = new UpdateOseEventArgs();
        args.setFormView(view);
        args.setOse(ose);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.onUpdateOse(args);
            return null;
        });
        return args.getOse();
    }

    /**
     * 字段权限设置获取
     * @param formShowParameter
     * @return
     */
    public static List<ContentFieldEntryEvaDto> getPermFieldSetting(FormShowParameter formShowParameter){
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = new ArrayList<>(10);
        String fieldPermSettingJsonStr = (String) formShowParameter.getCustomParam("fieldPermSettingJsonStr");
        // A blank parameter returns an empty list; otherwise the JSON array is parsed into a new
        // list.
        if(!HRStringUtils.isBlank(fieldPermSettingJsonStr)){
            fieldEntryEvaDtos = JSON.parseArray(fieldPermSettingJsonStr,ContentFieldEntryEvaDto.class);
        }
        return fieldEntryEvaDtos;
    }
}
