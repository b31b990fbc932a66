/*
 * Provides the domain operations for evaluation objects in an activity: node-progress checks,
 * platform-user checks, coorganizer duplicate checks, lookups and attachment syncing, rule resets,
 * level-name mapping, workflow-node checks, and a batch copy of score-system and level settings.
 * The service holds no state. Every method creates the entity or domain services it needs and
 * passes ids and loaded records between them. The one order that matters is inside syncAttach. A
 * coorganizer record is marked as the source and saved before its sibling records are linked to it
 * and its attachments are copied onto them.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.opmc.pbs.common.utils.ListUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * Has no fields. Nothing is cached between calls, so each call reads fresh data through newly
 * created services.
 */
public class ActEvalObjManageDomainService {

    /**
     * Only the values of the returned map are kept. Employees with no user are simply absent, and
     * the list no longer lines up with the input order.
     */
    private List<Long> getUserIdByEmployeeIds(List<Long> employeeIdList) {
        return new ArrayList<>(OPMCEmployeeServiceImpl.getInstance().queryUserIdsByEmployeeIds(employeeIdList).values());
    }

    /**
     * Selects the status pair that counts as in progress or complete for the given node. The
     * result is true when at least one evaluation object of the activity is in one of those
     * statuses. nodeId must not be null because of the intValue() call.
     */
    public boolean isExistHaveInHandCompleteAssess(Long activityId, Long nodeId) {
        // This initial set equals the case-1 set, so any node id other than 1, 4 or 8 is checked
        // against the target-formulation statuses.
        Set<String> nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
        switch (nodeId.intValue()) {
            case 1:
                // 目标制定
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                        AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
                break;
            case 4:
                // 评估过程
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.EVALUATING.getStatus(),
                        AssessNodeStatusEnum.EVALUATED.getStatus()));
                break;
            case 8:
                // 绩效确认
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.CONFIRMING.getStatus(),
                        AssessNodeStatusEnum.CONFIRMED.getStatus()));
                break;
            default:
                break;
        }
        // The node id is passed along with the status set. The method only reports whether the
        // count is above zero.
        return new ActivityEvaluationObjectEntityService().queryAssHaveInHandOrCompleteCountByActId(activityId, nodeId, nodeStatus) > 0 ? Boolean.TRUE
                : Boolean.FALSE;
    }

    /**
     * Always checks the ids as platform users. The results are returned as they are, one per
     * checked id as reported by the assist service.
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        return new FlowAssistDomainService().verifyUserIsValid(userIds, UserTypeEnum.PLATFORM_USER);
    }

    public Map<Long, String> checkUserEnable(List<Long> evals) {
        List<FlowCommonResultBo> resultBos = new FlowAssistDomainService().verifyUserIsValid(evals, UserTypeEnum.PLATFORM_USER);
        // Keeps only results whose code is "-1" and maps each data id to its message. If the same
        // id appears twice, the later message wins.
        return resultBos.stream().filter(dy->
                HRStringUtils.equals(dy.getCode(), "-1")).collect(Collectors.toMap(FlowCommonResultBo::getDataId, FlowCommonResultBo::getMessage, (v1,v2)-> v2));
    }

    public void saveCoorganizer(DynamicObject[] coorganizers) {
        new CoorganizerEntityService().save(coorganizers);
    }

    /**
     * Returns an empty string when the coorganizer record may be saved, otherwise a localized
     * message. The self-assignment check runs before the required-field check, so a record that
     * lists its own authorizer gets that message first.
     */
    public String checkDupCoorganizer(DynamicObject coorganizer) {
        Long activityId = coorganizer.getLong("activity");
        Long authorizedId = coorganizer.getLong("authorized.id");
        String bussinessStr = coorganizer.getString("business");
        // 内部协办人，不能添加本人
        DynamicObjectCollection coorganizerColl = coorganizer.getDynamicObjectCollection("coorganizer");
        List<Long> coorganizerIds = coorganizerColl.stream().map(obj -> obj.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        if (coorganizerIds != null && coorganizerIds.contains(authorizedId)) {
            return ResManager.loadKDString("协办人不能是授权人本人，请重新设置。",
                    "ActEvalObjManageDomainService_9", "opmc-epa-business");
        }
        // An authorizer id of 0 counts as not filled, the same as null.
        if (authorizedId == null || authorizedId == 0L || bussinessStr == null) {
            return ResManager.loadKDString("请填写必填项。",
                "ActEvalObjManageDomainService_10", "opmc-epa-business");
        }
        // Splitting and then dropping empty pieces turns ",A,B," into [A, B]. Both the leading
        // empty piece and the trailing separators disappear.
        String[] bussinessArr = bussinessStr.split(",");
        List<String> bussinessList = Arrays.stream(bussinessArr).filter(bussiness -> !HRStringUtils.isEmpty(bussiness))
                .collect(Collectors.toList());
        Long id = coorganizer.getLong("id");
        DynamicObject[] coorganizers = null;
        CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = new CoorganizerEntityService();
        // A saved record (non-zero id) is checked only against its own thisbusiness value. A new
        // record is checked against every business it selected. The id is passed to the query in
        // both branches.
        if (id != null && id != 0L) {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryCoopByObjIds(activityId, authorizedId,
                    Collections.singletonList(coorganizer.getString("thisbusiness")), id);
        } else {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryCoopByObjIds(activityId, authorizedId, bussinessList, id);
        }
        if (coorganizers != null && coorganizers.length > 0) {
            List<String> thisbusinessList = Arrays.stream(coorganizers).map(dy -> dy.getString("thisbusiness"))
                    .collect(Collectors.toList());
            // distinct keeps the first-seen order, so the message lists businesses in the order
            // the conflicting records were returned.
            List<String> listWithoutDuplicates = thisbusinessList.stream().distinct().collect(Collectors.toList());
            // 将listWithoutDuplicates由编码转名字
            StringBuilder businessNameStb = new StringBuilder();
            for (String thisbusinessStr : listWithoutDuplicates) {
                String businessName = EntityMetaDataUtils.getEntityComboFieldItemName("epa_cooporganizer",
                        "thisbusiness", thisbusinessStr);
                businessNameStb.append(businessName);
                businessNameStb.append("、");
            }
            String businessName = "";
            String result = "";
            // Each name was followed by "、", so removing the last character drops the trailing
            // separator. For example, "A、B、" becomes "A、B".
            if (businessNameStb.length() > 1) {
                businessName = businessNameStb.substring(0, businessNameStb.length() - 1);
                result = ResManager.loadKDString("授权人已授权{0}","ActEvalObjManageDomainService_11", "opmc-epa-business", businessName);
            }
            return result;
        }
        return "";
    }

    /**
     * Maps each authorizer id to the ids of its coorganizers for one business type. The map is
     * empty when nothing matches. If several records share an authorizer, the last one replaces
     * the earlier list rather than being merged with it.
     */
    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType) {
        Map<Long, List<Long>> authorCoopListMap = new HashMap<>(16);
        DynamicObject[] coorganizers = new CoorganizerEntityService().queryByActivityIdAndBusiness(activityId, authorizedIdList, businessType);
        if (coorganizers != null && coorganizers.length > 0) {
            for (DynamicObject coorDy : coorganizers) {
                List<Long> coorganizerIdList = new ArrayList<>(10);
                DynamicObjectCollection coorganizerReColl = coorDy.getDynamicObjectCollection("coorganizer");
                if (coorganizerReColl != null) {
                    for (DynamicObject coorganizerRe : coorganizerReColl) {
                        coorganizerIdList.add(coorganizerRe.getLong("fbasedataid_id"));
                    }
                }
                authorCoopListMap.put(coorDy.getLong("authorized.id"), coorganizerIdList);
            }
        }
        return authorCoopListMap;
    }

    public int countCoorganizerByActivityId(Long activityId) {
        return new CoorganizerEntityService().countByActivityId(activityId);
    }

    public void syncAttach(DynamicObject coorganizerDyV) {
        CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = new CoorganizerEntityService();
        // A non-zero sourceid means the record is already linked to a source. Such records are
        // never used as a source, which also stops a second call on the same record.
        if (coorganizerDyV.getLong("sourceid") != 0L) {
            return;
        }
        // The record points to itself and is saved before the sibling query runs. It is therefore
        // excluded by the sourceid = 0 filter, as well as by the business filter.
        coorganizerDyV.set("sourceid", coorganizerDyV.getLong("id"));
        COORGANIZER_ENTITY_SERVICE.saveOne(coorganizerDyV);
        // 1.查询附件
        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        // Attachments are found by bill type and by the record id written as a string in finterid.
        QFilter filter = new QFilter("fbilltype", "=", "epa_cooporganizer");
        filter.and("finterid", "=", Long.toString(coorganizerDyV.getLong("id")));
        DynamicObject[] attachs = attachmentServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});

        // 2.查询被复制人
        QFilter coorCopyFilter = new QFilter("authorized.id", "=",
                coorganizerDyV.getLong("authorized.id"));
        coorCopyFilter.and("thisbusiness", "in", getOtherBusinessList(coorganizerDyV));
        coorCopyFilter.and("activity", "=", coorganizerDyV.getLong("activity"));
        coorCopyFilter.and("sourceid", "=", 0L);
        DynamicObject[] coorcopy = COORGANIZER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{coorCopyFilter});
        if (coorcopy == null || coorcopy.length == 0) {
            return;
        }
        // 复制协同人数据
        for (DynamicObject coorganizer : coorcopy) {
            coorganizer.set("sourceid", coorganizerDyV.getLong("id"));
        }
        COORGANIZER_ENTITY_SERVICE.save(coorcopy);
        // 排除自身后的id
        List<Long> coorIdList = Arrays.stream(coorcopy).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        List<DynamicObject> attachments = new ArrayList<>(16);
        // Ids are generated in one batch of attachments × siblings and consumed in loop order. For
        // example, 3 attachments and 2 siblings use ids[0..5], with siblings in the outer loop.
        // With no attachments, no ids are generated and the inner loop never runs.
        long[] ids = new long[]{};
        int index = 0;
        if (attachs.length > 0) {
            ids = ORM.create().genLongIds("bos_attachment", attachs.length * coorIdList.size());
        }
        for (int i = 0; i < coorIdList.size(); i++) {
            for (DynamicObject dynamicObject : attachs) {
                DynamicObject emptyDynamicObject = attachmentServiceHelper.generateEmptyDynamicObject();
                // Each copy gets a fresh id, and its owner is redirected to the sibling. All other
                // attachment fields are copied from the original.
                HRDynamicObjectUtils.copy(dynamicObject, emptyDynamicObject);
                emptyDynamicObject.set("id", ids[index++]);
                emptyDynamicObject.set("finterid", coorIdList.get(i)); // 协同人id
                emptyDynamicObject.set("fbilltype", "epa_cooporganizer"); // 参考实体
                attachments.add(emptyDynamicObject);
            }
        }
        // Runs even when the list is empty, for example when the record has no attachments.
        attachmentServiceHelper.save(attachments.toArray(new DynamicObject[] {}));
    }

    /**
     * Returns the selected business codes other than the record's own thisbusiness, with empty
     * pieces dropped. It returns an empty list when business is null, and that empty list then
     * goes into the "in" filter in syncAttach.
     */
    private List<String> getOtherBusinessList(DynamicObject coorganizerDyV) {
        String thisBusinessStr = coorganizerDyV.getString("thisbusiness");
        String bussinessStr = coorganizerDyV.getString("business");
        if (bussinessStr == null) {
            return new ArrayList<>(1);
        }
        String[] bussinessArr = bussinessStr.split(",");
        List<String> bussinessList = Arrays.stream(bussinessArr)
                .filter(bussiness -> !HRStringUtils.isEmpty(bussiness) && !HRStringUtils.equals(bussiness, thisBusinessStr))
                .collect(Collectors.toList());
        return bussinessList;
    }

    /**
     * Clears any manual rule choice on the given objects: the modify flag goes to false, the rule
     * source to 2, and both rule references to null. It then asks the summary service for a batch
     * recalculation of type RESET_RULE.
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> objIds) {
        // 计算规则
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryMpByObjIds(objIds);
        for (DynamicObject obj : objects) {
            obj.set("ismprmodify", false);
            obj.set("mprsource", 2);
            obj.set("mprule", null);
            obj.set("mprealrule", null);
        }
        // The cleared fields are saved before the recalculation call, whose result is returned
        // unchanged.
        new ActivityEvaluationObjectEntityService().save(objects);

        /* 调用绩效汇总服务，重置计算规则 */
        PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = new PerfSumCalDomainService();
        return PERF_SUM_CAL_DOMAIN_SERVICE.batchCalPerfSumData(objIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    public DynamicObject[] queryMpResultByObjId(Long objId) {
        return new MpCalcItemEntityService().queryMpResultByObjId(objId);
    }

    public DynamicObject queryMpRuleByPkValue(Object pkValue) {
        return new MpRuleEntityService().loadSingle(pkValue);
    }

    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        return new FlowRuTaskIndEntryService().loadDynamicObjectArray(taskEntryIds);
    }

    /**
     * Reads the rutask.id of each loaded entry and loads those tasks through the application
     * service. Repeated task ids are not removed before the query.
     */
    public DynamicObject[] loadTaskByEntryId(Long[] taskEntryIds) {
        DynamicObject[] taskEntryDys = new FlowRuTaskIndEntryService().loadDynamicObjectArray(taskEntryIds);
        List<Long> taskIds = Arrays.stream(taskEntryDys)
                .map(dataEntity -> dataEntity.getLong("rutask.id"))
                .collect(Collectors.toList());
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(taskIds);
    }

    public DynamicObject queryFlowById(Long perflowId) {
        return new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perflowId));
    }

    /**
     * When the workflow's mplevelset is "1", the level scheme comes from the assessment form.
     * Otherwise it comes from the workflow itself. The chosen scheme id and mplop then go to
     * getMappingResultByMplop.
     */
    public String mplopMapping(long flowId, long assessFormId, String mplop) {
        DynamicObject perfworkflow = new PerfWorkFlowEntityService()
                .loadDynamicObject(new QFilter("id", "=", flowId));
        String mplevelset = perfworkflow.getString("mplevelset");
        Long sumperflevelId;
        if ("1".equals(mplevelset)) {
            DynamicObject assessForm = new AssessFormEntityService().queryOne(assessFormId);
            sumperflevelId = assessForm.getLong("sumperflevel.id");
        } else {
            sumperflevelId = perfworkflow.getLong("sumperflevel.id");
        }
        return getMappingResultByMplop(sumperflevelId, mplop);
    }

    /**
     * Treats mplop as a row number in the level scheme's entries. For example, "2" returns the
     * levelname of the entry with seq 2, or "" when no entry matches.
     */
    public String getMappingResultByMplop(Long sumperflevelId, String mplop) {
        // A missing scheme id (null or 0) or a blank mplop returns "" without loading anything.
        if (sumperflevelId == null || sumperflevelId == 0L || StringUtils.isBlank(mplop)) {
            return "";
        }
        PerfLevelEntityService perfLevelEntityService = new PerfLevelEntityService();
        DynamicObject sumperflevel = perfLevelEntityService.queryOne(sumperflevelId);
        DynamicObjectCollection cols = sumperflevel.getDynamicObjectCollection("entryentity");
        // The parse happens inside the filter for each entry, so a non-numeric mplop throws
        // NumberFormatException as soon as an entry exists.
        return cols.stream().filter(dy -> dy.getInt("seq") == Integer.parseInt(mplop))
                .map(dy -> dy.getString("levelname")).findFirst().orElse("");
    }

    /**
     * The result is true only when the workflow shows the summary node and shows neither the
     * evaluation node nor the target node. A node missing from the entries counts as not shown.
     * For example, summary shown plus target shown gives false.
     */
    public boolean isDependentSummary(Long perfworkflowId) {
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService()
                .loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean haveSum = false;
        boolean haveTarget = false;
        boolean haveEval = false;
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if (NodeTabMapEnum.PERF_SUM.getNodeId() == node) {
                haveSum = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() == node) {
                haveTarget = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId() == node) {
                haveEval = dy.getBoolean("isshow");
            }
        }
        return haveSum && !haveEval && !haveTarget;
    }

    /**
     * Loads the upgrade rows of evaluation objects and hands them to ListUtils.excute with a size
     * of 500, using the batch method below.
     */
    public void synFsopAndCfsop() {
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryUpgradeDatas();
        List<DynamicObject> list = Arrays.asList(objects);
        ListUtils.excute(list, 500, this::batchSynFsopAndCfsop);
    }

    /**
     * For one batch, each row's execute scheme is resolved to its assessment form. The form's
     * score system and level scheme are then copied into both the fsop and the cfsop fields.
     */
    private void batchSynFsopAndCfsop(List<DynamicObject> objects) {

        List<Long> executeSchemeIds = objects.stream()
                .map(dy -> dy.getLong("activity.executescheme.id")).distinct()
                .collect(Collectors.toList());
        DynamicObject[] executeSchemes = new ExecuteSchemeEntityService().queryListByIds(executeSchemeIds);
        // If a key repeats, the first value is kept, both here and in the form map.
        Map<Long, Long> schemeToFormMap =
                Arrays.stream(executeSchemes).collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dy -> dy.getLong("assessform.id"), (k1, k2) -> k1));
        List<Long> assessFormIds = Arrays.stream(executeSchemes)
                .map(dy -> dy.getLong("assessform.id")).distinct().collect(Collectors.toList());
        DynamicObject[] assessForms = new AssessFormEntityService().queryScoreAndLevel(assessFormIds);
        Map<Long, DynamicObject> formMap = Arrays.stream(assessForms).collect(
                Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (k1, k2) -> k1));

        for (DynamicObject obj : objects) {
            long executeschemeId = obj.getLong("activity.executescheme.id");
            Long formId = schemeToFormMap.get(executeschemeId);
            DynamicObject assessForm = formMap.get(formId);
            // Rows whose scheme has no loaded form are left unchanged but are still part of the
            // save below.
            if (assessForm == null) {
                continue;
            }
            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");

            obj.set("fsopscoresystem", scoresystem);
            obj.set("cfsopscoresystem", scoresystem);
            obj.set("floplevel", sumperflevel);
            obj.set("cfloplevel", sumperflevel);
        }

        new ActivityEvaluationObjectEntityService().save(objects.toArray(new DynamicObject[] {}));
    }

    /**
     * Returns, for each requested evaluation-object id, five profile values taken from its
     * performance file version.
     */
    public Map<Long, Map<String, Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList) {

        Map<Long, Map<String, Object>> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjDyns = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectById("id,perffilev.id", evalObjIdList);

        List<Long> perfFilevIdList = Arrays.stream(actevalObjDyns)
                .map(e -> e.getLong("perffilev.id")).distinct()
                .collect(Collectors.toList());

        DynamicObject[] perfFiles = new PerffileEntityService().getPerffileListByIds(
                "id,employee,empposrel.id,adminorg.name,position.name,company.name", perfFilevIdList);
        // Duplicate ids keep the last record.
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjDyns)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));

        for (Long evalObjId : evalObjIdList) {
            // Returning null from computeIfAbsent stores nothing, so ids whose evaluation object
            // was not found are absent from the result. Repeated input ids are computed only once.
            resultMap.computeIfAbsent(evalObjId, v -> {
                Map<String, Object> perfFileMap = new HashMap<>(16);
                if (actevalObjMap.get(evalObjId) != null) {
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffilev.id");
                    DynamicObject perfFileDyn = perFilesMap.get(perFileId);
                    // When the performance file is missing, every value becomes an empty string.
                    // Otherwise empPosOrgRelId is a Long and the other values are strings.
                    perfFileMap.put("empPosOrgRelId",
                            perfFileDyn == null ? "" : Long.valueOf(perfFileDyn.getLong("empposrel.id")));
                    perfFileMap.put("name", perfFileDyn == null ? "" : perfFileDyn.getString("employee.name"));
                    perfFileMap.put("adminOrgName", perfFileDyn == null ? "" : perfFileDyn.getString("adminorg.name"));
                    perfFileMap.put("positionName", perfFileDyn == null ? "" : perfFileDyn.getString("position.name"));
                    perfFileMap.put("companyName", perfFileDyn == null ? "" : perfFileDyn.getString("company.name"));
                    return perfFileMap;
                }
                return null;
            });
        }
        return resultMap;
    }

    /**
     * The first entry whose node id matches decides the result through its isshow flag. When no
     * entry matches, the result is false.
     */
    public boolean isHaveTargetNode(Long perfworkflowId, Long nodeId) {
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService()
                .loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean isHave = false;
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if (nodeId.longValue() == node) {
                isHave = dy.getBoolean("isshow");
                break;
            }
        }
        return isHave;
    }

}
