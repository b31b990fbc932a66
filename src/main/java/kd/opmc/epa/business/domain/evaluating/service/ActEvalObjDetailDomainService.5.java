/*
 * Works out dynamic permissions and required-field checks for the custom areas of an evaluation
 * task. The three permission queries share one lookup chain. They resolve a task id to its
 * activity and runtime node, then load the activity's dynamic permission config limited to that
 * node's definition id. Then they pick the content area entries whose area page instance id
 * matches the requested config ids, turning area field ids into field numbers through one
 * area-field query. checkCustomMustInput uses the multi-config query to find required custom
 * fields left blank on a bill and builds warning entries from them. isCrossNodeOfPreRole
 * separately reads a cross flag from role or node data, and no state is kept between calls.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * Holds no instance state; every service it calls is created fresh inside each method, so an
 * instance can be reused freely.
 */
public class ActEvalObjDetailDomainService {

    /**
     * Field names whose values are read as strings and count as empty when HRStringUtils.isEmpty
     * holds for them.
     */
    private static final String[] CUSTOM_AREA_FIELDS = {"customfield1","customfield2","customfield3","customfield5","customfield6","customfield7","customfield8"};
    /**
     * Field names holding attachment collections; these count as empty when the collection is null
     * or has no rows.
     */
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = {"customfield4","customfield9","customfield10"};

    /**
     * @Description 判断节点是否是前角色的跨节点
     * @param taskId 任务id
     * @return Boolean
     */
    public boolean isCrossNodeOfPreRole(Long taskId){
        // Flow the result takes: a missing task gives false, any non-null role decides, and only
        // when no roles come back is the node data read.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        //查询任务
        DynamicObject taskObj = flowRunSupDomainService.queryTaskByPk(taskId);
        if(taskObj == null){
            return false;
        }
        //任务的角色id
        long flowRuRoleId = taskObj.getLong("flowrurole.id");

        //设置顺序小于当前角色的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // Only the first non-null role is consulted and its iscrossrole flag is returned; if every
        // element is null the loop ends and the method falls to the final false.
        if(roles != null && roles.length > 0) {
            for(DynamicObject role : roles){
                if(role != null) {
                    return role.getBoolean("iscrossrole");
                }
            }
        }else {//如果是发起人角色
            // No roles came back, so the flag is read from runtime node data of the same process
            // instead.
            long procId = taskObj.getLong("flowruproc.id");
            int index = taskObj.getInt("flowrunode.index");
            //发起人节点只需要查询节点的iscrossnode
            if(index == 1){
                long ruNodeId = taskObj.getLong("flowrunode.id");
                DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
                if(ruNodeDy != null){
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }else{
                //否则取上一个节点的iscrossnode
                DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByIndex(procId, index-1);
                if(ruNodeDy != null){
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }

        }
        // Reached when every role was null or the needed runtime node was not found.
        return false;
    }

    /**
     * Returns a map keyed by area field number, each value a map of the display, must-input and
     * modify flags. If the matching area is hidden, the map holds only "areadisplayitem" set to
     * false. It is empty when no config, node entry list or matching area exists.
     */
    public Map<String, Object> queryCustomAreaPerm(Long taskId, Long confId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        QFilter activityFilter =  new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

        QFilter flowrunodeFilter =  new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

        Map<String, Object>  custPermMapNew = new HashMap<>(16);
        List<Long> defNodeIdList = new ArrayList<>(10);

        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        // The definition id is both the only element of the filter list and the key later used to
        // read this node's area entries, so the two must stay the same value.
        long defNodeId = flowrunodeObj.getLong("flownodedef.id");
        defNodeIdList.add(defNodeId);

        Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);
        // Field ids are gathered before the null checks below, so extrectAreaFieldIds is called
        // even when dynamicPermissions is null.
        List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);

        Map<Long, String> fieldNumMap = new HashMap<>(16);
        // One query resolves every field id to its number, for example id 1001 with number
        // customfield1 becomes the entry 1001 to customfield1.
        QFilter filter = new QFilter("id","in",areaFileIdList);
        DynamicObject[] fieldArr= new AreaFieldEntityService().queryOriginalArray("id,number",new QFilter[]{filter});
        if(fieldArr != null){
            for(DynamicObject fieldDy : fieldArr){
                if(fieldDy != null){
                    fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
                }
            }
        }

        // Each missing level of the config (the VO, its area map, or this node's list) ends the
        // method with the empty map.
        if (dynamicPermissions == null) {
            return custPermMapNew;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if (contentAreaEntriesMap == null) {
            return custPermMapNew;
        }
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
        if (contentAreaEntries == null) {
            return custPermMapNew;
        }
        for (ContentAreaEntry areaEntry : contentAreaEntries) {
            if (areaEntry == null) {
                continue;
            }
            Long areaPageInsId = areaEntry.getAreapageInsId();
            // Entries for other area page instances are skipped; a null confId therefore matches
            // nothing and yields an empty map.
            if (confId != null && confId.equals(areaPageInsId)) {
                // A null display setting is treated as hidden. A hidden area returns at once, so
                // its field flags are never added.
                Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? false : areaEntry.getAreaDisplay();
                if(!areadisplayitem){
                    custPermMapNew.put("areadisplayitem", areadisplayitem);
                    return custPermMapNew;
                }
                List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                if (fieldEntries == null) {
                    // An entry without field rows adds nothing and the loop moves on to the next
                    // area entry.
                    continue;
                }
                for (ContentFieldEntry fieldEntry : fieldEntries) {
                    if(fieldEntry == null){
                        continue;
                    }
                    Boolean display = fieldEntry.getFieldDisplay();
                    Boolean mustInput = fieldEntry.getFieldMustInput();
                    Boolean fieldModify = fieldEntry.getFieldModify();

                    // A field id missing from fieldNumMap yields a null number, and HashMap
                    // accepts that as a key.
                    String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());

                    Map<String, Boolean> fieldMap = new HashMap<>(16);
                    fieldMap.put("fielddisplayitem", display);
                    fieldMap.put("fieldmustinputitem", mustInput);
                    fieldMap.put("fieldmodifyitem", fieldModify);
                    // Field entries sharing one number overwrite each other, so the last one read
                    // wins.
                    custPermMapNew.put(areaFieldNumber, fieldMap);
                }
            }

        }
        return custPermMapNew;

    }

