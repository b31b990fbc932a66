/*
 * Checks, for each workflow task, that the required fields in an evaluation object's custom detail
 * areas are filled, and recalculates general-area record scores and summary-area instances for a
 * set of tasks. The check starts in queryTaskIdMustInMsgMap. It calls queryTaskIdCustomAreaPermMap
 * to build each task's node-level field permissions, with extrectAreaFieldIds collecting field
 * ids. It then uses getAreaInsIdFieldMustIn to pick the required fields per area instance, and
 * finally loads those instances to test their values. The scoring path in
 * updateEvalRecordEvaluation loads records by task, derives scores through other methods of the
 * class, and saves the records and summary instances. No state is kept between calls, and every
 * method creates its own entity services.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 *  说明：考核参与对象评价明细领域服务类
 */
public class ActEvalObjDetailDomainService {
    /**
     * Text-valued custom fields: a required field from this list counts as missing when
     * HRStringUtils.isEmpty reports its string value empty.
     */
    private static final String[] CUSTOM_AREA_FIELDS = new String[]{"customfield1", "customfield2","customfield3",
            "customfield5","customfield6","customfield7","customfield8"};
    /**
     * Attachment custom fields: a required field from this list counts as missing when its
     * collection is null or has no rows. A required field found in neither array is never checked.
     */
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = new String[]{"customfield4","customfield9", "customfield10"};

