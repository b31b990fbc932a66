/*
 * Drives the evaluation-object detail domain service, and in places its application-service
 * facade, against the in-memory Store. The tests cover task checks, submit and rollback, view
 * locks, carry-over of an earlier role's records, permission and anonymity lookups, batch checks,
 * area-record saving and splitting, edit locking and reopening, jump tasks, indicator syncing,
 * score recalculation, and score bounds and levels. Each test seeds the Store from a JSON string
 * assembled with the string helpers at the bottom. It then calls the service and checks the
 * returned maps or reads rows back from the Store. The "$refs" entries pair a field name with the
 * entity that field points to.
 */
package kd.opmc.epa.business.domain.evaluating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

class ActEvalObjDetailDomainServiceTest {

    /**
     * Under the default JUnit 5 lifecycle each test method gets a fresh class instance, so tests
     * do not share this service.
     */
    private final ActEvalObjDetailDomainService service = new ActEvalObjDetailDomainService();

    @Test
    void taskChecksAndViewMode() {
        // The current user (1) handles 801 (in process), 802 (its process is stopped) and 804
        // (expired); 803 belongs to user 2.
        Store.seedJson("{\"$refs\":{\"flowruproc\":\"pbs_flowruproc\"},"
                + "\"pbs_flowruproc\":[{\"id\":500,\"procstatus\":\"10\"},{\"id\":510,\"procstatus\":\"30\"}],"
                + "\"pbs_flowrutask\":[" + task(801, 1, 500, "25") + "," + task(802, 1, 510, "20") + ","
                + task(803, 2, 500, "20") + "," + task(804, 1, 500, "60") + "]}");

        // Task 801 belongs to user 1 and its process 500 is open, so the check passes. Task 802
        // fails only because its process 510 carries procstatus "30", which the seed comment calls
        // stopped.
        assertTrue(service.checkTaskInfo(801L).getKey());
        assertFalse(service.checkTaskInfo(802L).getKey());
        // The open task 801 is expected to open for editing. Task 804, whose taskstatus "60" marks
        // it expired, is expected to open read-only.
        assertEquals(OperationStatus.EDIT, service.getViewStatusOfTask(801L));
        assertEquals(OperationStatus.VIEW, service.getViewStatusOfTask(804L));
        // Task 803 belongs to user 2, yet the whole check still reports status TRUE. Only 801
        // appears in checkedTaskList, so a task of another user is dropped from the list instead
        // of failing it.
        Map<String, Object> passed = service.checkTaskList(Arrays.asList(801L, 803L));
        assertEquals(Boolean.TRUE, passed.get("status"));
        assertEquals(Collections.singletonList(801L), passed.get("checkedTaskList"));
        // Expected messages for invalid lists: the expired task alone gives the expired message,
        // 804 with the stopped 802 gives the paused message, and 802 with the foreign 803 gives
        // the not-exists message. Together these fix which message wins when kinds of invalid task
        // are mixed.
        assertEquals("任务已失效", service.checkTaskList(Collections.singletonList(804L)).get("errorMsg"));
        assertEquals("任务已暂停", service.checkTaskList(Arrays.asList(804L, 802L)).get("errorMsg"));
        assertEquals("任务不存在", service.checkTaskList(Arrays.asList(802L, 803L)).get("errorMsg"));
    }

    @Test
    void submitAndRollBackTasks() {
        // User 1 handles 801, 802 and 805, all open, and 803, which is already processed.
        Store.seedJson("{\"$refs\":{\"flowruproc\":\"pbs_flowruproc\"},"
                + "\"pbs_flowruproc\":[{\"id\":500,\"procstatus\":\"10\",\"actevalobj\":11}],"
                + "\"pbs_flowrutask\":[" + task(801, 1, 500, "25") + "," + task(802, 1, 500, "20") + ","
                + task(803, 1, 500, "30") + "," + task(805, 1, 500, "20") + "]}");

        // The single-task submit returns a plain boolean. Task 801 is later expected back at "20"
        // because the target rollback below names it as the task to reopen.
        assertTrue(service.submitEvalTask("801"));
        // The merged submit names 802 as the submitted task and the list as every task in the
        // merge. Both ids are expected in successTaskIds, and 802 ends at taskstatus "30".
        Map<String, Object> merged = service.submitEvalTask("802", Arrays.asList(802L, 805L));
        // Task 803 is seeded with taskstatus "30", which the seed comment calls already processed.
        // Submitting it again must throw the already-evaluated message rather than return false.
        KDBizException again = assertThrows(KDBizException.class, () -> service.submitEvalTask("803"));
        // The rollback target is object 11, process 500, node 601 and task 801. Afterwards the
        // process's currentnode is expected to be 601.
        RollbackParamBo back = new RollbackParamBo();
        back.setActevalobjId(11L);
        back.setRuProcId(500L);
        back.setRuNodeId(601L);
        back.setRuTaskId(801L);
        back.setReason("redo");
        service.rollBackTargetTask(Collections.singletonList(back));
        // This plain rollback of 805 is expected to set its status to "40" and store "again" in
        // rollbackreason.
        service.rollBackEvalTask(Collections.singletonList(805L), "again");

        assertEquals(Boolean.TRUE, merged.get("submitSuccess"));
        assertEquals(Arrays.asList(802L, 805L), merged.get("successTaskIds"));
        assertEquals("任务状态为已评估，不支持提交。", again.getMessage());
        assertEquals("30", Store.get("pbs_flowrutask", 802L).getString("taskstatus"));
        assertEquals("20", Store.get("pbs_flowrutask", 801L).getString("taskstatus"));
        assertEquals(601L, Store.get("pbs_flowruproc", 500L).getLong("currentnode"));
        assertEquals("40", Store.get("pbs_flowrutask", 805L).getString("taskstatus"));
        assertEquals("again", Store.get("pbs_flowrutask", 805L).getString("rollbackreason"));
    }