    /**
     * Follows the same task, activity, node and config chain as queryCustomAreaPerm but returns
     * the raw ContentAreaEntry without resolving field numbers. It returns null when any level is
     * missing or no entry matches confId.
     */
    public ContentAreaEntry queryAreaPerm(Long taskId, Long confId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        QFilter activityFilter =  new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

        QFilter flowrunodeFilter =  new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

        List<Long> defNodeIdList = new ArrayList<>(10);

        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        long defNodeId = flowrunodeObj.getLong("flownodedef.id");
        defNodeIdList.add(defNodeId);

        Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

        if (dynamicPermissions == null) {
            return null;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if (contentAreaEntriesMap == null) {
            return null;
        }
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
        if (contentAreaEntries == null) {
            return null;
        }
        for (ContentAreaEntry areaEntry : contentAreaEntries) {
            if (areaEntry == null) {
                continue;
            }
            Long areaPageInsId = areaEntry.getAreapageInsId();
            // The first matching entry wins; later entries with the same page instance id are
            // never looked at.
            if (confId != null && confId.equals(areaPageInsId)) {
                return areaEntry;
            }

        }
        return null;

    }

    /**
     * Batch form of queryCustomAreaPerm, returning one permission map per matching area page
     * instance id in the same shape. It loads the task, activity, node and config once for all
     * requested configs.
     */
    public Map<Long, Map<String, Object>> queryCustomAreaPermByTaskIdAndConfIds(Long taskId, List<Long> confIds) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

        QFilter activityFilter =  new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

        QFilter flowrunodeFilter =  new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

        List<Long> defNodeIdList = new ArrayList<>(10);

        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        long defNodeId = flowrunodeObj.getLong("flownodedef.id");
        defNodeIdList.add(defNodeId);

        Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

        Map<Long, List<Long>> confIdAreaFieldListMap = new HashMap<>(16);
        // Field ids are collected per config and then merged, so a single "in" query resolves the
        // numbers for every requested area.
        for(Long confId : confIds){
            List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
            confIdAreaFieldListMap.put(confId, areaFileIdList);
        }

        List<Long> areaFieldListSum = new ArrayList<>(16);
        confIdAreaFieldListMap.forEach((confIdKey, areaFieldList) ->{
            // Duplicate ids across configs are kept in the merged list; the map built from the
            // query still holds one number per id.
            areaFieldListSum.addAll(areaFieldList);
        });

        Map<Long, String> fieldNumMap = new HashMap<>(16);
        QFilter filter = new QFilter("id","in",areaFieldListSum);
        DynamicObject[] fieldArr= new AreaFieldEntityService().queryOriginalArray("id,number",new QFilter[]{filter});
        if(fieldArr != null){
            for(DynamicObject fieldDy : fieldArr){
                if(fieldDy != null){
                    fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
                }
            }
        }

        Map<Long, Map<String, Object>> confPermMap = new HashMap<>(16);
        if (dynamicPermissions == null) {
            return confPermMap;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
        if (contentAreaEntriesMap == null) {
            return confPermMap;
        }
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
        if (contentAreaEntries == null) {
            return confPermMap;
        }
        for (ContentAreaEntry areaEntry : contentAreaEntries) {
            if (areaEntry == null) {
                continue;
            }
            Long areaPageInsId = areaEntry.getAreapageInsId();
            // A fresh map per entry keeps each area's field flags separate in the result.
            Map<String, Object>  custPermMapNew = new HashMap<>(16);
            if (confIds.contains(areaPageInsId)) {
                Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? false : areaEntry.getAreaDisplay();
                // A hidden area ends the whole method. Areas processed earlier stay in the result
                // and later ones are never added. With confIds [A, B] and entries in order A then
                // hidden B, the result is A's field map plus B with only areadisplayitem false. If
                // B came first, A would be missing.
                if(!areadisplayitem){
                    custPermMapNew.put("areadisplayitem", areadisplayitem);
                    confPermMap.put(areaPageInsId, custPermMapNew);
                    return confPermMap;
                }
                List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                if (fieldEntries != null) {
                    for (ContentFieldEntry fieldEntry : fieldEntries) {
                        if(fieldEntry == null){
                            continue;
                        }
                        Boolean display = fieldEntry.getFieldDisplay();
                        Boolean mustInput = fieldEntry.getFieldMustInput();
                        Boolean fieldModify = fieldEntry.getFieldModify();

                        String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());

                        Map<String, Boolean> fieldMap = new HashMap<>(16);
                        fieldMap.put("fielddisplayitem", display);
                        fieldMap.put("fieldmustinputitem", mustInput);
                        fieldMap.put("fieldmodifyitem", fieldModify);
                        custPermMapNew.put(areaFieldNumber, fieldMap);
                    }
                }
                // Visible areas are stored even without field rows, as an empty map; a later entry
                // with the same page instance id replaces the earlier one.
                confPermMap.put(areaPageInsId, custPermMapNew);
            }
        }
        return confPermMap;
    }

