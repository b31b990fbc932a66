/*
 * Builds fresh per-task evaluation records for five kinds of area (sum, custom, attachment,
 * plus-minus and general indicator) from source records, and carries values over from a
 * predecessor role's task where one is found. Each private method reads the array stored under its
 * area key in the given map and takes the entity service stored under the same key in the shared
 * service map. It creates empty objects through that service, stamps them with task data and the
 * current time, and copies a fixed list of field names from the static arrays. Only after all
 * objects are built does it delete the task's old records and save the new ones.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.BaseOpmcEntityService;

/**
 * Holds no per-call state beyond the service map and the field-name arrays, so each generator
 * method depends only on its arguments and on the rows the entity services read and write.
 */
public class ActEvalObjDetailDomainService {
    /**
     * Looks up the entity service for each area record type; the keys are the same area
     * primary-key constants used to index the taskAreaRecordMap argument, so a missing key yields
     * a null service for that area.
     */
    private final Map<Long, BaseOpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;

    /**
     * Fields copied verbatim from each source sum-area record into the new record; task id and
     * timestamps are set separately and are not listed here.
     */
    private static String[] SYNC_FIELDS = new String[]{"initdatasource", "ole", "ose", "eval", "actevalobj", "activity", "creator", "modifier"};
    /**
     * Header fields copied for custom-area records; areaconf is included because it later keys
     * both the predecessor lookup and the delete filter.
     */
    private static String[] CUSTOM_SYNC_FIELDS = new String[]{"initdatasource", "activity", "actevalobj", "areaconf", "creator", "modifier"};
    /**
     * Custom fields whose values are copied straight from the predecessor's custom record with
     * get/set.
     */
    private static String[] CUSTOM_LANG_FIELDS = new String[]{"customfield1", "customfield2", "customfield3", "customfield5", "customfield6", "customfield7", "customfield8"};
    /**
     * Custom fields holding collections; each element is copied into a new object rather than
     * moved, so the new record owns its own entries.
     */
    private static String[] CUSTOM_ATTACH_FIELDS = new String[]{"customfield4", "customfield9", "customfield10"};
    /**
     * Header fields copied for attachment-area records; area is included because its id drives the
     * delete filter.
     */
    private static String[] ATTACH_FIELDS = new String[]{"initdatasource", "activity", "actevalobj", "area", "creator", "modifier"};
    /**
     * Entry-row fields copied for attachment areas; the indicator reference copied here is the key
     * used to match predecessor evaluation records.
     */
    private static String[] ATTACH_SYNC_ENTRYFIELDS = new String[]{"indicator", "indarea", "indactivity", "indactevalobj", "adjustval", "seq",
            "indcreator", "indmodifier"};

    /**
     * Header fields copied for plus-minus areas, including the score bounds of the area.
     */
    private static String[] ADDSUB_FIELDS = new String[]{"initdatasource", "ssrec", "activity", "ssr", "actevalobj", "minareascore", "maxareascore",
            "area", "creator", "modifier"};
    /**
     * Entry-row fields copied for plus-minus areas; unlike the attachment list it also carries
     * evaldesc and soe.
     */
    private static String[] ADDSUB_SYNC_ENTRYFIELDS = new String[]{"indicator", "evaldesc", "indarea", "indactivity", "indactevalobj", "soe",
            "adjustval", "seq", "indcreator", "indmodifier"};

    /**
     * Header fields copied for general indicator areas; flowruproc comes from the source record
     * here, not from the task object as in the attachment and plus-minus methods.
     */
    private static String[] GEN_FIELDS = new String[]{"initdatasource", "ssrec", "activity", "ssr", "actevalobj", "flowruproc", "minareascore",
            "maxareascore", "area", "creator", "modifier"};
    /**
     * Entry-row fields copied for general indicator areas; it adds iscanedit to the plus-minus
     * list.
     */
    private static String[] GEN_SYNC_ENTRYFIELDS = new String[]{"indicator", "evaldesc", "indarea", "indactivity", "indactevalobj", "soe",
            "adjustval", "seq", "iscanedit", "indcreator", "indmodifier"};