    @Test
    void viewLockIsReleasedForItsHolderOnly() {
        // Nodes 601 and 602 are locked for viewing by users 7 and 8; both ask to release with 7.
        Store.seedJson("{\"pbs_flowrutask\":[{\"id\":801,\"flowrunode\":601},{\"id\":802,\"flowrunode\":602}],"
                + "\"bos_datamutex\":[" + lock(1, 601, 7) + "," + lock(2, 602, 8) + "]}");

        // Task 801 sits on node 601, whose lock is held by user 7, so that lock is expected to go.
        // Task 802 sits on node 602, held by user 8, so releasing it as user 7 must leave the lock
        // in place.
        service.releaseViewLock(801L, 7L);
        service.releaseViewLock(802L, 7L);
        // A null task id must be accepted without throwing and without removing any lock.
        service.releaseViewLock(null, 7L);

        // Only node 602's lock is left. Its dataid is a string because the lock helper writes the
        // node id in quotes.
        List<DynamicObject> locks = Store.query("bos_datamutex", null);
        assertEquals(1, locks.size());
        assertEquals("602", locks.get(0).getString("dataid"));
    }

    @Test
    void recordsOfThePrecedingRoleAreCarriedOver() {
        // Node 601 (index 1) has roles 701 and 702 in that order, node 602 (index 2) role 711.
        // Role 701 finished 801 and later 802; role 702 finished 804 and works on 803. Role 702
        // passes on its comment but not its level.
        Store.seedJson("{\"pbs_flowrunode\":[{\"id\":601,\"flowruproc\":500,\"index\":1},"
                + "{\"id\":602,\"flowruproc\":500,\"index\":2}],"
                + "\"pbs_flowrurole\":[" + role(701, 601, 1, 71) + "," + role(702, 601, 2, 72) + "," + role(711, 602, 1, 73) + "],"
                + "\"pbs_flowdefrole\":[{\"id\":72,\"confjson\":\"{\\\"isevaluatenext\\\":true}\"}],"
                + "\"pbs_flowrutask\":[" + roleTask(801, 601, 701, "30", "2024-01-01") + "," + roleTask(802, 601, 701, "30", "2024-02-01") + ","
                + roleTask(803, 601, 702, "20", null) + "," + roleTask(804, 601, 702, "30", "2024-03-01") + ","
                + roleTask(811, 602, 711, "20", null) + "],"
                + "\"epa_evalbaseareainedit\":[{\"id\":31,\"flowrutask\":801,\"indicator\":901,\"soe\":50},"
                + "{\"id\":32,\"flowrutask\":802,\"indicator\":901,\"soe\":70},{\"id\":33,\"flowrutask\":802,\"indicator\":902,\"soe\":60}],"
                + "\"epa_evalsumareains\":[{\"id\":41,\"flowrutask\":804,\"ose\":88,\"ole\":\"2\",\"eval\":\"good\"}]}");

        // For 803 (role 702, turnover sort 2) the preceding role is 701. Its finished tasks are
        // 801 and 802, and 802 has the later modifytime. Records 32 and 33 are therefore returned
        // keyed by indicator, and 801's older record 31 for indicator 901 is not returned.
        Map<Long, DynamicObject> carried = service.queryIndicatorEvalRecordOfPreRoleLastTask(803L, AreaRegEnum.NORM_INDCTR_AREA);
        // Task 811 is on node 602 (index 2), so the preceding records come from node 601's last
        // role, 702. That role's finished task is 804, whose summary record 41 is carried over.
        DynamicObject sumRecord = new ActEvalObjDetailApplicationService().querySumAreaEvalRecordOfPreRoleLastTask(811L);

        // A task id with no seeded row yields an empty map, not null.
        assertTrue(service.queryIndicatorEvalRecordOfPreRoleLastTask(899L, AreaRegEnum.NORM_INDCTR_AREA).isEmpty());
        assertEquals(2, carried.size());
        assertEquals(32L, carried.get(901L).getLong("id"));
        assertEquals(33L, carried.get(902L).getLong("id"));
        assertEquals("good", sumRecord.getString("eval"));
        // Role 702's definition 72 is the only one with a confjson. The carried record keeps its
        // comment and score, but its level is replaced by this marker string.
        assertEquals("$$NOTNEEDCARRY$$", sumRecord.getString("ole"));
        assertEquals(0, new BigDecimal("88").compareTo(sumRecord.getBigDecimal("ose")));
    }