    /**
     * 用于校验节点的自定义明细区域的必录项，是否填写
     * @param taskDys 查询的任务
     * @param objDys 考核参与对象
     * @param taskIdObjIdMap 任务id和考核参与对象id的映射
     */
    public Map<Long,String> queryTaskIdMustInMsgMap(DynamicObject[] taskDys, DynamicObject[] objDys,
                                                    Map<Long, Long> taskIdObjIdMap) {
        // With no evaluation objects there is nothing to check, so an empty map is returned and no
        // query runs; the objDys[0] read below also depends on this guard.
        if (objDys.length == 0) {
            return new HashMap<>();
        }
        //获取考核参与对象的【公共/自定义明细区】,提取出自定义明细区域，考核参与对象明细公共区域的区域配置信息id都是一样的
        List<Long> confIdList = new ArrayList<>(16);
        // Conf ids are read from the first object only, on the rule that every object carries the
        // same area configurations. A conf found only on other objects gets no permission map, so
        // its fields are never treated as required.
        DynamicObjectCollection areaEntry0 = objDys[0].getDynamicObjectCollection("areaentry");
        for (int i = 0; i < areaEntry0.size(); i++) {
            Long confId = areaEntry0.get(i).getLong("areaconf");
            DynamicObject areaReg = areaEntry0.get(i).getDynamicObject("areareg");
            long areaRegId = areaReg.getLong("id");
            //类型是自定义明细区
            if(areaRegId == 6L){
                confIdList.add(confId);
            }
        }
        List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        //查询出当前节点任务的明细区域权限
        Map<Long, Object> taskIdPermMap = queryTaskIdCustomAreaPermMap(taskIdList,confIdList);
        // Configs are loaded once for all conf ids and indexed by id just below; their
        // areacustname gives the area name in each error message. When ids repeat, the last row
        // wins.
        DynamicObject[] customConfigs = new CustomConfigEntityService().loadDynamicObjectArray(confIdList.toArray(new Long[0]));
        //提交校验自定义明细区域可见项是否填写有必填项没有填写
        Map<Long, DynamicObject> idConfDyMap = Arrays.stream(customConfigs).collect(Collectors.toMap(dy->dy.getLong("id"),
                Function.identity(), (v1, v2) -> v2));
        //每个节点实例中的考核参与对象
        Map<Long, DynamicObject> idObjMap = Arrays.stream(objDys).collect(Collectors.toMap(dy->dy.getLong("id"),
                Function.identity(), (v1, v2) -> v2));
        //每个考核参与对象下必录的自定义明细区域
        Map<Long, Map<Long, List<String>>> taskIdAreaInsIdFieldMustInMap = new HashMap<>(16);
        // For each task, maps every area instance id (areains) to its conf id, so a failing
        // instance can be reported under its configured area name.
        Map<Long, Map<Long, Long>> taskIdAreaInsConfIdMap = new HashMap<>(16);
        //任务节点下考核参与对象关联的必录的自定义明细区域
        Map<Long, Set<Long>> taskIdAreaInsIdsMap = new HashMap<>(16);
        for (Long taskId : taskIdList) {
            // A task whose mapped object id is absent, or not among objDys, is skipped and so
            // never gets an error message.
            DynamicObject objDy = idObjMap.get(taskIdObjIdMap.get(taskId));
            if(objDy == null) {
                continue;
            }
            DynamicObjectCollection areaEntry = objDy.getDynamicObjectCollection("areaentry");
            //获取出自定明细区域中必填的字段
            Map<Long, List<String>> areaInsIdFieldMustIn = getAreaInsIdFieldMustIn(areaEntry,
                    (Map<Long, Map<String, Object>>) taskIdPermMap.get(taskId));
            taskIdAreaInsIdFieldMustInMap.put(taskId,areaInsIdFieldMustIn);
            //记录考核参与对象分录中明细区域业务id和明细区域配置id的映射关系
            Map<Long, Long> areaInsConfIdMap = areaEntry.stream().collect(Collectors.toMap(dy -> dy.getLong("areains"),dy->dy.getLong("areaconf"), (v1, v2) -> v2));
            // Only instances with at least one required field appear as keys, so only those
            // instances are loaded and checked later.
            Set<Long> areaInsIds = areaInsIdFieldMustIn.keySet();
            taskIdAreaInsConfIdMap.put(taskId,areaInsConfIdMap);
            taskIdAreaInsIdsMap.put(taskId,areaInsIds);
        }
        // Instance ids from all tasks are merged so the custom-area instances are fetched in a
        // single load.
        Set<Long> areaInsIdAll = new HashSet<>(16);
        taskIdAreaInsIdsMap.forEach((taskId, areaInsIds)->areaInsIdAll.addAll(areaInsIds));
        //查询出出所需的明细区域实例
        DynamicObject[] objCustomAreaArr = new ObjCustomAreaEntityService().loadDynamicObjectArray(areaInsIdAll.toArray(new Long[0]));
        Map<Long, DynamicObject> idObjCustomAreaMap = Arrays.stream(objCustomAreaArr).collect(Collectors.toMap(dy->dy.getLong("id"), Function.identity(), (v1, v2) -> v2));
        Map<Long, List<DynamicObject>> taskIdObjCustomAreaList = new HashMap<>(16);
        // Builds, per task, the list of loaded instance objects for that task's area ids, in the
        // iteration order of its key set.
        taskIdAreaInsIdsMap.forEach((taskId,areaInsIds)->{
           List<DynamicObject> objCustomAreaList = taskIdObjCustomAreaList.get(taskId);
           if (objCustomAreaList != null) {
               for (Long areaInsId : areaInsIds) {
                   objCustomAreaList.add(idObjCustomAreaMap.get(areaInsId));
               }
           } else {
               List<DynamicObject> objCustomAreaListNew = new ArrayList<>(16);
               for (Long areaInsId : areaInsIds) {
                   objCustomAreaListNew.add(idObjCustomAreaMap.get(areaInsId));
               }
               taskIdObjCustomAreaList.put(taskId,objCustomAreaListNew);
           }
        });
        Map<Long, String> taskIdErrorMsgMap = new HashMap<>(16);
        for (Long taskId : taskIdList) {
            // Collects the conf ids of areas with an empty required field. A conf id is added once
            // per failing instance, so two failing instances of the same conf give two identical
            // message lines.
            List<Long> hasEmptyAreaList = new ArrayList<>();
            List<DynamicObject> objCustomAreaDyList = taskIdObjCustomAreaList.get(taskId);
            // A task skipped in the first loop has no list and produces no message.
            if (objCustomAreaDyList == null) {
                continue;
            }
            for (DynamicObject objCustomAreaDy : objCustomAreaDyList) {
                // Required field numbers for this instance, taken from the map built by
                // getAreaInsIdFieldMustIn.
                List<String> fieldList = taskIdAreaInsIdFieldMustInMap.get(taskId).get(objCustomAreaDy.getLong("id"));
                for (String field : fieldList) {
                    if (Arrays.asList(CUSTOM_AREA_FIELDS).contains(field)) {
                        if (HRStringUtils.isEmpty(objCustomAreaDy.getString(field))) {
                            hasEmptyAreaList.add(taskIdAreaInsConfIdMap.get(taskId).get(objCustomAreaDy.getLong("id")));
                            // Stops at the first empty required field, so an area instance is
                            // reported at most once.
                            break;
                        }
                    } else if (Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(field)) {
                        DynamicObjectCollection attachColl = objCustomAreaDy.getDynamicObjectCollection(field);
                        if (attachColl == null || attachColl.size() == 0) {
                            hasEmptyAreaList.add(taskIdAreaInsConfIdMap.get(taskId).get(objCustomAreaDy.getLong("id")));
                            break;
                        }
                    }
                }
            }
            StringBuilder strB = new StringBuilder();
            for (Long confIdEmp : hasEmptyAreaList) {
                DynamicObject confDy = idConfDyMap.get(confIdEmp);
                String areaName = confDy.getString("areacustname");
                // The area name fills the {0} placeholder of the localized text.
                String msg = ResManager.loadKDString("区域“{0}”中有必填项没有填写，不能提交。",
                        "ActEvalObjDetailDomainService_14", "opmc-epa-business", areaName);
                strB.append(msg);
                strB.append("\n");
            }
            // Each message is followed by a newline, so a non-empty builder is always longer than
            // one character, and the trailing newline is cut off. Example: if areas A and B fail,
            // the result is "msgA\nmsgB". Tasks with nothing missing get no entry in the result.
            if (strB.length() > 1) {
                String errMsg = strB.substring(0, strB.length() - 1);
                taskIdErrorMsgMap.put(taskId, errMsg);
            }
        }
        return taskIdErrorMsgMap;
    }