    /**
     * 生成固有属性领域对象
     */
    private void genNewSumAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // A null map ends the call with nothing deleted or saved.
        if (taskAreaRecordMap == null) {
            return;
        }
        // The same key selects both the service and the source array, so the two always refer to
        // the same area type.
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.SUM_AREA_PK);
        // An empty array leaves saveDyList empty, which skips both the delete and the save below.
        if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                // Null slots in the source array are skipped and yield no new record, so two
                // inputs with one null produce one saved record.
                if (dynamicObject == null) {
                    continue;
                }
                // Builds the new object from the service's own entity type instead of reusing the
                // source object, so the source keeps its identity and the saved record is a new
                // row.
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                // One Date per record keeps createtime and modifytime identical for that record.
                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);

                for (String field : SYNC_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }

                saveDyList.add(newDynamicObj);
            }
        }
        // Delete and save only run when at least one record was built, so a call with only null
        // entries leaves the existing stored data untouched.
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // For the sum area the delete is keyed on the task alone, so every stored sum record
            // of this task is removed before the new set is saved, making the save a full
            // replacement.
            QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
            entityService.deleteByFilter(new QFilter[]{filter});
            // Save runs after the delete; swapping the two would remove the rows just saved.
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 生成自定义领域对象
     */
    private void genNewCustomAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // Same null-map guard as the sum-area method.
        if (taskAreaRecordMap == null) {
            return;
        }
        // Service and source array come from the custom-area key.
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.CUSTOM_AREA_PK);
        if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                if (dynamicObject == null) {
                    continue;
                }
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                // Only the task id is stamped from the task object; proc, node and role ids are
                // not set on custom records.
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);

                for (String field : CUSTOM_SYNC_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }
                // 设置前驱自定义领域数据
                Long preRoleTaskId = queryPreRoleOfNoCrossLastTask(taskEvalBo.getTaskId());
                // A null predecessor task id means no earlier role's values are carried over, and
                // the record keeps only the copied header fields.
                if (preRoleTaskId != null) {
                    // The record's areaconf selects which of the predecessor task's custom records
                    // to read, so values are matched per area configuration.
                    long confId = dynamicObject.getLong("areaconf");
                    DynamicObject indicatorDy = queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);
                    // An empty or missing predecessor record leaves all custom fields at their
                    // defaults.
                    if (!ObjectUtils.isEmpty(indicatorDy)) {
                        // Plain custom values are copied one by one by name from the predecessor
                        // record.
                        for (int i = 0; i < CUSTOM_LANG_FIELDS.length; i++) {
                            String fieldKey = CUSTOM_LANG_FIELDS[i];
                            newDynamicObj.set(fieldKey, indicatorDy.get(fieldKey));
                        }
                        for (int i = 0; i < CUSTOM_ATTACH_FIELDS.length; i++) {
                            String fieldKey = CUSTOM_ATTACH_FIELDS[i];
                            // Collection-valued custom fields are rebuilt element by element
                            // rather than assigned by reference.
                            DynamicObjectCollection attachColl = indicatorDy.getDynamicObjectCollection(fieldKey);
                            // A field with no collection on the predecessor is skipped, leaving
                            // the new record's default in place.
                            if (attachColl == null) {
                                continue;
                            }
                            DynamicObjectType objectType = attachColl.getDynamicObjectType();
                            // The new collection is created with the same element type as the
                            // source and bound to newDynamicObj as its parent.
                            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(objectType, newDynamicObj);
                            if (attachColl != null) {
                                for (DynamicObject attach : attachColl) {
                                    if (attach == null) {
                                        continue;
                                    }
                                    // Each attachment is copied into a new object of the same
                                    // type, so the new record never holds the predecessor's own
                                    // element instances.
                                    DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
                                    DynamicObjectUtils.copy(attach, copedDy);
                                    collection.add(copedDy);
                                }
                            }
                            // The field is only replaced when at least one element was copied; an
                            // all-null source collection leaves the default value.
                            if (collection.size() > 0) {
                                newDynamicObj.set(fieldKey, collection);
                            }
                        }
                    }
                }

                // The record is kept whether or not predecessor data was found.
                saveDyList.add(newDynamicObj);
            }
        }
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // Collects the areaconf of every new record; for example records with areaconf 11 and
            // 12 produce the list [11, 12].
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("areaconf");
                areaInsIdList.add(areaId);
            }
            // The list is never empty here because saveDyList is non-empty, so the delete always
            // runs.
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
                // Deletion is limited to this task and the listed area configurations; custom
                // records of the task for other configurations stay in place.
                filter.and(new QFilter("areaconf", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            // Save follows the delete so that the new records replace the old ones for the same
            // areaconf values.
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 生成附件领域对象
     */
    private void genNewAttachAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // Same null-map guard; here an empty array is allowed and simply yields nothing to save.
        if (taskAreaRecordMap == null) {
            return;
        }
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.ATTACH_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.ATTACH_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                if (dynamicObject == null) {
                    continue;
                }
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                // Attachment records carry proc, node and role ids taken from the task object in
                // addition to the task id.
                newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());

                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);
                for (String field : ATTACH_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }
                // Entry rows are rebuilt only when the source has some; otherwise the new record
                // keeps an empty entry collection.
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                if (entryentity != null && entryentity.size() > 0) {
                    // The entry collection is created by the service against newDynamicObj, so it
                    // belongs to the new record.
                    DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                    for (DynamicObject entry : entryentity) {
                        DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                        // Each new entry row gets the same task, proc, node and role ids and the
                        // same timestamp as its header.
                        newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                        newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                        newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                        newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                        newEntryDy.set("indcreatetime", date);
                        newEntryDy.set("indmodifytime", date);

                        // The remaining entry values, including indicator and seq, are copied from
                        // the source row by name.
                        for (String syncEntryField : ATTACH_SYNC_ENTRYFIELDS) {
                            newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                        }
                        newEntryDy.getLong("indicator.id");
                        newEntryColl.add(newEntryDy);
                    }
                    //查询前驱角色的指标评价对象
                    Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(),
                            AreaRegEnum.ATTACH_AREA);
                    // A null map skips the overlay. Otherwise each new row looks up the
                    // predecessor record by its indicator id; for example, a row for indicator 7
                    // takes realfinishdate and customfield from the entry stored under 7, and rows
                    // with no match keep their copied values.
                    if (indEvalRecordMap != null) {
                        for (DynamicObject newEntryObj : newEntryColl) {
                            long indicatorId = newEntryObj.getLong("indicator.id");
                            DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                            if (finishRecord != null) {
                                newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                newEntryObj.set("customfield", finishRecord.get("customfield"));
                            }
                        }
                    }

                    // The rebuilt collection is set on the header only if it holds at least one
                    // row.
                    if (newEntryColl != null && !newEntryColl.isEmpty()) {
                        newDynamicObj.set("entryentity", newEntryColl);
                    }
                }

                saveDyList.add(newDynamicObj);
            }
        }
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                // Attachment records are grouped for deletion by the id of their area reference.
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
                // Only this task's attachment records whose area matches one being saved are
                // removed.
                filter.and(new QFilter("area.id", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            // Saving after the delete replaces, for each area, the task's old attachment records
            // with the new ones.
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 生成加减分领域对象
     */
    private void genNewAddSubAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // Same null-map guard as the other generators.
        if (taskAreaRecordMap == null) {
            return;
        }
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                if (dynamicObject == null) {
                    continue;
                }
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                // Plus-minus records also take the node and role weights from the task object.
                newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight());
                newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight());

                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);


                for (String field : ADDSUB_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // Entry rows are rebuilt the same way as for attachments, but with the plus-minus
                // field list.
                if (entryentity != null && entryentity.size() > 0) {
                    DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                    for (DynamicObject entry : entryentity) {
                        DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                        newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                        newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                        newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                        newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                        newEntryDy.set("indcreatetime", date);
                        newEntryDy.set("indmodifytime", date);

                        for (String syncEntryField : ADDSUB_SYNC_ENTRYFIELDS) {
                            newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                        }
                        newEntryDy.getLong("indicator.id");
                        newEntryColl.add(newEntryDy);
                    }
                    //查询前驱角色的指标评价对象
                    Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(),
                            AreaRegEnum.PLUS_MINUS_AREA);
                    // The overlay for plus-minus rows is matched by indicator id and copies
                    // realfinishdate, qualityres and finishdesc from the predecessor record.
                    if (indEvalRecordMap != null) {
                        for (DynamicObject newEntryObj : newEntryColl) {
                            long indicatorId = newEntryObj.getLong("indicator.id");
                            DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                            if (finishRecord != null) {
                                newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                            }
                        }
                    }
                    // Same guard: the header only takes the collection when it has rows.
                    if (newEntryColl != null && !newEntryColl.isEmpty()) {
                        newDynamicObj.set("entryentity", newEntryColl);
                    }
                }

                saveDyList.add(newDynamicObj);
            }
        }
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // Area ids are gathered so the delete below touches only the areas being regenerated.
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area.id", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            // The save follows the delete so that the new plus-minus records replace the old ones.
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 生成通用领域对象
     */
    private void genNewGenAreaRecordObject(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {

        // Same null-map guard for the general indicator area.
        if (taskAreaRecordMap == null) {
            return;
        }
        BaseOpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<DynamicObject>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {

                if (dynamicObject == null) {
                    continue;
                }
                DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                // flowruproc is not set here; it arrives through GEN_FIELDS from the source
                // record.
                newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight());
                newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight());

                Date date = new Date();
                newDynamicObj.set("createtime", date);
                newDynamicObj.set("modifytime", date);

                for (String field : GEN_FIELDS) {
                    newDynamicObj.set(field, dynamicObject.get(field));
                }
                // Indicator ids of the new rows are collected for each record, in row order, for
                // the cross-node lookup below.
                List<Long> indicatorIdList = new ArrayList<>(10);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                if (entryentity != null && entryentity.size() > 0) {
                    DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                    for (DynamicObject entry : entryentity) {
                        DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                        newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                        newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                        newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                        newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                        newEntryDy.set("indcreatetime", date);
                        newEntryDy.set("indmodifytime", date);

                        for (String syncEntryField : GEN_SYNC_ENTRYFIELDS) {
                            newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                        }
                        // The id is read back from the new row after the copy, so the list matches
                        // what the row actually holds.
                        long aLong = newEntryDy.getLong("indicator.id");
                        indicatorIdList.add(aLong);
                        newEntryColl.add(newEntryDy);
                    }
                    // The predecessor source is chosen by whether the predecessor role lies across
                    // a node boundary.
                    boolean crossNodeOfPreRule = isCrossNodeOfPreRole(taskEvalBo.getTaskId());
                    // Starts as an empty map, so if the cross-node lookup returns null there is
                    // simply nothing to overlay.
                    Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
                    //查询前驱角色的指标评价对象
                    if (!crossNodeOfPreRule) {
                        // When the predecessor role is in the same node, its last task's records
                        // for the general area are used, keyed by indicator id.
                        indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTask(taskEvalBo.getTaskId(), AreaRegEnum.NORM_INDCTR_AREA);
                    } else {
                        // When it crosses nodes, the lookup receives the task id mapped to this
                        // record's indicator ids; for example task 100 with rows for indicators 7
                        // and 9 sends {100: [7, 9]}.
                        Map<Long, List<Long>> taskMap = new HashMap<>(16);
                        taskMap.put(taskEvalBo.getTaskId(), indicatorIdList);
                        IndicatorEvalRecordBo evalRecordBo = queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.NORM_INDCTR_AREA);
                        if (evalRecordBo != null) {
                            indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                        }
                    }
                    // The map can still be null if the cross-node result returned no finish map,
                    // so it is checked before use.
                    if (indEvalRecordMap != null) {
                        for (DynamicObject newEntryObj : newEntryColl) {
                            long indicatorId = newEntryObj.getLong("indicator.id");
                            DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                            // A matched predecessor record overwrites completion data and custom
                            // fields 1 to 5 on the row; unmatched rows keep their copied values.
                            if (finishRecord != null) {
                                newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                newEntryObj.set("customfield1", finishRecord.get("customfield1"));
                                newEntryObj.set("customfield2", finishRecord.get("customfield2"));
                                newEntryObj.set("customfield3", finishRecord.get("customfield3"));
                                newEntryObj.set("customfield4", finishRecord.get("customfield4"));
                                newEntryObj.set("customfield5", finishRecord.get("customfield5"));
                            }
                        }
                    }
                    // The collection is set only when it has at least one row.
                    if (newEntryColl != null && !newEntryColl.isEmpty()) {
                        newDynamicObj.set("entryentity", newEntryColl);
                    }
                }

                saveDyList.add(newDynamicObj);
            }
        }
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // Delete keys are the area ids of the records about to be saved.
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask.id", "=", taskEvalBo.getTaskId());
                // The delete is limited to this task and these areas, so general records for other
                // areas survive.
                filter.and(new QFilter("area.id", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            // Save runs last so that the new general indicator records replace the deleted ones.
            entityService.save(saveDyListArray);
        }
    }


}
