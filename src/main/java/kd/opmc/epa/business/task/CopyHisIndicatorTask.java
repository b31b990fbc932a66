/*
 * Copies indicator areas from a chosen historical assessment activity onto selected evaluation
 * objects of the current activity, as a background task that reports progress. The selected
 * objects are first filtered to those that belong to the current activity and have joined status.
 * Each remaining object is then matched to a historical object by performance file version id.
 * Areas on both sides are keyed by the custom area name taken from their configuration, so source
 * and target areas are paired by name. The collected data is packed into a CopyHisIndicatorTaskBo
 * and handed to the domain service. A single resultMap is updated and pushed through
 * feedbackProgress at each stage, and it is sent through feedbackCustomdata when the task
 * finishes.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskBo;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskVo;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 *  复制历史考核活动指标的后台任务
 */

public class CopyHisIndicatorTask extends AbstractTask {

    /**
     * Reads three Base64-serialized parameters: evalObjectIds (the target objects), copyActId (the
     * historical source activity) and fromActId (the current activity that receives the copy).
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 批量任务提示语
        List<String> msgList = new ArrayList<>(16);
        // 错误原因提示
        List<Map<String, Object>> errorReason = new ArrayList<>(16);
        //成功集合
        List<Long> successObjList = new ArrayList<>(16);
        //获取全部的考核对象
        Object[] evalObjectIds = (Object[]) SerializationUtils.deSerializeFromBase64(map.get("evalObjectIds").toString());
        //所选的历史活动
        Object copyActId = SerializationUtils.deSerializeFromBase64(map.get("copyActId").toString());
        //当前活动
        Object fromActId = SerializationUtils.deSerializeFromBase64(map.get("fromActId").toString());
        // 参数不全时不处理
        if (HRArrayUtils.isEmpty(evalObjectIds) || HRObjectUtils.isEmpty(copyActId) || HRObjectUtils.isEmpty(fromActId)) {
            // A missing parameter ends the task before any progress or custom data is sent.
            return;
        }
        // Each id is converted through toString and Long.parseLong, so a non-numeric entry throws
        // NumberFormatException here.
        Long[] evalObjectIdList = Arrays.stream(evalObjectIds).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        // 获取全部考核对象
        DynamicObject[] allCopyToDynamicObjects = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
        // If none of the ids resolve to an evaluation object, the task also ends without sending
        // any feedback.
        if (HRArrayUtils.isEmpty(allCopyToDynamicObjects)){
            // 如果没有考核对象，直接返回
            return;
        }
        // 定制的考核对象所属活动id
        List<Long> copyToActIds = Arrays.stream(allCopyToDynamicObjects).map(dyc -> dyc.getLong("activity.id")).collect(Collectors.toList());
        // 获取定制对象所属活动的考核表单
        Map<Long, DynamicObject>  toActivityAssessFromMaps= new AssessActivityApplicationService().getAssessFromByActivityIds(copyToActIds);
        // 全部对象数量，默认总数都是失败的，成功了再减
        int allSize = allCopyToDynamicObjects.length;
        // This same hint text goes with every progress update below.
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作。", "CopyHisIndicatorTask_0", "opmc-epa-business");
        // 初始化进度
        HashMap<String, Object> resultMap = new HashMap<>(16);
        // The val* counters track the validation stage and the start* counters track the copy
        // stage. "fail" starts at the full count and is recomputed only after the copy, so every
        // early exit reports all objects as failed.
        resultMap.put("valTotalNum", allSize);
        resultMap.put("valDealNum", 0);
        resultMap.put("startTotalNum", allSize);
        resultMap.put("startDealNum", 0);
        resultMap.put("success", 0);
        resultMap.put("fail", allSize);
        resultMap.put("total", allSize);
        // The lists are stored by reference, so entries added later show up in the next feedback
        // call without another put.
        resultMap.put("msgList", msgList);
        resultMap.put("errorReason", errorReason);
        feedbackProgress(10, desc, resultMap);
        // 定制考核活动对象集合（需要操作的集合）
        List<DynamicObject> copyToDynamicObjectList = new ArrayList<>(16);
        // 循环定制对象，判断是否存在于当前考核活动，且是否已参与
        for (DynamicObject allCopyToDynamicObject : allCopyToDynamicObjects) {
            // An object is eligible only when it belongs to the current activity and its
            // assessstaus equals the JOINED status. Every other object gets both a message line
            // and an errorReason entry.
            if (HRObjectUtils.equals(allCopyToDynamicObject.getLong("activity.id"), (Long) fromActId)
                    && HRObjectUtils.equals(allCopyToDynamicObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                copyToDynamicObjectList.add(allCopyToDynamicObject);
            } else {
                String msg = ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", "CopyHisIndicatorTask_1", "opmc-epa-business",
                        allCopyToDynamicObject.getString("employee.name"),allCopyToDynamicObject.getString("employee.empnumber"));
                msgList.add(msg);
                // Each errorReason entry has the keys name, number and reason, taken from the
                // employee name and employee number.
                Map<String, Object> error = new HashMap<>(16);
                error.put("name",allCopyToDynamicObject.getString("employee.name"));
                error.put("number",allCopyToDynamicObject.getString("employee.empnumber"));
                error.put("reason",ResManager.loadKDString("当前制定对象已不在待制定环节，不支持复制历史指标。", "CopyHisIndicatorTask_3", "opmc-epa-business"));
                errorReason.add(error);
            }
        }
        // 如果没有满足条件的对象，展示结果
        if (copyToDynamicObjectList.isEmpty()) {
            // With nothing eligible, validation is marked fully processed, fail stays at allSize
            // and the final result is pushed.
            resultMap.put("valDealNum", allSize);
            feedbackProgress(80, desc, resultMap);
            feedbackCustomdata(resultMap);
            return;
        }
        // 赋值定制集合
        DynamicObject[] copyToDynamicObjects = copyToDynamicObjectList.toArray(new DynamicObject[0]);
        // Historical counterparts are found by performance file version: the query takes objects
        // of copyActId whose perffilev is one of the eligible objects' versions.
        List<Long> perfFileIds = Arrays.stream(copyToDynamicObjects).map(dyc -> dyc.getLong("perffilev.id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", copyActId);
        qFilter.and("perffilev","in",perfFileIds);
        // 被定制考核对象
        DynamicObject[] copyFromDynamicObjects = new ActivityEvaluationObjectDomainService().queryEvaluationObjectByFilter(qFilter);
        // 所选历史活动中找不到对应对象时，全部记为失败
        if (HRArrayUtils.isEmpty(copyFromDynamicObjects)) {
            // 为每个定制对象记录失败原因
            for (DynamicObject copyToDynamicObject : copyToDynamicObjects) {
                // With no counterpart at all, every eligible object is reported as failed. Objects
                // already rejected above keep their earlier entries.
                String msg = ResManager.loadKDString("{0}（{1}）：所选历史考核活动未找到当前制定对象。", "CopyHisIndicatorTask_2", "opmc-epa-business",
                        copyToDynamicObject.getString("employee.name"), copyToDynamicObject.getString("employee.empnumber"));
                msgList.add(msg);
                Map<String, Object> error = new HashMap<>(16);
                error.put("name",copyToDynamicObject.getString("employee.name"));
                error.put("number",copyToDynamicObject.getString("employee.empnumber"));
                error.put("reason",ResManager.loadKDString("当前制定对象不在所选历史考核活动中，无法复制历史指标。", "CopyHisIndicatorTask_4","opmc-epa-business"));
                errorReason.add(error);
            }
            resultMap.put("valDealNum", allSize);
            feedbackProgress(80, desc, resultMap);
            feedbackCustomdata(resultMap);
            return;
        }
        // 被选考核活动对象所属活动id
        List<Long> copyFromActIds = Arrays.stream(copyFromDynamicObjects).map(dyc -> dyc.getLong("activity.id")).collect(Collectors.toList());
        // 获取被选对象所属活动的考核表单
        Map<Long, DynamicObject>  fromActivityAssessFromMaps = new AssessActivityApplicationService().getAssessFromByActivityIds(copyFromActIds);
        // Validation is complete at this point. The copy-stage counter startDealNum is only set
        // after the domain service returns.
        resultMap.put("valDealNum", allSize);
        feedbackProgress(20, desc, resultMap);
        // 档案版本Id->被选考核对象
        Map<Long, DynamicObject> copyFromDycMaps = Arrays.stream(copyFromDynamicObjects).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("perffilev.id"), Function.identity(), (v1, v2) -> v2));
        // 档案版本Id->区域名称->区域对象
        Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap = new HashMap<>(16);
        // 获取所有的区域类型维护配置
        Map<Long,DynamicObject> areaConfMap = getAllAreaConf(copyFromDynamicObjects,copyToDynamicObjects);
        // 获取所有区域数据
        for (DynamicObject copyFromDynamicObject : copyFromDynamicObjects) {
            // This maps the custom area name to an AreaNameMappingBo for one historical object.
            // All four area kinds share this map, so two areas with the same custom name overwrite
            // each other and the last one wins.
            Map<String, AreaNameMappingBo> copyFromAreaMap = new HashMap<>(16);
            DynamicObjectCollection copyFromAreaEntry = copyFromDynamicObject.getDynamicObjectCollection("areaentry");
            for (DynamicObject dynamicObject : copyFromAreaEntry) {
                // 区域Id
                Long areaRegId = dynamicObject.getLong("areareg.id");
                // 区域配置Id
                Long confId = dynamicObject.getLong("areaconf");
                //获取考核对象区域页面形态
                String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                //不同的区域，不同的处理
                switch (formId) {
                    case "epa_genareains_assign":
                        //从维护配置中，拿取配置名作为key
                        DynamicObject normalConfig = areaConfMap.get(confId);
                        // The key is the configuration's areacustname rather than an id, which
                        // lets areas of different activities match when they carry the same name.
                        copyFromAreaMap.put(normalConfig.getString("areacustname")
                                , new AreaNameMappingBo(normalConfig,dynamicObject));
                        break;
                    case "epa_addsubareains_assign":
                        //从维护配置中，拿取配置名作为key
                        DynamicObject plusMinusConfig = areaConfMap.get(confId);
                        copyFromAreaMap.put(plusMinusConfig.getString("areacustname")
                                , new AreaNameMappingBo(plusMinusConfig,dynamicObject));
                        break;
                    case "epa_attachareains_assign":
                        //从维护配置中，拿取配置名作为key
                        DynamicObject attachConfig = areaConfMap.get(confId);
                        copyFromAreaMap.put(attachConfig.getString("areacustname")
                                , new AreaNameMappingBo(attachConfig,dynamicObject));
                        break;
                    case "epa_objcustomarea":
                        //从维护配置中，拿取配置名作为key
                        DynamicObject customConfig = areaConfMap.get(confId);
                        copyFromAreaMap.put(customConfig.getString("areacustname")
                                , new AreaNameMappingBo(customConfig,dynamicObject));
                        break;
                    default:
                }
            }
            // The map is keyed by perffilev id so it lines up with copyFromDycMaps.
            copyFromObjAreaMap.put(copyFromDynamicObject.getLong("perffilev.id"),copyFromAreaMap);
        }
        feedbackProgress(30, desc, resultMap);
        // 定制考核对象区域（取第一个定制对象的区域）
        DynamicObjectCollection copyToAreaEntry = copyToDynamicObjects[0].getDynamicObjectCollection("areaentry");
        // 区域名称->区域对象
        Map<String,AreaNameMappingBo> copyToAreaMap = new HashMap<>(16);
        // 区域配置Id->区域名称
        Map<Long,String> copyToAreaRegIdMap = new HashMap<>(16);
        // 循环区域
        for (DynamicObject dynamicObject : copyToAreaEntry) {
            Long areaRegId = dynamicObject.getLong("areareg.id");
            Long confId = dynamicObject.getLong("areaconf");
            //获取考核对象区域页面形态
            String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
            //不同的区域，不同的处理
            switch (formId) {
                case "epa_genareains_assign":
                    //从维护配置中，拿取配置名作为key
                    DynamicObject normalConfig = areaConfMap.get(confId);
                    copyToAreaMap.put(normalConfig.getString("areacustname")
                            , new AreaNameMappingBo(normalConfig,dynamicObject));
                    //区域配置Id对应的名称
                    copyToAreaRegIdMap.put(confId,normalConfig.getString("areacustname"));
                    break;
                case "epa_addsubareains_assign":
                    //从维护配置中，拿取配置名作为key
                    DynamicObject plusMinusConfig = areaConfMap.get(confId);
                    copyToAreaMap.put(plusMinusConfig.getString("areacustname")
                            , new AreaNameMappingBo(plusMinusConfig,dynamicObject));
                    //区域配置Id对应的名称
                    copyToAreaRegIdMap.put(confId,plusMinusConfig.getString("areacustname"));
                    break;
                case "epa_attachareains_assign":
                    //从维护配置中，拿取配置名作为key
                    DynamicObject attachConfig = areaConfMap.get(confId);
                    copyToAreaMap.put(attachConfig.getString("areacustname")
                            , new AreaNameMappingBo(attachConfig,dynamicObject));
                    //区域配置Id对应的名称
                    copyToAreaRegIdMap.put(confId,attachConfig.getString("areacustname"));
                    break;
                case "epa_objcustomarea":
                    //从维护配置中，拿取配置名作为key
                    DynamicObject customConfig = areaConfMap.get(confId);
                    copyToAreaMap.put(customConfig.getString("areacustname")
                            , new AreaNameMappingBo(customConfig,dynamicObject));
                    //区域配置Id对应的名称
                    copyToAreaRegIdMap.put(confId,customConfig.getString("areacustname"));
                    break;
                default:
            }
        }
        feedbackProgress(40, desc, resultMap);
        // copyActId is the source activity and fromActId is the target activity. Each one's
        // assessform id is used to load the full assessment form.
        DynamicObject fromActObj = new AssessActivityApplicationService().queryOne(copyActId);
        DynamicObject toActObj = new AssessActivityApplicationService().queryOne(fromActId);
        DynamicObject copyFromAssessFormDy = new ActivityEvaluationObjectDomainService().loadAssessForm(fromActObj.getLong("assessform.id"));
        DynamicObject copyToAssessFormDy = new ActivityEvaluationObjectDomainService().loadAssessForm(toActObj.getLong("assessform.id"));
        //封装复制到对象
        CopyHisIndicatorTaskBo copyHisIndicatorTaskBo = new CopyHisIndicatorTaskBo();
        copyHisIndicatorTaskBo.setCopyToDynamicObjects(copyToDynamicObjects);
        copyHisIndicatorTaskBo.setCopyFromDycMaps(copyFromDycMaps);
        copyHisIndicatorTaskBo.setCopyFromObjAreaMap(copyFromObjAreaMap);
        copyHisIndicatorTaskBo.setCopyToAreaMap(copyToAreaMap);
        copyHisIndicatorTaskBo.setCopyToAreaRegIdMap(copyToAreaRegIdMap);
        copyHisIndicatorTaskBo.setFromActivityAssessFromMaps(fromActivityAssessFromMaps);
        copyHisIndicatorTaskBo.setToActivityAssessFromMaps(toActivityAssessFromMaps);
        copyHisIndicatorTaskBo.setSuccessObjList(successObjList);
        copyHisIndicatorTaskBo.setCopyFromAssessFormDy(copyFromAssessFormDy);
        copyHisIndicatorTaskBo.setCopyToAssessFormDy(copyToAssessFormDy);
        feedbackProgress(50, desc, resultMap);
        //定制处理区域和权重
        CopyHisIndicatorTaskVo copyHisIndicatorTaskVo = new ActivityEvaluationObjectDomainService().copyIndicatorArea(copyHisIndicatorTaskBo);
        List<String> msgs = copyHisIndicatorTaskVo.getMsgList();
        List<Long> objList = copyHisIndicatorTaskVo.getSuccessObjList();
        List<Long> haIfSuccessObjList = copyHisIndicatorTaskVo.getHaIfSuccessObjList();
        List<Map<String,Object>> reason = copyHisIndicatorTaskVo.getErrorReason();
        msgList.addAll(msgs);
        errorReason.addAll(reason);
        successObjList.addAll(objList);
        successObjList.addAll(haIfSuccessObjList);
        // Both lists are reassigned to new deduplicated lists. This is why msgList is put into
        // resultMap again below, since resultMap still holds the old list.
        msgList = msgList.stream().distinct().collect(Collectors.toList());
        successObjList = successObjList.stream().distinct().collect(Collectors.toList());
        resultMap.put("errorReason", errorReason);
        resultMap.put("msgList", msgList);
        // The counts come from the Vo lists before deduplication. For example, allSize 10 with 6
        // full and 2 partial successes gives fail 2, success 6 and halfsuccess 2. Partial
        // successes count as neither success nor fail.
        resultMap.put("fail", allSize - objList.size() - haIfSuccessObjList.size());
        resultMap.put("success", objList.size());
        resultMap.put("halfsuccess", haIfSuccessObjList.size());
        resultMap.put("startDealNum", allSize);
        feedbackProgress(80, desc, resultMap);
        // 更新成功对象的权重和指标分数
        if(!successObjList.isEmpty()){
            // Full and partial successes both have their weight and indicator score recalculated.
            // The call is skipped when there are none.
            new ActivityEvaluationObjectDomainService().batchUpdateWeightAndIndctrScore(successObjList);
        }
        // The final result goes out only on this full path. The early exits send their own.
        feedbackCustomdata(resultMap);
    }

    /**
     * Builds one map from configuration id to configuration object across all four area kinds. It
     * covers the areas of both the source and the target objects. Each kind is loaded through its
     * own entity service, and only when at least one area of that kind exists.
     */
    public Map<Long,DynamicObject> getAllAreaConf(
            DynamicObject[] copyFromDynamicObjects,
            DynamicObject[] copyToDynamicObjects){
        Map<Long,DynamicObject> areaConfMap = new HashMap<>(16);
        // 当前处理的所有考核对象
        DynamicObject[] allActEvalObjs = Stream.concat(Stream.of(copyFromDynamicObjects)
                        , Stream.of(copyToDynamicObjects))
                .toArray(DynamicObject[]::new);
        // 普通区域维护配置
        List<Long> genAreaConfIdList = getAreaConfIds(allActEvalObjs, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        if(!genAreaConfIdList.isEmpty()){
            // 获取普通区域维护配置
            NormalConfigEntityService normalConfigEntityService = new NormalConfigEntityService();
            DynamicObject[] genAreaConfObjs = normalConfigEntityService.loadDynamicObjectArray(genAreaConfIdList.toArray(new Long[0]));
            for (DynamicObject genAreaConfObj : genAreaConfObjs) {
                areaConfMap.put(genAreaConfObj.getLong("id"),genAreaConfObj);
            }
        }
        // 增减区域维护配置
        List<Long> addSubAreaConfIdList = getAreaConfIds(allActEvalObjs, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        if(!addSubAreaConfIdList.isEmpty()){
            // 获取增减区域维护配置
            PlusMinusConfigEntityService plusMinusConfigEntityService = new PlusMinusConfigEntityService();
            DynamicObject[] addSubAreaConfObjs = plusMinusConfigEntityService.loadDynamicObjectArray(addSubAreaConfIdList.toArray(new Long[0]));
            for (DynamicObject addSubAreaConfObj : addSubAreaConfObjs) {
                areaConfMap.put(addSubAreaConfObj.getLong("id"),addSubAreaConfObj);
            }
        }
        // 附加加减分区域维护配置
        List<Long> attachAreaConfIdList = getAreaConfIds(allActEvalObjs, AssessRuleConstants.ATTACH_AREA_PK);
        if(!attachAreaConfIdList.isEmpty()){
            // 获取附加加减分区域维护配置
            AttachConfigEntityService attachConfigEntityService = new AttachConfigEntityService();
            DynamicObject[] attachAreaConfObjs = attachConfigEntityService.loadDynamicObjectArray(attachAreaConfIdList.toArray(new Long[0]));
            for (DynamicObject attachAreaConfObj : attachAreaConfObjs) {
                areaConfMap.put(attachAreaConfObj.getLong("id"),attachAreaConfObj);
            }
        }
        // 自定义主观分区域维护配置
        List<Long> customAreaConfIdList = getAreaConfIds(allActEvalObjs, AssessRuleConstants.CUSTOM_AREA_PK);
        if(!customAreaConfIdList.isEmpty()){
            // 获取自定义主观分区域维护配置
            CustomConfigEntityService customConfigEntityService = new CustomConfigEntityService();
            DynamicObject[] customAreaConfObjs = customConfigEntityService.loadDynamicObjectArray(customAreaConfIdList.toArray(new Long[0]));
            for (DynamicObject customAreaConfObj : customAreaConfObjs) {
                areaConfMap.put(customAreaConfObj.getLong("id"),customAreaConfObj);
            }
        }
        return areaConfMap;
    }

    /**
     * Flattens the areaentry rows of all given objects, keeps rows whose areareg.id equals
     * areaRegId, and returns their areaconf ids without removing duplicates. For example, two
     * objects that both use normal-area configuration 5 yield [5, 5].
     */
    public List<Long> getAreaConfIds(DynamicObject[] actEvalObjs,Long areaRegId){
        return Arrays.stream(actEvalObjs)
                .flatMap(obj -> obj.getDynamicObjectCollection("areaentry").stream())
                .filter(areaObj -> areaRegId.equals(areaObj.getLong("areareg.id")))
                .map(areaObj -> areaObj.getLong("areaconf"))
                .collect(Collectors.toList());
    }


}