    /**
     * @Description    校验动态权限中的自定义区域必填
     * @param taskId 任务ID
     * @param billObj 单据对象
     */
    public List<Map<String, Object>> checkCustomMustInput(Long taskId, DynamicObject billObj){
        // Stays empty when no area has a required field or none is left blank; otherwise it holds
        // one warning entry per area that has a blank required field.
        List<Map<String, Object>> customValidateList = new ArrayList<>(16);
        List<Long> confIdList = new ArrayList<>(16);
        DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
        Map<Long, Integer> confIdSeqMap = new HashMap<>(16);
        for(int i = 0; i < areaEntry.size(); i++){
            Long confId = ((DynamicObject)areaEntry.get(i)).getLong("areaconf");
            DynamicObject areaReg = ((DynamicObject)areaEntry.get(i)).getDynamicObject("areareg");
            long areaRegId = areaReg.getLong("id");
            // Only rows whose areareg id equals 6 take part. For these, confIdSeqMap stores the
            // row index, and a repeated confId keeps its last index.
            if(areaRegId == 6L){
                confIdList.add(confId);
                confIdSeqMap.put(confId, i);
            }
        }

        DynamicObject[] customConfigs = new CustomConfigEntityService().loadDynamicObjectArray(confIdList.toArray(new Long[]{}));
        // Keyed by config id so area names can be read when messages are built; a repeated id
        // keeps the later object.
        Map<Long, DynamicObject> idConfDyMap = Arrays.stream(customConfigs).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1, v2) -> v2));

        // The per-config permissions are then turned into the required field names per area
        // instance id, read from the same entry rows.
        Map<Long, Map<String, Object>> confPermMapMap = queryCustomAreaPermByTaskIdAndConfIds(taskId,confIdList);
        Map<Long, List<String>> areaInsIdFieldMustIn = getAreaInsIdFieldMustIn(areaEntry, confPermMapMap);

        //没填值的区域对应的区域配置ID
        List<Long> hasEmptyAreaList = new ArrayList<>(16);
        //先查出实例ID对应的区域配置ID
        Map<Long,Long> areaInsConfIdMap = (Map<Long, Long>) areaEntry.stream().collect(Collectors.toMap(dy -> dy.getLong("areains"), dy -> dy.getLong("areaconf"), (v1,v2) -> v2));

        Set<Long> areaInsIds = areaInsIdFieldMustIn.keySet();
        // Returning here avoids loading custom area objects when no field is required.
        if(areaInsIds.size() == 0){
            return customValidateList;
        }
        DynamicObject[] objCustomAreaArr = new ObjCustomAreaEntityService().loadDynamicObjectArray(areaInsIds.toArray(new Long[]{}));
        for(DynamicObject objCustomAreaDy : objCustomAreaArr){
            List<String> fieldList = areaInsIdFieldMustIn.get(objCustomAreaDy.getLong("id"));
            // The first blank required field marks the area and breaks out of the loop, so each
            // area is reported at most once. With fields [customfield4, customfield1] and no
            // attachments, the area is marked and customfield1 is never read. Names found in
            // neither constant array are ignored.
            for(String field : fieldList){
                if(!Arrays.asList(CUSTOM_AREA_FIELDS).contains(field)){
                    if(Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(field)){
                        DynamicObjectCollection attachColl = objCustomAreaDy.getDynamicObjectCollection(field);
                        if(attachColl == null || attachColl.size() == 0){
                            hasEmptyAreaList.add(areaInsConfIdMap.get(objCustomAreaDy.getLong("id")));
                            break;
                        }
                    }
                    continue;
                }

                if(HRStringUtils.isEmpty(objCustomAreaDy.getString(field))){
                    hasEmptyAreaList.add(areaInsConfIdMap.get(objCustomAreaDy.getLong("id")));
                    //如果有空的字段,则直接进入下一个区域的遍历
                    break;
                }
            }
        }

        //生成错误消息
        for(Long confIdEmp : hasEmptyAreaList){
            // Each blank area becomes one warning carrying its name and row index; the message
            // text is loaded through ResManager with the area name filled in.
            Map<String, Object> validateInfo = new HashMap<>(16);
            DynamicObject confDy = idConfDyMap.get(confIdEmp);
            String areaName = confDy.getString("areacustname");
            String msg = ResManager.loadKDString("区域“{0}”中有必填项没有填写，不能提交。", "ActEvalObjDetailDomainService_14", "opmc-epa-business", areaName);
            validateInfo.put("areaname", areaName);
            validateInfo.put("success", false);
            validateInfo.put("seq", confIdSeqMap.get(confIdEmp));
            List<Map<String, Object>> errorInfoList = new ArrayList<>();
            Map<String, Object> errInfoMap = new HashMap<>();
            // The same row index fills dataEntityIndex, rowIndex and subRowIndex, pointing the
            // warning at the entry row recorded in the first loop.
            errInfoMap.put("dataEntityIndex", confIdSeqMap.get(confIdEmp));
            errInfoMap.put("rowIndex", confIdSeqMap.get(confIdEmp));
            errInfoMap.put("subRowIndex", confIdSeqMap.get(confIdEmp));
            errInfoMap.put("message", msg);
            errInfoMap.put("level", "Warning");
            errInfoMap.put("errorLevel", "Warning");
            errorInfoList.add(errInfoMap);
            validateInfo.put("errorInfo", errorInfoList);
            customValidateList.add(validateInfo);
        }

        return customValidateList;
    }

}
