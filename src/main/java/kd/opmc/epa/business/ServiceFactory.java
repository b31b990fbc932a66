/*
 * Resolves service objects by a short string key through a fixed key-to-class-name table. The
 * table is filled once in the static initializer, when the class is first initialized, and is
 * never written again. getService(String) looks up the fully qualified class name, loads it with
 * this class's own class loader and builds a brand-new instance through the no-argument
 * constructor on every call, so nothing is cached or shared between callers. getService(Class)
 * only turns a class into its simple name and delegates. An unknown key and a class that cannot be
 * loaded or instantiated both end in a RuntimeException carrying the same localized message.
 */
package kd.opmc.epa.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @deprecated 服务创建工厂，所有服务都从这里去获取。内部使用
 */
@Deprecated
@SdkDeprecated
public class ServiceFactory {

    /**
     * 服务映射map
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {

        // 考核规则
        SERVICE_MAP.put("AssessRuleApplicationService", "kd.opmc.epa.business.application.service.AssessRuleApplicationService");
        // Each key here equals the simple name of the class it maps to, which is what lets
        // getService(Class) find it; an entry whose key differs from that simple name is reachable
        // only through the String overload or the exact key class.
        SERVICE_MAP.put("AssessRuleDomainService", "kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService");
        // The value is handed to loadClass unchanged, so it must be the exact fully qualified
        // name; a mistyped package is not noticed when the table is built, only at the first
        // lookup of this key, as the wrapped RuntimeException.
        SERVICE_MAP.put("NormalConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService");
        SERVICE_MAP.put("PlusMinusConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService");
        SERVICE_MAP.put("SumConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService");
        SERVICE_MAP.put("AreaRegEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService");
        SERVICE_MAP.put("AreaFieldEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService");
        SERVICE_MAP.put("AttachConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService");
        SERVICE_MAP.put("EmpInfoConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService");

        //考核方案
        SERVICE_MAP.put("ObjectScopeApplicationService", "kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService");
        // Application services sit under application.service.scheme while the domain and entity
        // services sit under domain.scheme, so moving either class means editing its value string
        // here as well.
        SERVICE_MAP.put("ObjectScopeDomainService", "kd.opmc.epa.business.domain.scheme.service.ObjectScopeDomainService");
        SERVICE_MAP.put("ObjectScopeEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService");
        SERVICE_MAP.put("AssessGroupApplicationService", "kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService");
        SERVICE_MAP.put("AssessGroupDomainService", "kd.opmc.epa.business.domain.scheme.service.AssessGroupDomainService");
        SERVICE_MAP.put("AssessGroupEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService");
        // The order of put calls does not matter for lookup: HashMap keeps no order, and only key
        // equality decides which class name comes back.
        SERVICE_MAP.put("SchemeBaseInfoEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.SchemeBaseInfoEntityService");
        SERVICE_MAP.put("SchemeBaseInfoDomainService", "kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService");
        // Putting the same key twice anywhere in this block would silently keep only the later
        // value, because HashMap.put replaces it; every key has to stay unique.
        SERVICE_MAP.put("AssessSchemeApplicationService", "kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService");

        //考核活动
        SERVICE_MAP.put("AssessActivityApplicationService", "kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService");
        // Activity services split across domain.activity.service and
        // domain.activity.entityservice; the group comment above only guides readers and plays no
        // part in lookup.
        SERVICE_MAP.put("AssessActivityDomainService", "kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService");
        SERVICE_MAP.put("AssessActivityEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService");
        SERVICE_MAP.put("GenAreaInstanceEntityService", "kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService");
        SERVICE_MAP.put("AddSubAreaInsEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AddSubAreaInsEntityService");
        SERVICE_MAP.put("AttachAreaInsEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AttachAreaInsEntityService");
        SERVICE_MAP.put("GenAreaIndicatorReqEntityService", "kd.opmc.epa.business.domain.activity.entityservice.GenAreaIndicatorReqEntityService");
        // Generated-area instances of the evaluation objects and the custom-area groups, which
        // sit beside the activity-level area services in domain.activity.entityservice.
        SERVICE_MAP.put("ObjGenAreaInstanceEntityService", "kd.opmc.epa.business.domain.activity.entityservice.ObjGenAreaInstanceEntityService");
        SERVICE_MAP.put("CustomAreaGroupEntityService", "kd.opmc.epa.business.domain.activity.entityservice.CustomAreaGroupEntityService");
        // A key matches only as exactly the same string, so case and spelling must agree letter
        // for letter with what callers pass.
        SERVICE_MAP.put("AssGroupFlowEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AssGroupFlowEntityService");

        //执行方案
        SERVICE_MAP.put("ExecuteSchemeApplicationService", "kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService");
        // Execute-scheme and assess-object services share the domain.scheme packages with the
        // scheme entries above but are separate keys with separate classes.
        SERVICE_MAP.put("ExecuteSchemeDomainService", "kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService");
        SERVICE_MAP.put("ExecuteSchemeEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService");
        SERVICE_MAP.put("AssessObjectDomainService", "kd.opmc.epa.business.domain.scheme.service.AssessObjectDomainService");
        SERVICE_MAP.put("AssessObjectEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService");
        SERVICE_MAP.put("AssessObjectApplicationService", "kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService");

        // 分配模块管理员
        SERVICE_MAP.put("AssignManagerApplicationService", "kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService");
        // Each lookup of these keys returns a separate new object, so fields set on one caller's
        // instance are never seen by another caller's instance.
        SERVICE_MAP.put("AssignManagerDomainService", "kd.opmc.epa.business.domain.scheme.service.AssignManagerDomainService");
        SERVICE_MAP.put("AssignManagerEntityService", "kd.opmc.epa.business.domain.scheme.entityservice.AssignManagerEntityService");

        //活动过程管理
        SERVICE_MAP.put("ActivityEvaluationObjectEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService");
        // The activity process entries map to the activitymanage packages; the evaluated-object
        // services appear at the domain, application and entity layers under three distinct keys.
        SERVICE_MAP.put("ActivityEvaluationObjectDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService");
        SERVICE_MAP.put("ActivityEvaluationObjectApplicationService", "kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService");
        SERVICE_MAP.put("ObjAddSubAreaInsEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService");
        SERVICE_MAP.put("ObjAttachAreaInsEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService");
        SERVICE_MAP.put("ObjGenAreaInsEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService");
        SERVICE_MAP.put("ObjCustomAreaEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService");
        // This key sits in the activity-process group but points into
        // domain.assessrule.entityservice; where an entry is written inside the block has no
        // effect on what it resolves to.
        SERVICE_MAP.put("AssessRuleEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.AssessRuleEntityService");
        SERVICE_MAP.put("ObjAreaIndicatorReqEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAreaIndicatorReqEntityService");

        //待办/消息
        SERVICE_MAP.put("ToDoMessageApplicationService", "kd.opmc.epa.business.application.service.todomessage.ToDoMessageApplicationService");
        // Application and domain services for to-dos and messages are registered as two keys;
        // fetching one does not create or bind the other.
        SERVICE_MAP.put("ToDoMessageDomainService", "kd.opmc.epa.business.domain.todomessage.service.ToDoMessageDomainService");

        //考核规则-考核结果等级
        SERVICE_MAP.put("RuleGradeEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService");

        //绩效结果历史表
        SERVICE_MAP.put("PerfResultEntityService", "kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService");
        SERVICE_MAP.put("PerfResultDomainService", "kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService");


        //活动过程管理
        SERVICE_MAP.put("ActEvalObjManageDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService");
        // The process-execute entry lives one package deeper, in activitymanage.process, so its
        // value carries that extra segment.
        SERVICE_MAP.put("ActEvalObjManageApplicationService", "kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService");
        SERVICE_MAP.put("ProcessExecuteApplicationService", "kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService");
        SERVICE_MAP.put("ActivityObjRecordEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService");
        SERVICE_MAP.put("AssessEvaluatedDomainService", "kd.opmc.epa.business.domain.activitymanage.service.AssessEvaluatedDomainService");
        SERVICE_MAP.put("ObjSumAreaInsEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService");
        SERVICE_MAP.put("ObjGenAreaIndicatorEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService");

        // Per-area indicator entity services follow one naming pattern; each area type still needs
        // its own entry, since nothing derives a key from another key.
        SERVICE_MAP.put("ObjAddSubAreaIndicatorEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService");

        // Attach-area indicator service joins the add/sub and generated-area entries above under
        // the same activitymanage.entityservice package.
        SERVICE_MAP.put("ObjAttachAreaIndicatorEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService");

        //评估对象评估
        SERVICE_MAP.put("ActEvalObjDetailApplicationService", "kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService");
        // The evaluating application and domain services for object details are resolved
        // independently; callers wanting both must request each key.
        SERVICE_MAP.put("ActEvalObjDetailDomainService", "kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService");

        //评估对象域记录表-数字域
        SERVICE_MAP.put("ObjSumAreaRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService");


        //评估对象域记录表-生成域
        SERVICE_MAP.put("ObjGenAreaRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService");

        //评估对象域记录表-增减域
        SERVICE_MAP.put("ObjAddSubAreaRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService");


        //评估对象域记录表-附加域
        SERVICE_MAP.put("ObjAttachAreaRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService");

        //评估对象节点评分记录表-生成域
        SERVICE_MAP.put("ObjGenEvalRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService");

        //评估对象节点评分记录表-增减域
        SERVICE_MAP.put("ObjAddSubEvalRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService");

        //评估对象节点评分记录表-附加域
        SERVICE_MAP.put("ObjAttachEvalRecordEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService");

        //评估对象节点结果表-增减域
        SERVICE_MAP.put("ObjAddSubNodeResEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService");

        //评估对象节点结果表-生成域
        SERVICE_MAP.put("ObjGenNodeResEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService");

        //评估结果计算领域服务
        SERVICE_MAP.put("EvalResultCalcDomainService", "kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService");

        //绩效流程日志
        SERVICE_MAP.put("PerfWorkFlowEntityService", "kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService");
        // The domain service for the workflow log lives under perfworkflow.service, while the
        // entity entry just above names its own package string, which loadClass uses exactly as
        // written.
        SERVICE_MAP.put("PerfWorkFlowDomainService", "kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService");

        //自定义域规则配置
        SERVICE_MAP.put("CustomConfigEntityService", "kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService");

        //指标组定义
        SERVICE_MAP.put("IndicatorGroupApplicationService", "kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService");
        // Indicator group entity and domain services sit in domain.indicator subpackages while the
        // application service sits under application.service.indicator.
        SERVICE_MAP.put("IndicatorGroupEntityService", "kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService");
        SERVICE_MAP.put("IndicatorGroupDomainService", "kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService");

        // The assess-form entity service has no group comment of its own; its value points to
        // domain.assessform.entityservice.
        SERVICE_MAP.put("AssessFormEntityService", "kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService");

        //考核活动
        SERVICE_MAP.put("AssessSchemeEntityService", "kd.opmc.epa.business.domain.activity.entityservice.AssessSchemeEntityService");

        // The assess-form domain service is registered apart from its entity service; adding one
        // does not register the other.
        SERVICE_MAP.put("AssessFormDomainService", "kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService");

        //活动过程管理
        SERVICE_MAP.put("ObjsetScoreRecordDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService");

        //评估对象节点结果表
        SERVICE_MAP.put("ObjNodeResEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService");

        //自定义域实例运算表
        SERVICE_MAP.put("ObjCustomAreaInsEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService");

        // 附件管理
        SERVICE_MAP.put("ActEvalObjAttachmentService", "kd.opmc.epa.business.domain.evaluating.service.ActEvalObjAttachmentService");

        //生成域累加指标赋值
        SERVICE_MAP.put("ObjGenAreaIndAssignEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaIndAssignEntityService");

        //过程管理-交叉指标赋值
        SERVICE_MAP.put("ObjCrossIndicatorEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService");

        //整体评价
        SERVICE_MAP.put("ActEvalObjOverallDomainService", "kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService");

        // The overall-evaluation application service pairs with the domain service above, both
        // under evaloverall packages in their own layers.
        SERVICE_MAP.put("ActEvalObjOverallApplicationService", "kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService");

        //评估过程管理-评估对象打印
        SERVICE_MAP.put("ActEvalObjPrintDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintDomainService");

        // The print-paint domain service shares the activitymanage.service package with the print
        // entry before it but is a distinct key and class.
        SERVICE_MAP.put("ActEvalObjPrintPaintDomainService", "kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintPaintDomainService");

        //行转列指标选择
        SERVICE_MAP.put("RutaskIndRelationEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService");

        // The key carries no layer suffix; nothing in this factory relies on suffixes, only on an
        // exact key match.
        SERVICE_MAP.put("CalcSonService", "kd.opmc.epa.business.domain.evaluating.service.CalcSonService");

        // The value points into an evaloverall.entity package rather than an entityservice
        // package; loadClass resolves whatever name is written, whatever the package.
        SERVICE_MAP.put("ProcessPermsettingEntityService", "kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService");

        // The object-level process permission setting service is a separate key from the
        // process-level one above and maps into evaluating.entityservice.
        SERVICE_MAP.put("ObjProcessPermSettingEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService");

        //过程管理-导入成绩指标赋值
        SERVICE_MAP.put("ObjImportScoreIndEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService");

        // Evaluation-adjustment services keep the layer split: application under
        // application.service.evaladjustment, domain under domain.evaladjustment.service.
        SERVICE_MAP.put("ActEvalObjAdjApplicationService", "kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService");

        // Instances are created fresh per call, so this domain service holds no state carried over
        // from an earlier lookup.
        SERVICE_MAP.put("ActEvalObjAdjDomainService", "kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService");

        //评估调整单据活动表
        SERVICE_MAP.put("EvalAdjustmentEntityService", "kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService");

        // Score-import services appear at entity, domain and application layers under three keys,
        // all in activitymanage packages.
        SERVICE_MAP.put("IndicatorScoreImportEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.IndicatorScoreImportEntityService");

        //导入成绩
        SERVICE_MAP.put("IndicatorScoreImportDomainService", "kd.opmc.epa.business.domain.activitymanage.service.IndicatorScoreImportDomainService");

        // The application-layer score-import entry completes that trio; each still needs its own
        // lookup.
        SERVICE_MAP.put("IndicatorScoreImportApplicationService", "kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService");


        // Indicator-assignment services for the add/sub and attach areas follow the generated-area
        // entry registered earlier, all in evaluating.entityservice.
        SERVICE_MAP.put("ObjAddSubAreaIndAssignEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaIndAssignEntityService");

        // Like every entry, this one adds one class name and wires nothing else.
        SERVICE_MAP.put("ObjAttachAreaIndAssignEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaIndAssignEntityService");

        //评估调整员工配置
        SERVICE_MAP.put("EmpInfoConfEntityService", "kd.opmc.epa.business.domain.evaladjustment.entity.EmpInfoConfEntityService");


        // Settings entity service maps into a domain.permission package, the only entry here drawn
        // from it.
        SERVICE_MAP.put("PerformaceSettingsEntityService", "kd.opmc.epa.business.domain.permission.entityservice.PerformaceSettingsEntityService");

        // Area entity service for evaluated objects, under evaluating.entityservice.
        SERVICE_MAP.put("ActevalObjAreaEntityService", "kd.opmc.epa.business.domain.evaluating.entityservice.ActevalObjAreaEntityService");


        //评估对象反馈
        SERVICE_MAP.put("ActEvalObjBackDomainService", "kd.opmc.epa.business.domain.evalback.service.ActEvalObjBackDomainService");
        // Feedback and confirm-feedback domain services both live in domain.evalback.service as
        // separate keys.
        SERVICE_MAP.put("ActEvalObjConfirmBackDomainService", "kd.opmc.epa.business.domain.evalback.service.ActEvalObjConfirmBackDomainService");

        // Indicator object domain service sits beside the indicator group and import services in
        // domain.indicator.service.
        SERVICE_MAP.put("IndicatorObjDomainService", "kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService");

        //过程分数记录表
        SERVICE_MAP.put("ObjsetscorerecordEntityService", "kd.opmc.epa.business.domain.activitymanage.service.ObjsetscorerecordEntityService");

        //面谈配置
        SERVICE_MAP.put("InterviewActivityConfDomainService", "kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService");
        // This key carries no "Service" suffix; getService(Class) still reaches it because the key
        // equals the class's simple name.
        SERVICE_MAP.put("InterviewActivityConfApplication", "kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication");
        // Interview configuration entity service, paired with the domain and application entries
        // just above.
        SERVICE_MAP.put("InterviewActivityConfEntityService", "kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService");

        //评估过程管理-绩效面谈
        SERVICE_MAP.put("InterviewObjApplication", "kd.opmc.epa.business.application.service.interview.InterviewObjApplication");
        // Keys for similar names such as InterviewObjEntityService and
        // InterViewObjectEntityService below are distinct strings; a lookup with the wrong
        // capitalization finds nothing and throws.
        SERVICE_MAP.put("InterviewObjEntityService", "kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService");
        // Interview object domain service completes the application/entity/domain set for this
        // group.
        SERVICE_MAP.put("InterviewObjDomainService", "kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService");

        //面谈中心
        SERVICE_MAP.put("IntActivityDomainService", "kd.opmc.epa.business.domain.intactivity.service.IntActivityDomainService");
        // This interview-object entity service maps into activitymanage.entityservice, not into
        // the interview packages used just above.
        SERVICE_MAP.put("InterViewObjectEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.InterViewObjectEntityService");

        // The form and instance entity services below split between domain.interform and
        // domain.interview packages; each value names its own exact package.
        SERVICE_MAP.put("InterFormEntityService", "kd.opmc.epa.business.domain.interform.entityservice.InterFormEntityService");
        // Instance-level services for activity, employee, interview and signature data map into
        // domain.interview.entityservice.
        SERVICE_MAP.put("ActInsEntityService", "kd.opmc.epa.business.domain.interview.entityservice.ActInsEntityService");
        SERVICE_MAP.put("EmployInsEntityService", "kd.opmc.epa.business.domain.interview.entityservice.EmployInsEntityService");
        SERVICE_MAP.put("InterInsEntityService", "kd.opmc.epa.business.domain.interview.entityservice.InterInsEntityService");
        SERVICE_MAP.put("SignatureInsEntityService", "kd.opmc.epa.business.domain.interview.entityservice.SignatureInsEntityService");
        // The matching configuration-level services map into domain.interform.entityservice.
        SERVICE_MAP.put("ActConfEntityService", "kd.opmc.epa.business.domain.interform.entityservice.ActConfEntityService");
        SERVICE_MAP.put("EmpConfEntityService", "kd.opmc.epa.business.domain.interform.entityservice.EmpConfEntityService");
        SERVICE_MAP.put("InterConfEntityService", "kd.opmc.epa.business.domain.interform.entityservice.InterConfEntityService");
        SERVICE_MAP.put("SigConfEntityService", "kd.opmc.epa.business.domain.interform.entityservice.SigConfEntityService");

        //面谈表单设计
        SERVICE_MAP.put("InterFormDomainService", "kd.opmc.epa.business.domain.interform.service.InterFormDomainService");


        //绩效业务接口
        SERVICE_MAP.put("PerfResultApplicationService", "kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService");

        // Cycle type entity service comes from a domain.hbss package.
        SERVICE_MAP.put("CycleTypeEntityService", "kd.opmc.epa.business.domain.hbss.entityservice.CycleTypeEntityService");

        //绩效汇总计算
        SERVICE_MAP.put("PerfSumCalEntryService", "kd.opmc.epa.business.domain.perfsumcal.entityservice.PerfSumCalEntryService");
        // The summary-calculation domain service goes with the entity entry above, whose key ends
        // in EntryService and matches its class's simple name.
        SERVICE_MAP.put("PerfSumCalDomainService", "kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService");

        //绩效汇总
        SERVICE_MAP.put("PerfSumDomainService", "kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService");

        //MP实体服务
        SERVICE_MAP.put("MpCalcItemEntityService", "kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService");
        // MP entity services all map into domain.mp.entityservice, one key per class.
        SERVICE_MAP.put("MpGroupEntityService", "kd.opmc.epa.business.domain.mp.entityservice.MpGroupEntityService");
        SERVICE_MAP.put("MpRuleEntityService", "kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService");
        SERVICE_MAP.put("MpSopMapEntityService", "kd.opmc.epa.business.domain.mp.entityservice.MpSopMapEntityService");

        //绩效汇总结果
        SERVICE_MAP.put("PerfSumResultDomainService", "kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService");

        //活动过程管理-配置参与人
        SERVICE_MAP.put("CoorganizerEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService");

        SERVICE_MAP.put("CooperatorManageDomainService", "kd.opmc.epa.business.domain.activitymanage.service.CooperatorManageDomainService");

        //指标自定义公式导入
        SERVICE_MAP.put("IndicatorImportDomainService", "kd.opmc.epa.business.domain.indicator.service.IndicatorImportDomainService");


        // Record entity service for permission updates, in activitymanage.entityservice.
        SERVICE_MAP.put("DynPermUpdateRecordEntityService", "kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService");

        //升版导入功能
        SERVICE_MAP.put("UpgradeParamApplicationService", "kd.opmc.epa.business.application.service.upgradeparam.UpgradeParamApplicationService");
        // Key and class name must be used exactly as spelled here, since the lookup compares the
        // whole string.
        SERVICE_MAP.put("UpgradeParamDomianService", "kd.opmc.epa.business.domain.upgradeparam.service.UpgradeParamDomianService");
        // This entity service maps into an upgradeparam.entity package rather than an
        // entityservice package.
        SERVICE_MAP.put("UpgradeParamEntityService", "kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService");

        //绩效校准
        SERVICE_MAP.put("CalibActivityEntityService", "kd.opmc.epa.business.domain.calibration.entityservice.CalibActivityEntityService");
        // Calibration services are listed per concept (activity, group, task) at each layer; every
        // layer needs its own key.
        SERVICE_MAP.put("CalibActivityDomainService", "kd.opmc.epa.business.domain.calibration.service.CalibActivityDomainService");
        SERVICE_MAP.put("CalibActivityApplicationService", "kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService");
        SERVICE_MAP.put("CalibGroupEntityService", "kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService");
        // Group-level calibration domain service, distinct from the activity-level one.
        SERVICE_MAP.put("CalibGroupDomainService", "kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService");
        SERVICE_MAP.put("CalibGroupApplicationService", "kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService");
        SERVICE_MAP.put("CalibrationTaskDomainService", "kd.opmc.epa.business.domain.calibration.service.CalibrationTaskDomainService");
        // Calibration task services have domain and application entries only in this group.
        SERVICE_MAP.put("CalibrationTaskApplicationService", "kd.opmc.epa.business.application.service.calibration.CalibrationTaskApplicationService");


        // Maps into a separate perfcalibration package rather than the calibration packages around
        // it.
        SERVICE_MAP.put("PerfCalibrationDomainService", "kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService");

        // Object-level calibration entity and domain services for activities and groups follow,
        // each under its own key.
        SERVICE_MAP.put("CalibActObjEntityService", "kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService");

        SERVICE_MAP.put("CalibActObjDomainService", "kd.opmc.epa.business.domain.calibration.service.CalibActObjDomainService");

        SERVICE_MAP.put("CalibGroupObjEntityService", "kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService");

        // Group object domain service, the last of the calibration object pairs.
        SERVICE_MAP.put("CalibGroupObjDomainService", "kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService");

        //校准评估对象
        SERVICE_MAP.put("CalibEvalObjApplicationService", "kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService");

        // Application-layer calibration object services, paired with the domain entries above.
        SERVICE_MAP.put("CalibGroupObjApplicationService", "kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService");

        // Activity object application service.
        SERVICE_MAP.put("CalibActObjApplicationService", "kd.opmc.epa.business.application.service.calibration.CalibActObjApplicationService");


        //校准记录
        SERVICE_MAP.put("CalibRecordEntityService", "kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService");


        //PSS待办消息
        SERVICE_MAP.put("IPSSTodoMsgService", "kd.opmc.epa.business.external.pss.impl.PSSTodoMsgService");

        // 使用AI方式 生成考核表单参考指标
        SERVICE_MAP.put("SchemeAIAssistantService", "kd.opmc.epa.business.ai.service.SchemeAIAssistantService");
        // 使用AI方式 生成方案下所有考核表单
        SERVICE_MAP.put("AssessFormAgentService", "kd.opmc.epa.business.ai.agent.AssessFormAgentService");


    }

    /**
     * The simple name of the passed class is the key, so a caller can pass an interface whose
     * simple name is a key, as with IPSSTodoMsgService, and get an instance of the mapped
     * implementation class. Example: AssessRuleDomainService.class becomes
     * "AssessRuleDomainService", which resolves to the class in domain.assessrule.service.
     */
    @SdkDeprecated
    public static <T> T getService(Class<T> clazz) {
        // The cast to T is erased at runtime, so a mapped class that is not actually a T fails
        // with ClassCastException only where the caller uses the result, not inside this method.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 通过serviceName获取Service
     */
    public static Object getService(String serviceName) {
        // No value in the table is null, so a null here always means the key was never registered.
        String className = SERVICE_MAP.get(serviceName);
        // An unregistered key fails at once, before any class loading is attempted.
        if (className == null) {
            // The message text comes from ResManager under resource key "ServiceFactory_0" in
            // "opmc-epa-business", with %s filled by the requested key; this branch has no cause
            // attached.
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "opmc-epa-business", new Object[0]), serviceName));
        }
        // Both loading and instantiation failures land in one catch, and the rethrow uses the same
        // message as the unknown-key case, so only the attached cause tells them apart.
        try {

            // Loading goes through this class's own class loader, so every mapped class must be
            // visible to it; ClassNotFoundException here is caught below.
            Class clz = ServiceFactory.class.getClassLoader().loadClass(className);
            // Class.newInstance needs an accessible no-argument constructor and rethrows whatever
            // that constructor throws, checked exceptions included; a new object is made on every
            // call.
            return clz.newInstance();
        } catch (Exception exp) {
            // Only Exception is caught, so Errors such as ExceptionInInitializerError from a
            // failing static initializer of the target class pass through unwrapped; caught
            // exceptions are kept as the cause.
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "opmc-epa-business", new Object[0]), serviceName), exp);
        }
    }
}