    /**
     * 通过自定义明细数据给获取 areaInsId，FieldMustIn映射
     */
    private Map<Long, List<String>> getAreaInsIdFieldMustIn(DynamicObjectCollection areaEntry , Map<Long, Map<String, Object>> confPermMapMap) {
        // Walks the object's area entries. For each entry with areareg id 6 whose conf has a
        // permission map for this task, every field whose flags mark fieldmustinputitem as true is
        // added under that entry's areains id.
        Map<Long, List<String>> areaInsIdFieldMustIn = new HashMap<>(16);
        for (int i = 0; i < areaEntry.size(); i++) {
            Long confId = areaEntry.get(i).getLong("areaconf");
            Long areaInsId = areaEntry.get(i).getLong("areains");
            DynamicObject areaReg = areaEntry.get(i).getDynamicObject("areareg");
            long areaRegId = areaReg.getLong("id");
            //类型是自定义明细区
            if (areaRegId == 6L) {
                Map<String, Object> confPermMap = confPermMapMap.get(confId);
                if (confPermMap != null) {
                    confPermMap.forEach((field,permMap)->{
                        // A hidden area stores only an areadisplayitem Boolean instead of a field
                        // map, so this check skips it and a hidden area never adds required
                        // fields.
                        if (permMap instanceof Map) {
                            Map<String, Boolean> fieldPermMap = (Map) permMap;
                            Boolean mustBool = fieldPermMap.get("fieldmustinputitem");
                            if (mustBool) {
                                List<String> fieldList = areaInsIdFieldMustIn.get(areaInsId);
                                // Lists are created on first use, so an instance id becomes a key
                                // only when it has at least one required field.
                                if (fieldList != null) {
                                    fieldList.add(field);
                                } else {
                                    List<String> fieldListNew = new ArrayList<>(16);
                                    fieldListNew.add(field);
                                    areaInsIdFieldMustIn.put(areaInsId,fieldListNew);
                                }
                            }
                        }
                    });
                }
            }
        }
        return areaInsIdFieldMustIn;
    }