    @Test
    void permissionsAndAnonymityOfTaskNodes() {
        // Dynamic permission 90 of activity 1: node definition 61 is anonymous (show area "1"),
        // hides custom area 68 and lets custom area 66 require customfield1; node definition 62
        // is not anonymous and has no content areas.
        Store.seedJson("{\"$refs\":{\"flowrunode\":\"pbs_flowrunode\",\"flowrurole\":\"pbs_flowrurole\"},"
                + "\"epa_activity\":[{\"id\":1,\"dynamicpermission\":90}],"
                + "\"epa_dynamicpermission\":[{\"id\":90,\"perconfigentry\":[" + perm(61, "{\\\"scoreContentId\\\":1,\\\"scoreShowAreaId\\\":3}") + ","
                + perm(62, "{\\\"scoreContentId\\\":1,\\\"scoreShowAreaId\\\":4}") + ","
                + perm(61, "{\\\"areapageId\\\":5,\\\"areapageInsId\\\":68,\\\"areaDisplay\\\":false}") + ","
                + perm(61, "{\\\"areapageId\\\":5,\\\"areapageInsId\\\":66,\\\"areaDisplay\\\":true,\\\"fieldEntries\\\":[{\\\"areaFieldId\\\":1001,"
                + "\\\"fieldDisplay\\\":true,\\\"fieldModify\\\":false,\\\"fieldMustInput\\\":true}]}") + "]}],"
                + "\"epa_scorecontent\":[{\"id\":1,\"number\":\"anonymous\"}],"
                + "\"epa_scoreshowarea\":[{\"id\":3,\"number\":\"1\"},{\"id\":4,\"number\":\"0\"}],"
                + "\"epa_areafieldreg\":[{\"id\":1001,\"number\":\"customfield1\"}],"
                + "\"pbs_flowrunode\":[{\"id\":601,\"flowruproc\":500,\"index\":1,\"flownodedef\":61},"
                + "{\"id\":602,\"flowruproc\":500,\"index\":2,\"flownodedef\":62}],"
                + "\"pbs_flowrurole\":[" + role(701, 601, 1, 71) + "," + role(711, 602, 2, 73) + "],"
                + "\"pbs_flowrutask\":[{\"id\":801,\"activity\":1,\"flowruproc\":500,\"flowrunode\":601,\"flowrurole\":701},"
                + "{\"id\":811,\"activity\":1,\"flowruproc\":500,\"flowrunode\":602,\"flowrurole\":711}]}");

        // This lookup is static. For task 801 on node 601 (definition 61), anonymous is "1"
        // because show area 3 has number "1". Node 601 and turnoversort 1 come from the task's
        // node and its role 701.
        Map<String, Object> config = ActEvalObjDetailDomainService.queryPermissionConfig(801L);
        // Anonymity is keyed by node definition for permission 90 and process 500. Definition 61
        // points to show area 3 (number "1") and definition 62 to show area 4 (number "0").
        Map<Long, String> anonymous = service.queryAnonymous(90L, 500L);
        // The batch scope is keyed by node definition. Task 811 maps to definition 62 and carries
        // its role 711 and node index 2.
        Map<Long, Object> batch = service.queryBatchProcessPermSettingScope(Arrays.asList(801L, 811L));
        // The result is keyed by field number: area field 1001 resolves to "customfield1". The
        // must-input and modify flags come from that field's entry in the area-66 configuration of
        // definition 61.
        Map<String, Object> customPerm = service.queryCustomAreaPerm(801L, 66L);
        Map<Long, Map<String, Object>> areasPerm = service.queryCustomAreaPermByTaskIdAndConfIds(801L, Arrays.asList(68L, 66L));

        assertEquals("1", config.get("anonymous"));
        assertEquals(601L, config.get("flowrunodeId"));
        assertEquals(1, config.get("turnoversort"));
        assertEquals("1", anonymous.get(61L));
        assertEquals("0", anonymous.get(62L));
        assertEquals(711L, ((Map<?, ?>) batch.get(62L)).get("flowruroleId"));
        assertEquals(2, ((Map<?, ?>) batch.get(62L)).get("flowrunodeIndex"));
        Map<?, ?> field = (Map<?, ?>) customPerm.get("customfield1");
        assertEquals(Boolean.TRUE, field.get("fieldmustinputitem"));
        assertEquals(Boolean.FALSE, field.get("fieldmodifyitem"));
        // Definition 62 has no custom-area entry, so task 811 gets an empty map for area 66.
        assertTrue(service.queryCustomAreaPerm(811L, 66L).isEmpty());
        // Area 68 is configured with areaDisplay false, which is expected back as areadisplayitem
        // FALSE. Area 66 in the same call still gives its field map.
        assertEquals(Boolean.FALSE, areasPerm.get(68L).get("areadisplayitem"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) areasPerm.get(66L).get("customfield1")).get("fieldmustinputitem"));
    }

    @Test
    void batchSubmitChecks() {
        // Tasks 801 and 802 are merged for object 11 and give 8 + 5 in plus/minus area 77
        // (limits -10..10); task 811 gives 6 in area 78 of object 12. Task 801 was assigned
        // indicator 901 but the merged tasks now hold 901 and 902.
        Store.seedJson("{\"epa_actevalobj\":[" + evalObj(11, "Ann", 77) + "," + evalObj(12, "Bob", 78) + "],"
                + "\"epa_objaddsubareains\":[{\"id\":77,\"minareascore\":-10,\"maxareascore\":10},"
                + "{\"id\":78,\"minareascore\":-10,\"maxareascore\":10}],"
                + "\"epa_plusminusconf\":[{\"id\":33,\"areacustname\":\"Bonus\"}],"
                + "\"epa_evalbaseareainedit\":[" + addSub(31, 801, 77, 8) + "," + addSub(32, 802, 77, 5) + "," + addSub(33, 811, 78, 6) + "],"
                + "\"pbs_flowrutask\":[{\"id\":801,\"entryentity\":[{\"indicatorid\":901}]},"
                + "{\"id\":802,\"entryentity\":[{\"indicatorid\":902}]},{\"id\":811,\"entryentity\":[{\"indicatorid\":911}]}]}");
        ActEvalObjDetailApplicationService facade = new ActEvalObjDetailApplicationService();
        // A LinkedHashMap keeps 801 before 811, so the order of the error lists is fixed.
        Map<Long, Long> taskMap = new LinkedHashMap<>();
        taskMap.put(801L, 11L);
        taskMap.put(811L, 12L);
        // Task 801 hosts a merge. The value is a comma-separated id list that includes the host
        // itself.
        Map<Long, String> mergeTaskMap = Collections.singletonMap(801L, "801,802");
        Map<Long, List<Long>> taskInds = new HashMap<>();
        taskInds.put(801L, Collections.singletonList(901L));
        taskInds.put(811L, Collections.singletonList(911L));

        // Merged task 801's subtotal in area 77 is 8 + 5 = 13, above the maximum of 10. Task 811's
        // 6 in area 78 lies inside -10..10, so only one error is expected.
        List<Map<String, Object>> areaErrors = facade.batchCheckAreaRecord(taskMap, mergeTaskMap);
        // Task 801 was assigned only indicator 901, while its merged tasks 801 and 802 hold 901
        // and 902, so one error is expected for 801. Task 811 was assigned 911 and holds 911, so
        // it has none.
        List<Map<String, Object>> indErrors = facade.batchCheckIndicatorOfCross(taskMap, mergeTaskMap, taskInds);

        assertEquals(1, areaErrors.size());
        assertEquals(801L, areaErrors.get(0).get("taskId"));
        // The name and number come from employee 11. "Bonus" comes from plus/minus configuration
        // 33 of the object's area entry, and the range comes from area instance 77.
        assertEquals("Ann（E11）：区域“Bonus”的小计已超出限制范围：-10~10，请重新评估。", areaErrors.get(0).get("errorMsg"));
        assertEquals(1, indErrors.size());
        assertEquals(801L, indErrors.get(0).get("taskId"));
    }

    @Test
    void areaAndSummaryRecordsAreReadWrittenAndDeleted() {
        // Object 11: task 801 (processed), 802 (open) and co-task 803 (processed).
        Store.seedJson("{\"$refs\":{\"flowrutask\":\"pbs_flowrutask\"},"
                + "\"pbs_flowrutask\":[{\"id\":801,\"taskstatus\":\"30\",\"iscotask\":false},"
                + "{\"id\":802,\"taskstatus\":\"20\",\"iscotask\":false},{\"id\":803,\"taskstatus\":\"30\",\"iscotask\":true}],"
                + "\"epa_genarearecord\":[{\"id\":51,\"flowrutask\":801,\"area\":77},{\"id\":52,\"flowrutask\":802,\"area\":77}],"
                + "\"epa_evalsumareains\":[" + sum(61, 801, 80) + "," + sum(62, 802, 70) + "," + sum(63, 803, 60) + "],"
                + "\"epa_customarearecord\":[{\"id\":71,\"flowrutask\":801,\"areaconf\":66,\"customfield1\":\"old\"}],"
                + "\"epa_objadjrecord\":[{\"id\":81,\"actevalobj\":11,\"flowrutask\":801,\"atcs\":85},"
                + "{\"id\":82,\"actevalobj\":11,\"flowrutask\":803,\"atcs\":50}]}");
        // The new plus/minus record has no id yet. Its getPkValue is read after saving, to match
        // the key the query returns.
        DynamicObject addSubRecord = new DynamicObject("epa_addsubarearecord");
        addSubRecord.set("flowrutask", 801L);
        addSubRecord.set("area", 78L);
        DynamicObject customRecord = new DynamicObject("epa_customarearecord");
        customRecord.set("flowrutask", 801L);
        customRecord.set("areaconf", 66L);
        customRecord.set("customfield1", "new");

        // Saving with the plus/minus area pk stores the record in epa_addsubarearecord. The
        // existence checks below find it under that pk and not under 99.
        service.saveAreaRecord(addSubRecord, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        // A custom record already exists for task 801 and area configuration 66. It is expected to
        // be updated in place: one row remains, now "new" with modifier 1.
        service.saveUpdateCustomArea(customRecord);
        // Only task 802's general record 52 for area 77 is deleted. Record 51 of task 801 remains
        // until the rollback below.
        service.deleteAreaRecordByTaskAndAreaId(802L, 77L, AssessRuleConstants.NORM_INDCTR_AREA_PK);

        assertTrue(service.isExistsAreaRecordByTaskAndAreaId(801L, 78L, AssessRuleConstants.PLUS_MINUS_AREA_PK));
        assertFalse(service.isExistsAreaRecordByTaskAndAreaId(801L, 78L, 99L));
        // Keys are the task id and area id joined as text: task 801 with area 77 gives "80177",
        // and with area 78 gives "80178".
        Map<String, Object> recordIds = service.queryAreaEvalRecord(801L);
        assertEquals(51L, recordIds.get("80177"));
        assertEquals(addSubRecord.getPkValue(), recordIds.get("80178"));
        // Of object 11's summary rows only 61 is expected: 62 belongs to the open task 802, and 63
        // to co-task 803.
        assertEquals(Collections.singletonList(61L), ids(service.querySumAreaEvalRecord(11L)));
        // Adjustment record 82 belongs to co-task 803, so only 81 of task 801 is returned.
        assertEquals(Collections.singletonList(81L), ids(service.queryBatchAdjScoreRecord(11L)));
        List<DynamicObject> custom = Store.query("epa_customarearecord", null);
        assertEquals(1, custom.size());
        assertEquals("new", custom.get(0).getString("customfield1"));
        assertEquals(1L, custom.get(0).getLong("modifier"));
        assertEquals(Collections.singletonList(51L), ids(Store.query("epa_genarearecord", null).toArray(new DynamicObject[0])));

        // Rolling back host task 801 is expected to clear its general, plus/minus and custom
        // records and its summary row 61. The summary rows 62 and 63 of other tasks stay.
        service.rollBackHostTaskRecord(Collections.singletonList(801L));

        assertTrue(Store.query("epa_genarearecord", null).isEmpty());
        assertTrue(Store.query("epa_addsubarearecord", null).isEmpty());
        assertTrue(Store.query("epa_customarearecord", null).isEmpty());
        assertEquals(Arrays.asList(62L, 63L), ids(Store.query("epa_evalsumareains", null).toArray(new DynamicObject[0])));
    }

    @Test
    void mergedBatchRecordsAreSplitPerTask() {
        // A batch evaluation of area 77 (total 100) holds rows of tasks 801 and 802; indicators
        // 901 and 902 weigh 60 and 40. Task 801 already has records of area 77 and 79.
        Store.seedJson("{\"pbs_flowrutask\":[{\"id\":801,\"flowrunode\":601,\"flowrurole\":701,\"flowruproc\":500},"
                + "{\"id\":802,\"flowrunode\":601,\"flowrurole\":702,\"flowruproc\":500}],"
                + "\"epa_objgenareaind\":[{\"id\":901,\"weight\":60},{\"id\":902,\"weight\":40}],"
                + "\"epa_genarearecord\":[{\"id\":51,\"flowrutask\":801,\"area\":77},{\"id\":53,\"flowrutask\":801,\"area\":79}],"
                + "\"epa_evalbaseareainedit\":[{\"id\":31,\"flowrutask\":801,\"area\":77,\"indicator\":901}]}");
        DynamicObject merged = new DynamicObject("epa_genarearecord");
        merged.set("area", 77L);
        merged.set("ssr", new BigDecimal("100"));
        // Each entry names its own task in indflowrutask. The save uses that field to split the
        // batch record into one record per task.
        merged.set("entryentity", entries(merged, new long[][]{{801, 901, 80}, {801, 902, 60}, {802, 901, 90}}));
        DynamicObject mergedAddSub = new DynamicObject("epa_addsubarearecord");
        mergedAddSub.set("area", 78L);
        mergedAddSub.set("entryentity", entries(mergedAddSub, new long[][]{{801, 911, 3}, {802, 911, -2}, {802, 912, 4}}));

        // A null batch record must be ignored without error.
        service.saveMergeGenAreaRecord(null, ScoreCalcWayEnum.WEIGHT.getValue());
        service.saveMergeGenAreaRecord(merged, ScoreCalcWayEnum.WEIGHT.getValue());
        // Plus/minus subtotals are summed per task: 801 gets 3, and 802 gets -2 + 4 = 2.
        service.saveMergeAddSubAreaRecord(mergedAddSub);

        Map<Long, DynamicObject> genByTask = new HashMap<>();
        for (DynamicObject record : Store.query("epa_genarearecord", null)) {
            if (record.getLong("area") == 77L) {
                genByTask.put(record.getLong("flowrutask"), record);
            }
        }
        // Three rows are expected: task 801's area-77 record filled in rather than duplicated, its
        // untouched area-79 record, and a new area-77 record for 802.
        assertEquals(3, Store.query("epa_genarearecord", null).size());
        assertEquals(0, new BigDecimal("100").compareTo(genByTask.get(801L).getBigDecimal("ssr")));
        assertEquals(2, genByTask.get(801L).getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal("60").compareTo(genByTask.get(802L).getBigDecimal("ssr")));
        // The split record takes its role from task 801's row in pbs_flowrutask, not from the
        // batch record.
        assertEquals(701L, genByTask.get(801L).getLong("flowrurole"));
        // The editable indicator row 31 of task 801 is expected to be removed once the split
        // records are written.
        assertTrue(Store.query("epa_evalbaseareainedit", null).isEmpty());
        Map<Long, BigDecimal> addSubByTask = new HashMap<>();
        for (DynamicObject record : Store.query("epa_addsubarearecord", null)) {
            addSubByTask.put(record.getLong("flowrutask"), record.getBigDecimal("ssr"));
        }
        assertEquals(0, new BigDecimal("3").compareTo(addSubByTask.get(801L)));
        assertEquals(0, new BigDecimal("2").compareTo(addSubByTask.get(802L)));
    }

    @Test
    void recordsAreLockedAndReopenedByTask() {
        // Task 801 has general records of 901 and 902 and a custom record; task 802 general 901
        // and plus/minus 911.
        Store.seedJson("{\"epa_evalbaseareainedit\":[" + editable(31, 801, 901, "epa_normalconf") + ","
                + editable(32, 801, 902, "epa_normalconf") + "," + editable(33, 802, 901, "epa_normalconf") + ","
                + editable(34, 802, 911, "epa_plusminusconf") + "],"
                + "\"epa_customarearecord\":[{\"id\":71,\"flowrutask\":801,\"iscanedit\":true}]}");
        ActEvalObjDetailApplicationService facade = new ActEvalObjDetailApplicationService();
        List<Long> tasks = Arrays.asList(801L, 802L);

        // All four locking calls pass false, so afterwards every seeded record, general,
        // plus/minus or custom, is expected to be non-editable.
        facade.updateGenIndRecordCanEditByTask(tasks, false);
        facade.updateAddSubIndRecordCanEditByTask(tasks, false);
        facade.updateAttachIndRecordCanEditByTask(tasks, false);
        facade.updateCustomRecordCanEditByTask(tasks, false);
        assertFalse(Store.get("epa_customarearecord", 71L).getBoolean("iscanedit"));
        assertFalse(Store.get("epa_evalbaseareainedit", 33L).getBoolean("iscanedit"));
        // 801 is evaluated again as a whole, 802 for indicator 901 only; 803 has an unknown type.
        service.updateGenIndRecordCanEditByTask(Arrays.asList(reopen(801L, "whole", null),
                reopen(802L, "cross", Collections.singletonList(901L)), reopen(803L, "other", null)));

        // Re-evaluating 801 as a whole reopens both its general records and its custom record 71.
        // The cross re-evaluation of 802 reopens only record 33 for indicator 901 and leaves
        // plus/minus record 34 locked. The unknown type for 803, which has no records, must not
        // fail.
        assertTrue(Store.get("epa_evalbaseareainedit", 31L).getBoolean("iscanedit"));
        assertTrue(Store.get("epa_evalbaseareainedit", 32L).getBoolean("iscanedit"));
        assertTrue(Store.get("epa_customarearecord", 71L).getBoolean("iscanedit"));
        assertTrue(Store.get("epa_evalbaseareainedit", 33L).getBoolean("iscanedit"));
        assertFalse(Store.get("epa_evalbaseareainedit", 34L).getBoolean("iscanedit"));
    }

    @Test
    void jumpTasksGetRecordsOfTheCurrentTask() {
        // Task 801 (evaluation node 601) of object 11 jumps to 811 (evaluation node 611), 812
        // (batch evaluation node 612) and 899, which does not exist.
        Store.seedJson("{\"$refs\":{\"flowrunode\":\"pbs_flowrunode\",\"flowrurole\":\"pbs_flowrurole\",\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":1,\"assessform\":3}],"
                + "\"epa_assessform\":[{\"id\":3,\"areaconfentry\":[{\"areareg\":{\"id\":2},\"areaconf\":22},"
                + "{\"areareg\":{\"id\":6},\"areaconf\":66}]}],"
                + "\"epa_actevalobj\":[{\"id\":11,\"activity\":1,\"areaentry\":[{\"areareg\":{\"id\":2},\"areains\":77}]}],"
                + "\"pbs_flowrunode\":[" + jumpNode(601, 1, 1040) + "," + jumpNode(611, 2, 1040) + "," + jumpNode(612, 3, 1050) + "],"
                + "\"pbs_flowrurole\":[" + role(701, 601, 1, 71) + "," + role(711, 611, 1, 73) + "," + role(712, 612, 1, 74) + "],"
                + "\"pbs_flowrutask\":[" + roleTask(801, 601, 701, "30", "2024-01-01") + "," + roleTask(811, 611, 711, "20", null) + ","
                + roleTask(812, 612, 712, "20", null) + "],"
                + "\"epa_genarearecord\":[{\"id\":51,\"flowrutask\":801,\"area\":77,\"ssr\":80,\"actevalobj\":11,"
                + "\"entryentity\":[{\"indicator\":901,\"soe\":80}]}],"
                + "\"epa_evalbaseareainedit\":[{\"id\":31,\"flowrutask\":801,\"indicator\":901,\"qualityres\":\"done\"}],"
                + "\"epa_evalsumareains\":[{\"id\":61,\"flowrutask\":801,\"ose\":80,\"ole\":\"2\"}],"
                + "\"epa_customarearecord\":[{\"id\":71,\"flowrutask\":801,\"areaconf\":66,\"customfield1\":\"plan\"}]}");

        // The call returns true even though target 899 has no row. Nodes 601 and 611 have node
        // type 1040, described as evaluation nodes, and 612 has type 1050, described as a batch
        // evaluation node.
        assertTrue(service.genEvalRecordForJump(801L, 11L, Arrays.asList(811L, 812L, 899L)));

        // Task 801's general record is copied to 811 with 811's own node 611 and the same subtotal
        // 80.
        DynamicObject genRecord = Store.query("epa_genarearecord", new QFilter[]{new QFilter("flowrutask", "=", 811L)}).get(0);
        assertEquals(611L, genRecord.getLong("flowrunode"));
        assertEquals(0, new BigDecimal("80").compareTo(genRecord.getBigDecimal("ssr")));
        DynamicObject entry = genRecord.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(901L, entry.getLong("indicator"));
        // The entry's qualityres comes from task 801's editable record 31 rather than from the
        // general record. Its indflowrutask is reset to the target task.
        assertEquals("done", entry.getString("qualityres"));
        assertEquals(811L, entry.getLong("indflowrutask"));
        Map<Long, String> levelByTask = new HashMap<>();
        for (DynamicObject sumRecord : Store.query("epa_evalsumareains", null)) {
            levelByTask.put(sumRecord.getLong("flowrutask"), sumRecord.getString("ole"));
        }
        // The summary rows are expected to be 801's own plus copies for 811 and 812. None is made
        // for 899.
        assertEquals(3, levelByTask.size());
        assertEquals("2", levelByTask.get(812L));
        assertEquals("plan", Store.query("epa_customarearecord", new QFilter[]{new QFilter("flowrutask", "=", 811L)})
                .get(0).getString("customfield1"));
        // The batch-evaluation task 812 gets a summary copy but no general-area copy.
        assertTrue(Store.query("epa_genarearecord", new QFilter[]{new QFilter("flowrutask", "=", 812L)}).isEmpty());
    }

    @Test
    void indicatorInfoIsSyncedFromRecords() {
        // Host task 801 recorded general indicator 901 and plus/minus indicator 911; its
        // co-task 802 recorded 902, which stays unsynced.
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"assessform\":3}],"
                + "\"epa_assessform\":[{\"id\":3,\"areaconfentry\":[{\"seq\":2,\"areareg\":{\"id\":3}},"
                + "{\"seq\":1,\"areareg\":{\"id\":2}},{\"seq\":3,\"areareg\":{\"id\":6}}]}],"
                + "\"pbs_flowrutask\":[{\"id\":801,\"activity\":1,\"iscotask\":false},"
                + "{\"id\":802,\"activity\":1,\"iscotask\":true,\"hosttask\":801}],"
                + "\"epa_evalbaseareainedit\":[{\"id\":31,\"flowrutask\":801,\"indicator\":901,\"qualityres\":\"done\","
                + "\"customfield1\":\"x\"},{\"id\":32,\"flowrutask\":801,\"indicator\":911,\"qualityres\":\"half\"},"
                + "{\"id\":33,\"flowrutask\":802,\"indicator\":902,\"qualityres\":\"co\"}],"
                + "\"epa_objgenareaind\":[{\"id\":901},{\"id\":902}],\"epa_objaddsubareaind\":[{\"id\":911}],"
                + "\"epa_objattachareaind\":[{\"id\":921},{\"id\":922}]}");
        DynamicObject attachRecord = new DynamicObject();
        // The attach entries are built by hand as a collection owned by a bare parent, since no
        // attach record is seeded.
        DynamicObjectCollection attachEntries = new DynamicObjectCollection(null, attachRecord);
        for (long indicator : new long[]{921, 922}) {
            DynamicObject entry = new DynamicObject();
            entry.set("indicator", indicator);
            entry.set("customfield", "c" + indicator);
            attachEntries.add(entry);
        }

        // Only host task 801's results are written to its indicators: 901 in the general table and
        // 911 in the plus/minus table. Indicator 902, recorded by co-task 802, stays empty.
        service.batchSyncIndicatorInfos(Arrays.asList(801L, 802L));
        // Indicator 922 is passed in the list and is expected to stay empty, while 921 receives
        // "c921".
        service.syncIndicatorInfo(attachEntries, AreaRegEnum.ATTACH_AREA, Collections.singletonList(922L));

        assertEquals("done", Store.get("epa_objgenareaind", 901L).getString("qualityres"));
        assertEquals("x", Store.get("epa_objgenareaind", 901L).getString("customfield1"));
        assertNull(Store.get("epa_objgenareaind", 902L).get("qualityres"));
        assertEquals("half", Store.get("epa_objaddsubareaind", 911L).getString("qualityres"));
        assertEquals("c921", Store.get("epa_objattachareaind", 921L).getString("customfield"));
        assertNull(Store.get("epa_objattachareaind", 922L).get("customfield"));
    }

    @Test
    void scoresAreRecalculatedAfterImport() {
        // Task 801 of object 11 scored indicator 902 (weight 50) with 80 in area 77, whose
        // imported indicator (weight 50) has 40; its plus/minus record adds 5. Task 802 has no
        // scores yet. Task 803 scored 902 with 90 for role 702, which computes no level.
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\",\"indicator\":\"epa_objgenareaind\","
                + "\"flowrurole\":\"pbs_flowrurole\"},"
                + "\"epa_activity\":[{\"id\":1,\"assessform\":3}],"
                + "\"epa_assessform\":[{\"id\":3,\"scorecalcway\":\"20\",\"indweightctrl\":\"10\",\"evasumlimit\":\"30\","
                + "\"limitmaxscore\":100,\"limitminscore\":0,\"scoresystem\":{\"id\":1,\"maxscore\":100},\"consistentwitharea\":\"1\","
                + "\"numaccuracy\":\"2\",\"scaletype\":\"30\",\"sumperflevel\":{\"id\":40}}],"
                + "\"pbs_perflevel\":[{\"id\":40,\"scoremapentryentity\":[{\"scoresystem\":{\"id\":1},\"levelscoremap\":\"10\","
                + "\"scoresubentryentity\":[{\"seq\":\"2\",\"minscore\":80,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":\"3\",\"maxscore\":80,\"scoremaxoperation\":\"10\"}]}]}],"
                + "\"epa_actevalobj\":[{\"id\":11,\"activity\":1}],"
                + "\"pbs_flowrurole\":[" + role(701, 601, 1, 71) + "," + role(702, 601, 2, 72) + "],"
                + "\"pbs_flowdefrole\":[{\"id\":71,\"confjson\":\"{\\\"isgradecompute\\\":true}\"},"
                + "{\"id\":72,\"confjson\":\"{\\\"isgradecompute\\\":false}\"}],"
                + "\"pbs_flowrutask\":[" + roleTask(801, 601, 701, "30", null) + "," + roleTask(802, 601, 701, "20", null) + ","
                + roleTask(803, 601, 702, "30", null) + "],"
                + "\"epa_objgenareains\":[{\"id\":77,\"areaweight\":100,\"areaconf\":{\"id\":22,\"ispartin\":true},"
                + "\"scoresystem\":{\"id\":1,\"maxscore\":100},\"entryentity\":[{\"evalmode\":\"20\",\"weight\":50,\"iecs\":40},"
                + "{\"evalmode\":\"10\",\"weight\":50}]}],"
                + "\"epa_objgenareaind\":[{\"id\":902,\"weight\":50}],"
                + "\"epa_genarearecord\":[{\"id\":51,\"flowrutask\":801,\"area\":77,\"actevalobj\":11,"
                + "\"entryentity\":[{\"indicator\":902,\"soe\":80}]},{\"id\":52,\"flowrutask\":803,\"area\":77,\"actevalobj\":11,"
                + "\"entryentity\":[{\"indicator\":902,\"soe\":90}]}],"
                + "\"epa_objaddsubareains\":[{\"id\":78,\"areaconf\":{\"id\":33,\"ispartin\":true}}],"
                + "\"epa_addsubarearecord\":[{\"id\":56,\"flowrutask\":801,\"area\":78,\"ssr\":5,\"actevalobj\":11},"
                + "{\"id\":57,\"flowrutask\":802,\"area\":78,\"actevalobj\":11}],"
                + "\"epa_evalbaseareainedit\":[{\"id\":35,\"flowrutask\":802,\"indicator\":911,\"areaconfentity\":\"epa_plusminusconf\"}],"
                + "\"epa_objsumareains\":[{\"id\":61,\"flowrutask\":801,\"actevalobj\":11,\"activity\":1},"
                + "{\"id\":62,\"flowrutask\":802,\"actevalobj\":11,\"activity\":1},"
                + "{\"id\":63,\"flowrutask\":803,\"actevalobj\":11,\"activity\":1}]}");

        // Task 803 scored indicator 902 with 90, giving 90 x 50% + 40 x 50% = 65. It has no
        // plus/minus record.
        service.updateEvalRecordEvaluation(Arrays.asList(801L, 803L));
        // After the recalculation, 801's summary keeps 65 while 802's, which has no scores, is
        // expected to become zero.
        service.updateObjEvalSumAreaIns2Zero(Arrays.asList(801L, 802L));
        // Task 802's plus/minus record 57 and its plus/minus editable row 35 are both expected to
        // end at zero.
        service.updateObjEvalAddSubAreaIns2Zero(Collections.singletonList(802L));

        // 80 x 50% + 40 x 50% in area 77, then 5 from the plus/minus area.
        assertEquals(0, new BigDecimal("60").compareTo(Store.get("epa_genarearecord", 51L).getBigDecimal("ssr")));
        assertEquals(0, new BigDecimal("65").compareTo(Store.get("epa_objsumareains", 61L).getBigDecimal("ose")));
        // The score 65 matches the level sub-entry with seq "3" (maximum 80), not the one with seq
        // "2" (minimum 80).
        assertEquals("3", Store.get("epa_objsumareains", 61L).getString("ole"));
        assertEquals(0, new BigDecimal("65").compareTo(Store.get("epa_objsumareains", 63L).getBigDecimal("ose")));
        // Role 702's definition sets isgradecompute false, so task 803 gets a score but no level.
        assertNull(Store.get("epa_objsumareains", 63L).get("ole"));
        assertEquals(0, BigDecimal.ZERO.compareTo(Store.get("epa_objsumareains", 62L).getBigDecimal("ose")));
        assertEquals(0, BigDecimal.ZERO.compareTo(Store.get("epa_addsubarearecord", 57L).getBigDecimal("ssr")));
        assertEquals(0, BigDecimal.ZERO.compareTo(Store.get("epa_evalbaseareainedit", 35L).getBigDecimal("soe")));
    }

    @Test
    void scoreBoundsAndLevels() {
        // Activity 1 (form 3: limited by score system 1, 1..5; target formulation shown) and
        // activity 2 (form 4: own limit up to 120; target formulation hidden). Object 11 has a
        // general area, 12 and 13 only a custom area.
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"assessform\":3,\"perfworkflow\":5},"
                + "{\"id\":2,\"assessform\":4,\"perfworkflow\":6}],"
                + "\"epa_perfworkflow\":[{\"id\":5,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true}]},{\"id\":6,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":false}]}],"
                + "\"epa_assessform\":[{\"id\":3,\"evasumlimit\":\"20\",\"scoresystem\":{\"id\":1},\"sumperflevel\":{\"id\":40}},"
                + "{\"id\":4,\"evasumlimit\":\"30\",\"limitmaxscore\":120}],"
                + "\"pbs_scoresystem\":[{\"id\":1,\"maxscore\":5,\"minscore\":1}],"
                + "\"pbs_perflevel\":[{\"id\":40,\"scoremapentryentity\":[{\"scoresystem\":{\"id\":1},\"levelscoremap\":\"10\","
                + "\"scoresubentryentity\":[{\"seq\":\"1\",\"minscore\":4,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":\"2\",\"maxscore\":4,\"scoremaxoperation\":\"10\"}]}]}],"
                + "\"epa_actevalobj\":[" + areaObj(11, 1, 2) + "," + areaObj(12, 2, 6) + "," + areaObj(13, 1, 6) + "],"
                + "\"hbss_scoreinterval\":[{\"id\":8,\"entryentity\":[{\"score\":60},{\"score\":80}]},"
                + "{\"id\":9,\"entryentity\":[{\"score\":3}]}]}");
        ActEvalObjDetailApplicationService facade = new ActEvalObjDetailApplicationService();

        // Object 11 belongs to activity 1, whose form 3 uses the score system limit ("20"), giving
        // 1..5 from score system 1. Object 12 belongs to activity 2, whose form 4 sets its own
        // maximum of 120 and no minimum, so zero is expected as the minimum.
        Map<String, BigDecimal> systemRange = facade.getScoreRangeMap(11L);
        Map<String, BigDecimal> formRange = facade.getScoreRangeMap(12L);
        // The result is keyed by interval id. Each entry row becomes a map with a "score" value,
        // in entry order.
        Map<Long, List<Map<String, Object>>> intervals = service.getIntervalScoreData(Arrays.asList(8L, 9L));

        assertEquals(0, new BigDecimal("5").compareTo(systemRange.get("maxscore")));
        assertEquals(0, BigDecimal.ONE.compareTo(systemRange.get("minscore")));
        assertEquals(0, new BigDecimal("120").compareTo(formRange.get("maxscore")));
        assertEquals(0, BigDecimal.ZERO.compareTo(formRange.get("minscore")));
        // Form 3 is seeded with evasumlimit "20", which is expected to map to SUM_LIMIT.
        assertEquals(EvaSumLimit.SUM_LIMIT, service.requireEvaSumLimit(3L));
        // Object 11 has area registration 2 (general). Objects 12 and 13 have only registration 6
        // (custom). Object 13 sits in activity 1, so the check does not depend on the activity.
        assertFalse(service.isOnlySelfDefineArea(11L));
        assertTrue(service.isOnlySelfDefineArea(12L));
        assertTrue(service.isOnlySelfDefineArea(13L));
        // With level map 40 for score system 1, 4.5 matches the sub-entry with minimum 4 (seq
        // "1"), and 2 matches the one with maximum 4 (seq "2").
        assertEquals("1", service.calculateLevel(3L, new BigDecimal("4.5")));
        assertEquals("2", service.calculateLevel(3L, new BigDecimal("2")));
        assertEquals(2, intervals.get(8L).size());
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) intervals.get(8L).get(1).get("score")));
        assertEquals(1, intervals.get(9L).size());
    }

    /**
     * An evaluation object with a single area entry for the given area registration.
     */
    private static String areaObj(long id, long activity, long areaReg) {
        return "{\"id\":" + id + ",\"activity\":" + activity + ",\"areaentry\":[{\"areareg\":{\"id\":" + areaReg + "}}]}";
    }

    /**
     * The node definition id is derived as id - 540: 601 gives 61, 611 gives 71 and 612 gives 72.
     * Every node is in process 500 with weight 100.
     */
    private static String jumpNode(long id, int index, long nodeType) {
        return "{\"id\":" + id + ",\"flowruproc\":500,\"index\":" + index + ",\"nodeweight\":100,"
                + "\"flownodedef\":{\"id\":" + (id - 540) + ",\"nodetype\":{\"id\":" + nodeType + "}}}";
    }

    /**
     * An editable indicator row that starts with iscanedit true, so the locking calls have
     * something to turn off.
     */
    private static String editable(long id, long task, long indicator, String conf) {
        return "{\"id\":" + id + ",\"flowrutask\":" + task + ",\"indicator\":" + indicator
                + ",\"areaconfentity\":\"" + conf + "\",\"iscanedit\":true}";
    }

    /**
     * The reopen parameter map. indicatorIds is null for whole re-evaluation and lists the
     * indicators for a cross one.
     */
    private static Map<String, Object> reopen(Long taskId, String type, List<Long> indicatorIds) {
        Map<String, Object> param = new HashMap<>();
        param.put("taskId", taskId);
        param.put("type", type);
        param.put("indicatorIds", indicatorIds);
        return param;
    }

    /**
     * Each row is {task, indicator, score}. The score becomes a BigDecimal from the long, so 80
     * has scale 0.
     */
    private static DynamicObjectCollection entries(DynamicObject parent, long[][] rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection(null, parent);
        for (long[] row : rows) {
            DynamicObject entry = new DynamicObject();
            entry.set("indflowrutask", row[0]);
            entry.set("indicator", row[1]);
            entry.set("soe", new BigDecimal(row[2]));
            entries.add(entry);
        }
        return entries;
    }

    /**
     * A summary row, always for evaluation object 11.
     */
    private static String sum(long id, long task, int ose) {
        return "{\"id\":" + id + ",\"flowrutask\":" + task + ",\"actevalobj\":11,\"ose\":" + ose + "}";
    }

    /**
     * Ids are collected in array order, so the list assertions also check the order returned.
     */
    private static List<Long> ids(DynamicObject[] rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The employee shares the object's id, and its number is "E" plus the id, giving "Ann（E11）".
     * The area entry ties registration 3 and configuration 33 to the given area instance.
     */
    private static String evalObj(long id, String name, long areaIns) {
        return "{\"id\":" + id + ",\"employee\":{\"id\":" + id + ",\"name\":\"" + name + "\",\"empnumber\":\"E" + id
                + "\"},\"areaentry\":[{\"areareg\":{\"id\":3},\"areaconf\":33,\"areains\":" + areaIns + "}]}";
    }

    /**
     * A plus/minus editable row, marked by the epa_plusminusconf configuration entity.
     */
    private static String addSub(long id, long task, long area, int soe) {
        return "{\"id\":" + id + ",\"flowrutask\":" + task + ",\"area\":" + area + ",\"soe\":" + soe
                + ",\"areaconfentity\":\"epa_plusminusconf\"}";
    }

    /**
     * The JSON is stored as a string value, so callers escape its quotes a second time.
     */
    private static String perm(long nodeDef, String json) {
        return "{\"flowdefnodeid\":" + nodeDef + ",\"mainconfiguration\":\"" + json + "\"}";
    }

    /**
     * The sort value is the role's turnoversort, its position within the node.
     */
    private static String role(long id, long node, int sort, long defRole) {
        return "{\"id\":" + id + ",\"flowrunode\":" + node + ",\"turnoversort\":" + sort + ",\"flowdefrole\":" + defRole + "}";
    }

    /**
     * modifytime is omitted when null. Only finished tasks get one, and it decides which task is
     * the latest.
     */
    private static String roleTask(long id, long node, long role, String status, String modified) {
        return "{\"id\":" + id + ",\"flowruproc\":500,\"flowrunode\":" + node + ",\"flowrurole\":" + role
                + ",\"taskstatus\":\"" + status + "\"" + (modified == null ? "" : ",\"modifytime\":\"" + modified + "\"") + "}";
    }

    /**
     * A nodeview lock on evaluation objects. The node id is stored in quotes as dataid and the
     * user id as text.
     */
    private static String lock(long id, long node, long user) {
        return "{\"id\":" + id + ",\"entity\":\"epa_actevalobj\",\"dataid\":\"" + node
                + "\",\"groupid\":\"default_netctrl\",\"op\":\"nodeview\",\"userid\":\"" + user + "\"}";
    }

    /**
     * A task with its handler, process and status, and no node or role.
     */
    private static String task(long id, long handler, long proc, String status) {
        return "{\"id\":" + id + ",\"handler\":" + handler + ",\"flowruproc\":" + proc + ",\"taskstatus\":\"" + status + "\"}";
    }
}