    /**
     * 获取任务节点下自定义明细区域对应的显示控制信息
     *
     * @return 格式 Map<taskId, Map<confId, areaPerm>> , 其中areaPerm结构为 Map<fileldnumber, fieldPerm>
     */
    private Map<Long, Object> queryTaskIdCustomAreaPermMap(List<Long> taskIds, List<Long> confIds) {
        // Resolves each task to its activity and run node, each run node to its node definition,
        // and each activity to its dynamic permission id. The loop below needs these lookups to
        // fetch the permissions of the task's own node.
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        DynamicObject[] flowruTaskObj = new FlowRuTaskEntityService().query("activity, flowrunode", new QFilter[]{taskFilter});
        //任务id和考核活动对应关系
        Map<Long, Long> taskIdActivityIdMap = Arrays.stream(flowruTaskObj).collect(Collectors.toMap(dy -> dy.getLong("id"),dy->dy.getLong("activity"), (v1, v2) -> v2));
        // Activity ids repeat when tasks share an activity; the in filter still matches each
        // activity once.
        List<Long> activityIds = Arrays.stream(flowruTaskObj).map(item -> item.getLong("activity")).collect(Collectors.toList());


        QFilter activityFilter = new QFilter("id", "in", activityIds);
        DynamicObject[] activityObj = new AssessActivityEntityService().query("executescheme, dynamicpermission", new QFilter[]{activityFilter});

        //任务节点实例
        List<Long> ruNodeIds = Arrays.stream(flowruTaskObj).map(item -> item.getLong("flowrunode.id")).collect(Collectors.toList());
        Map<Long, Long> taskIdRuNodeIdMap = Arrays.stream(flowruTaskObj).collect(Collectors.toMap(dy -> dy.getLong("id"),dy->dy.getLong("flowrunode.id"), (v1, v2) -> v2));
        //流程节点
        QFilter flowrunodeFilter = new QFilter("id", "in", ruNodeIds);
        DynamicObject[] flowrunodeObj = new FlowRuNodeEntityService().query("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        Map<Long, Long> ruNodeIdDefIdMap = Arrays.stream(flowrunodeObj).collect(Collectors.toMap(dy -> dy.getLong("id"),dy->dy.getLong("flownodedef.id"), (v1, v2) -> v2));

        Map<Long, Long> actIdPermissionIdMap = Arrays.stream(activityObj).collect(Collectors.toMap(dy -> dy.getLong("id"),dy->dy.getLong("dynamicpermission.id"), (v1, v2) -> v2));
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        Map<Long, Object> taskIdPermMapMap = new HashMap<>(16);
        // Permissions are fetched per task for one node definition, so tasks on the same node
        // still cause separate permission lookups and field queries.
        for (Long taskId : taskIds) {
            Long actId = taskIdActivityIdMap.get(taskId);
            Long permissionId = actIdPermissionIdMap.get(actId);
            Long ruNodeId = taskIdRuNodeIdMap.get(taskId);
            Long defNodeId = ruNodeIdDefIdMap.get(ruNodeId);
            //当前节点的动态权限
            List<Long> defNodeIdList = new ArrayList<>(10);
            defNodeIdList.add(defNodeId);
            DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(permissionId, defNodeIdList);
            Map<Long, List<Long>> confIdAreaFieldListMap = new HashMap<>(16);
            for (Long confId : confIds) {
                // Gathers the area field ids that the node's permissions list for each conf, so
                // all their numbers can be resolved in one query.
                List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
                confIdAreaFieldListMap.put(confId, areaFileIdList);
            }
            List<Long> areaFieldListSum = new ArrayList<>(16);
            confIdAreaFieldListMap.forEach((confIdKey,areaFieldList) -> areaFieldListSum.addAll(areaFieldList));
            Map<Long, String> fieldNumMap = new HashMap<>(16);

            QFilter filter = new QFilter("id", "in", areaFieldListSum);
            // Field ids are turned into field numbers, and these numbers are the keys that the
            // required-field check later reads from the custom area instances.
            DynamicObject[] fieldArr = new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy != null) {
                        fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
                    }
                }
            }
            //custom
            Map<Long, Map<String, Object>> confPermMap = new HashMap<>(16);
            if (dynamicPermissions != null) {
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
                if (contentAreaEntriesMap != null) {
                    List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
                    if (contentAreaEntries != null) {
                        for (ContentAreaEntry areaEntry : contentAreaEntries) {
                            if (areaEntry == null) {
                                continue;
                            }
                            Long areaPageInsId = areaEntry.getAreapageInsId();
                            //自定义区域的权限信息
                            Map<String, Object> custPermMapNew = new HashMap<>(16);
                            // Permission entries are matched to confs by areapageInsId, so the map
                            // is keyed by conf id, not by area instance id.
                            if (confIds.contains(areaPageInsId)) {
                                // A null area display flag is treated as hidden.
                                Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? false : areaEntry.getAreaDisplay();
                                if (!areadisplayitem) {
                                    custPermMapNew.put("areadisplayitem", areadisplayitem);
                                    confPermMap.put(areaPageInsId, custPermMapNew);
                                    // For a hidden area only {areadisplayitem=false} is stored,
                                    // and the loop over the node's remaining area entries ends
                                    // here, so entries after it get no permission map for this
                                    // task.
                                    break;
                                }
                                List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                                if (fieldEntries != null) {
                                    for (ContentFieldEntry fieldEntry : fieldEntries) {
                                        if (fieldEntry == null) {
                                            continue;
                                        }
                                        Boolean display = fieldEntry.getFieldDisplay();
                                        Boolean mustInput = fieldEntry.getFieldMustInput();
                                        Boolean fieldModify = fieldEntry.getFieldModify();

                                        String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
                                        Map<String, Boolean> fieldMap = new HashMap<>(16);
                                        // Each field keeps its display, must-input and modify
                                        // flags as given, which may be null;
                                        // getAreaInsIdFieldMustIn reads only fieldmustinputitem.
                                        fieldMap.put("fielddisplayitem", display);
                                        fieldMap.put("fieldmustinputitem", mustInput);
                                        fieldMap.put("fieldmodifyitem", fieldModify);
                                        custPermMapNew.put(areaFieldNumber, fieldMap);
                                    }
                                }
                                confPermMap.put(areaPageInsId, custPermMapNew);
                            }
                        }
                    }
                }
            }
            // Every requested task gets an entry, empty when no permissions apply.
            taskIdPermMapMap.put(taskId,confPermMap);
        }
        return taskIdPermMapMap;
    }

    /**
     * 提取节点自定义明细对应的areaFieldIds
     */
    private List<Long> extrectAreaFieldIds(Long confId, long defNodeId, DynamicPermissionConfigVO dynamicPermissions) {
        //存储满足条件defNodeId的字段Id
        List<Long> areaFileIdList = new ArrayList<>(10);
        // Returns an empty list when there are no permissions, no area map, or no entries for the
        // node. Otherwise it returns the field ids of all entries whose areapageInsId equals
        // confId, skipping null field entries and keeping duplicates.
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry areaEntry : contentAreaEntries) {
                        if (areaEntry == null) {
                            continue;
                        }
                        Long areapageInsId = areaEntry.getAreapageInsId();
                        if (confId != null && confId.equals(areapageInsId)) {//如果是区域自定义区域
                            List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                            if (fieldEntries != null) {
                                for (ContentFieldEntry fieldEntry : fieldEntries) {
                                    if (fieldEntry == null) {
                                        continue;
                                    }
                                    areaFileIdList.add(fieldEntry.getAreaFieldId());
                                }
                            }
                        }
                    }
                }
            }
        }
        return areaFileIdList;
    }



    /**
     * 更新考核参与对象的汇总明细区域评价记录
     */
    public void updateSumAreaRecord(DynamicObject customAreaObj) {
       // Persists the given object as it is through the summary-area record service, so the caller
       // must pass a complete object.
       new ObjSumAreaRecordEntityService().saveOne(customAreaObj);
    }

    /**
     * 按系统录入的指标重新计算公共评价明细记录的得分，并更新汇总区域实例
     */
    public void updateEvalRecordEvaluation(List<Long> taskIds) {
        // General-area records are selected by their task, and the same filter later selects the
        // summary-area instances.
        QFilter taskFilter = new QFilter("flowrutask", "in", taskIds);
        DynamicObject[] updateEvalRecord = new ObjGenAreaRecordEntityService().query("flowrutask ,area, ssr, ssrec, actevalobj.id, entryentity.soe, entryentity.adjustval, entryentity.indicator",
                new QFilter[]{taskFilter});
        // With no records, nothing is computed or saved.
        if (updateEvalRecord.length != 0) {
            // The first record's evaluation object decides the assessment form, so all the tasks
            // passed in are expected to belong to one evaluation object's activity.
            Long actEvalObjId = updateEvalRecord[0].getLong("actevalobj.id");
            DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().loadSingle(actEvalObjId);
            Long assessFormId = actEvalObj.getLong("activity.assessform.id");
            DynamicObject assessForm = new AssessFormEntityService().loadSingle(assessFormId);
            List<Long> areaInsIds = Arrays.stream(updateEvalRecord).map(item -> item.getLong("area.id")).collect(Collectors.toList());
            //只取系统录入的指标
            QFilter instanceId = new QFilter("id", "in", areaInsIds);
            // Only general area instances that have an entry in system-input mode are loaded; if
            // there are none, the method returns before saving anything.
            QFilter evalModeFilter = instanceId.and(new QFilter("entryentity.evalmode", "=", EvalModeEnum.SYS_INPUT.getCode()));
            DynamicObject[] genAreaIndicator = new ObjGenAreaInsEntityService().query("areaconf, areaactivity,scoresystem, areaweight, entryentity.iecs,entryentity.weight, entryentity.evalmode",
                    new QFilter[]{evalModeFilter});
            if (genAreaIndicator.length == 0) {
                return;
            }
            Map<Long, DynamicObject> areaAssessFormMap = new HashMap<>(16);
            // Every loaded area instance is paired with the same assessment form.
            for (DynamicObject genAreaIns : genAreaIndicator) {
                areaAssessFormMap.put(genAreaIns.getLong("id"), assessForm);
            }
            Map<Long, BigDecimal> importAreaSsr = calculateGenSsr(updateEvalRecord, genAreaIndicator, areaAssessFormMap);
            // Same id as actEvalObjId above, read again from the first record.
            Long objId = updateEvalRecord[0].getLong("actevalobj.id");
            Map<Long, BigDecimal> taskOseMap = queryGenNAddSubSsr(importAreaSsr, objId);
            DynamicObject[] updateSumAreaIn = new ObjSumAreaInsEntityService().query("ole,ose,actevalobj,activity, flowrutask", taskFilter.toArray());
            // Records are saved in both branches; summary instances are recalculated and saved
            // only when the tasks have any.
            if (updateSumAreaIn.length != 0) {
                calculateSumArea(updateSumAreaIn, taskOseMap, taskIds);
                new ObjGenAreaRecordEntityService().save(updateEvalRecord);
                new ObjSumAreaInsEntityService().save(updateSumAreaIn);
            } else {
                new ObjGenAreaRecordEntityService().save(updateEvalRecord);
            }
        }
    }

    /**
     * 通过评价明细记录批量调分之后的数据
     */
    public void updateEvalRecordBatchAdjust(List<Long> taskIds) {
        // Hands score adjustment for these tasks to the adjustment domain service.
        new ActEvalObjAdjDomainService().adjActEvalObjScoreByImportInd(taskIds);
    }

}
