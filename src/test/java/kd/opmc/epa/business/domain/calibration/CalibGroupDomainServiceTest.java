/*
 * Tests the calibration group service against an in-memory Store seeded from JSON in each test. It
 * covers ratio checks on save and submit, merging and removing records by task, finishing and
 * syncing groups, process and flow setup, deletion, copying, creating groups by admin org, and
 * moving members between groups. Each test seeds its own rows, gets the service through
 * getInstance and asserts on Store contents or on KDBizException messages. The static helpers
 * build JSON fragments and BO objects with matching ids: group rows point to calibration objects,
 * which point to evaluation objects and performance files.
 */
package kd.opmc.epa.business.domain.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.opmc.epa.business.domain.calibration.entity.AddFromAnotherGroupResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyBo;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyEntryBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupNewByAdminOrgBO;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.common.enums.calibration.CalibAdminOrgRadioGroupEnum;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

class CalibGroupDomainServiceTest {

    /** Levels A, B, C (seq 1-3) and a rule: A at most, B within a range, C without limit. */
    private static final String RULE = "\"pbs_perflevel\":[{\"id\":80,\"entryentity\":[{\"id\":81,\"levelname\":\"A\",\"seq\":1},"
            + "{\"id\":82,\"levelname\":\"B\",\"seq\":2},{\"id\":83,\"levelname\":\"C\",\"seq\":3}]}],"
            + "\"pbs_nordisrule\":[{\"id\":70,\"orgperfentry\":[{\"ratioruleentry\":["
            + "{\"id\":701,\"exptype\":\"0\",\"opetwo\":\"1\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":81,\"name\":\"A\"}}]},"
            + "{\"id\":702,\"exptype\":\"2\",\"opeone\":\"1\",\"opetwo\":\"1\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":82,\"name\":\"B\"}}]},"
            + "{\"id\":703,\"exptype\":\"1\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":83,\"name\":\"C\"}}]}]}]}],";

    /**
     * A mulscorelevels item for level entry 81. Rule 72 reuses it so that A appears in three
     * entries.
     */
    private static final String LEVEL_A = "{\"fbasedataid\":{\"id\":81}}";

    @Test
    void distributionRulesAreCheckedOnSaveAndOnSubmit() {
        // Group 21 (5 members, by percent) allows A up to 20 % and B 30-60 %; group 22 (3 members,
        // by headcount) asks for at least 4 B, more than it has.
        Store.seedJson("{\"$refs\":{\"nordisrule\":\"pbs_nordisrule\"}," + RULE
                + "\"epa_calibgroup\":[{\"id\":21,\"dividetype\":\"10\",\"scaletype\":\"30\",\"dealway\":\"10\","
                + "\"perflevel\":{\"id\":80},\"nordisrule\":{\"id\":70},\"nordisruleentry\":["
                + "{\"nordisruleentryid\":701,\"numone\":0,\"numtwo\":20},{\"nordisruleentryid\":702,\"numone\":30,\"numtwo\":60},"
                + "{\"nordisruleentryid\":703}]},"
                + "{\"id\":22,\"dividetype\":\"20\",\"scaletype\":\"30\",\"dealway\":\"10\","
                + "\"perflevel\":{\"id\":80},\"nordisrule\":{\"id\":70},\"nordisruleentry\":["
                + "{\"nordisruleentryid\":701,\"employeecounttwo\":1},{\"nordisruleentryid\":702,\"employeecountone\":4,"
                + "\"employeecounttwo\":5},{\"nordisruleentryid\":703}]}],"
                + "\"epa_calibgroupobj\":[{\"id\":51,\"calibgroup\":21},{\"id\":52,\"calibgroup\":21},{\"id\":53,\"calibgroup\":21},"
                + "{\"id\":54,\"calibgroup\":21},{\"id\":55,\"calibgroup\":21},{\"id\":56,\"calibgroup\":22},"
                + "{\"id\":57,\"calibgroup\":22},{\"id\":58,\"calibgroup\":22}],"
                + "\"epa_calibrecord\":[" + record(61, 91, "1") + "," + record(62, 91, "1") + "," + record(63, 91, "2") + ","
                + record(64, 91, "2") + "," + record(65, 91, "3") + "]}");
        CalibGroupDomainService service = CalibGroupDomainService.getInstance();

        // Group 21's bounds fit its 5 members, so saving must not throw.
        service.validateRatioConfigOnSave(service.loadCalibGroup(21L), false);
        // Group 22 asks for at least 4 B among 3 members, so saving throws the
        // lower-bound-versus-group-size message.
        KDBizException tooMany = assertThrows(KDBizException.class,
                () -> service.validateRatioConfigOnSave(service.loadCalibGroup(22L), false));
        assertTrue(tooMany.getMessage().contains("总名额下限应≤校准组内总人数"), tooMany.getMessage());

        // task 91 rated 2 of 5 people A, more than 20 % (1 person); B (2 people) is within 30-60 %
        Map<String, Map<Long, String>> failed = service.validateRatioConfigOnSubmit(21L, 91L);
        assertEquals(Collections.singleton(701L), failed.get("10").keySet());

        // A alone is taken into A+B and A+C only once
        Store.seedJson("{\"$refs\":{\"nordisrule\":\"pbs_nordisrule\"},\"pbs_nordisrule\":[{\"id\":72,\"orgperfentry\":[{\"ratioruleentry\":["
                + "{\"id\":721,\"exptype\":\"0\",\"opetwo\":\"1\",\"mulscorelevels\":[" + LEVEL_A + "]},"
                + "{\"id\":722,\"exptype\":\"0\",\"opetwo\":\"1\",\"mulscorelevels\":[" + LEVEL_A + ",{\"fbasedataid\":{\"id\":82}}]},"
                + "{\"id\":723,\"exptype\":\"0\",\"opetwo\":\"1\",\"mulscorelevels\":[" + LEVEL_A + ",{\"fbasedataid\":{\"id\":83}}]}]}]}],"
                + "\"epa_calibgroup\":[{\"id\":23,\"dividetype\":\"10\",\"scaletype\":\"30\",\"dealway\":\"10\",\"nordisrule\":{\"id\":72},"
                + "\"nordisruleentry\":[{\"nordisruleentryid\":721,\"numtwo\":20},{\"nordisruleentryid\":722,\"numtwo\":60},"
                + "{\"nordisruleentryid\":723,\"numtwo\":60}]}],\"epa_calibgroupobj\":[{\"id\":51,\"calibgroup\":23}]}");
        service.validateRatioConfigOnSave(service.loadCalibGroup(23L), false);
    }

    @Test
    void aStrictlyControlledGroupRefusesLowerBoundsAboveItsSizeOnceStarted() {
        // Groups 24 and 25 (10 members each, strict, by percent, process started) ask for more
        // than 50 % A and more than 50 % B, and for at least 60 % A and at least 60 % B: at least
        // 6 + 6 people either way.
        StringBuilder members = new StringBuilder();
        // Builds 20 comma-separated member rows: ids 51-60 in group 24 and ids 61-70 in group 25.
        for (int i = 1; i <= 20; i++) {
            members.append(i == 1 ? "" : ",").append("{\"id\":").append(50 + i).append(",\"calibgroup\":").append(i <= 10 ? 24 : 25).append("}");
        }
        // Entries 711 and 712 use opetwo "3", and 713 and 714 use opetwo "4". Group 24 uses the
        // first pair at 50 %, group 25 the second pair at 60 %.
        Store.seedJson("{\"$refs\":{\"nordisrule\":\"pbs_nordisrule\"},"
                + "\"pbs_nordisrule\":[{\"id\":71,\"orgperfentry\":[{\"ratioruleentry\":["
                + "{\"id\":711,\"exptype\":\"0\",\"opetwo\":\"3\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":81,\"name\":\"A\"}}]},"
                + "{\"id\":712,\"exptype\":\"0\",\"opetwo\":\"3\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":82,\"name\":\"B\"}}]},"
                + "{\"id\":713,\"exptype\":\"0\",\"opetwo\":\"4\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":81,\"name\":\"A\"}}]},"
                + "{\"id\":714,\"exptype\":\"0\",\"opetwo\":\"4\",\"mulscorelevels\":[{\"fbasedataid\":{\"id\":82,\"name\":\"B\"}}]}]}]}],"
                + "\"epa_calibgroup\":[{\"id\":24,\"dividetype\":\"10\",\"scaletype\":\"30\",\"dealway\":\"10\","
                + "\"nordisrule\":{\"id\":71},\"nordisruleentry\":[{\"nordisruleentryid\":711,\"numtwo\":50},"
                + "{\"nordisruleentryid\":712,\"numtwo\":50}]},"
                + "{\"id\":25,\"dividetype\":\"10\",\"scaletype\":\"30\",\"dealway\":\"10\","
                + "\"nordisrule\":{\"id\":71},\"nordisruleentry\":[{\"nordisruleentryid\":713,\"numtwo\":60},"
                + "{\"nordisruleentryid\":714,\"numtwo\":60}]}],"
                + "\"epa_calibgroupobj\":[" + members + "]}");
        CalibGroupDomainService service = CalibGroupDomainService.getInstance();

        // With true as the second argument, both groups must throw the same message even though
        // their opetwo codes and percentages differ.
        for (long groupId : new long[] {24L, 25L}) {
            KDBizException tooMany = assertThrows(KDBizException.class,
                    () -> service.validateRatioConfigOnSave(service.loadCalibGroup(groupId), true));
            assertTrue(tooMany.getMessage().contains("人数下限总和≤组内总人数"), tooMany.getMessage());
        }
    }

    @Test
    void recordsOfATaskAreMergedListedAndRemoved() {
        // Task 92 already holds a record for member 51; group 21 is calibrating, group 23 not yet.
        Store.seedJson("{\"epa_calibgroup\":[{\"id\":21,\"datastatus\":\"20\"},{\"id\":23,\"datastatus\":\"10\"}],"
                + "\"epa_calibrecord\":[{\"id\":61,\"calibgroupobj\":{\"id\":51},\"flowrutask\":{\"id\":92},"
                + "\"csop\":70,\"clop\":\"2\",\"remark\":\"first look\"}]}");
        CalibGroupDomainService service = CalibGroupDomainService.getInstance();
        // Two records of task 92 are built outside Store: member 51 with score 88 and an empty
        // level, and member 52 with 75 and level "3".
        List<DynamicObject> records = Arrays.asList(newRecord(51L, 92L, "88", ""), newRecord(52L, 92L, "75", "3"));

        // Group 21 has datastatus "20" and accepts the save. Group 23 has "10", so the same call
        // throws.
        service.saveCalibRecordByTaskId(records, 92L, 21L);
        KDBizException notCalibrating = assertThrows(KDBizException.class,
                () -> service.saveCalibRecordByTaskId(records, 92L, 23L));
        assertTrue(notCalibrating.getMessage().contains("校准任务已在后台操作"));

        // Record 61 already held member 51 for task 92, so the save updates it instead of adding a
        // second one. csop becomes 88, while clop "2" and the remark stay because the new level is
        // empty and no remark was given.
        DynamicObject merged = Store.get("epa_calibrecord", 61L);
        assertEquals(0, new BigDecimal("88").compareTo(merged.getBigDecimal("csop")));
        assertEquals("2", merged.getString("clop"));
        assertEquals("first look", merged.getString("remark"));
        // Task 92 now has two records, 61 and the new one for 52. Removing them returns that count
        // and leaves no records at all.
        assertEquals(2, service.queryCalibRecordsByTaskId(92L).length);
        assertEquals(2, service.removeCalibRecordByTaskId(92L));
        assertTrue(Store.query("epa_calibrecord", null).isEmpty());
    }

    @Test
    void finishedGroupsTakeTheLatestProcessedRecordOfEachMember() {
        // Member 52 was calibrated in processed tasks 93 (older) and 94, and once more in task 95,
        // which is still pending. Group 23 is only synced.
        Store.seedJson("{\"$refs\":{\"flowrutask\":\"pbs_flowrutask\",\"calibgroupobj\":\"epa_calibgroupobj\","
                + "\"calibactobj\":\"epa_calibactobj\"},"
                + "\"epa_calibgroup\":[{\"id\":22,\"datastatus\":\"20\"},{\"id\":23,\"datastatus\":\"20\"}],"
                + "\"epa_calibactobj\":[{\"id\":31,\"status\":\"10\"}],"
                + "\"epa_calibgroupobj\":[{\"id\":52,\"calibgroup\":22,\"calibactobj\":31},"
                + "{\"id\":54,\"calibgroup\":23,\"calibactobj\":31}],"
                + "\"pbs_flowrutask\":[{\"id\":93,\"taskstatus\":\"30\"},{\"id\":94,\"taskstatus\":\"30\"},"
                + "{\"id\":95,\"taskstatus\":\"20\"}],"
                + "\"epa_calibrecord\":[" + processed(61, 52, 93, "2024-03-01 10:00:00", 70, "2") + ","
                + processed(62, 52, 94, "2024-03-02 10:00:00", 75, "1") + ","
                + processed(63, 52, 95, "2024-03-03 10:00:00", 99, "1") + ","
                + processed(64, 54, 94, "2024-03-02 10:00:00", 66, "3") + "]}");
        CalibGroupDomainService service = CalibGroupDomainService.getInstance();

        // Finishing sets group 22 to "30"; syncing group 23 copies scores but keeps its datastatus
        // at "20".
        service.finishCalibGroup(Collections.singletonList(22L));
        service.synCalibTaskScoreAndLevel(Collections.singletonList(23L));

        assertEquals("30", Store.get("epa_calibgroup", 22L).getString("datastatus"));
        assertEquals("20", Store.get("epa_calibgroup", 23L).getString("datastatus"));
        // Member 52 takes record 62: task 94 has taskstatus "30" and is newer than 93. Record 63
        // is newer still, but its task 95 is at "20", so it is not used.
        assertEquals(0, new BigDecimal("75").compareTo(Store.get("epa_calibgroupobj", 52L).getBigDecimal("csop")));
        assertEquals("1", Store.get("epa_calibgroupobj", 52L).getString("clop"));
        // Member 54 has a single record in task 94, so its level becomes "3".
        assertEquals("3", Store.get("epa_calibgroupobj", 54L).getString("clop"));
    }

    @Test
    void groupsGetTheirProcessAndTheirCalibrationFlow() {
        // Group 21 waits for calibration; group 22 already calibrates and keeps its flow.
        Store.seedJson("{\"epa_calibgroup\":[{\"id\":21,\"number\":\"CG21\",\"name\":\"G1\",\"datastatus\":\"10\"},"
                + "{\"id\":22,\"number\":\"CG22\",\"name\":\"G2\",\"datastatus\":\"20\",\"workflow\":600}]}");
        CalibGroupDomainService service = CalibGroupDomainService.getInstance();
        Map<Long, Long> procs = new HashMap<>();
        procs.put(21L, 501L);
        procs.put(22L, 502L);

        // Writes each process id into its group's ruproc field.
        assertTrue(service.updateGroupObjFlowInstance(procs));
        // A node with an empty user list throws, and no flow is kept for group 21.
        KDBizException noHandler = assertThrows(KDBizException.class,
                () -> service.saveCalibGropProc(21L, Collections.singletonList(node("Leader", null))));
        assertEquals("userIdList cannot be empty", noHandler.getMessage());
        // Group 21 gets a new pbs_workflow numbered like the group, with two node entries. Group
        // 22 is at "20" and keeps workflow 600, and no pbs_workflow row is created for it.
        service.saveCalibGropProc(21L, Arrays.asList(node("Leader", 7L), node("Director", 8L)));
        service.saveCalibGropProc(22L, Collections.singletonList(node("Leader", 7L)));

        assertEquals(501L, Store.get("epa_calibgroup", 21L).getLong("ruproc"));
        assertEquals(502L, Store.get("epa_calibgroup", 22L).getLong("ruproc"));
        assertEquals(600L, Store.get("epa_calibgroup", 22L).getLong("workflow"));
        DynamicObject flow = Store.get("pbs_workflow", Store.get("epa_calibgroup", 21L).getLong("workflow"));
        assertEquals("CG21", flow.getString("number"));
        assertEquals(2, flow.getDynamicObjectCollection("nodeentry").size());
        assertEquals(1, Store.query("pbs_workflow", null).size());
    }

    @Test
    void onlyGroupsWaitingForCalibrationAreDeleted() {
        // Object 31 is in groups 21 and 22, object 32 only in 21; 23 calibrates and 24 is done.
        Store.seedJson("{\"epa_calibactivity\":[{\"id\":1}],"
                + "\"epa_calibgroup\":[{\"id\":21,\"name\":\"G1\",\"calibactivity\":1,\"datastatus\":\"10\"},"
                + "{\"id\":22,\"name\":\"G2\",\"calibactivity\":1,\"datastatus\":\"10\"},"
                + "{\"id\":23,\"name\":\"G3\",\"calibactivity\":1,\"datastatus\":\"20\"},"
                + "{\"id\":24,\"name\":\"G4\",\"calibactivity\":1,\"datastatus\":\"30\"}],"
                + "\"epa_calibactobj\":[{\"id\":31,\"incalibgroup\":true},{\"id\":32,\"incalibgroup\":true}],"
                + "\"epa_calibgroupobj\":[{\"id\":51,\"calibactivity\":1,\"calibgroup\":21,\"calibactobj\":31,\"actevalobj\":41},"
                + "{\"id\":52,\"calibactivity\":1,\"calibgroup\":22,\"calibactobj\":31,\"actevalobj\":41},"
                + "{\"id\":53,\"calibactivity\":1,\"calibgroup\":21,\"calibactobj\":32,\"actevalobj\":42}]}");

        // Results come back in input order. 21 ("10") is deleted, while 23 ("20") and 24 ("30")
        // are refused, each with its own message.
        List<kd.opmc.epa.business.domain.calibration.entity.CalibGroupDeleteResBO> results =
                CalibGroupDomainService.getInstance().deleteCalibGroup(Arrays.asList(21L, 23L, 24L));

        assertTrue(results.get(0).isDeleteSuccess());
        assertFalse(results.get(1).isDeleteSuccess());
        assertEquals("校准组正在校准，不支持删除。", results.get(1).getMessage());
        assertEquals("校准组已校准完成，不支持删除。", results.get(2).getMessage());
        assertNull(Store.get("epa_calibgroup", 21L));
        assertTrue(Store.get("epa_calibgroup", 23L) != null);
        // Deleting group 21 removes its member rows 51 and 53.
        assertNull(Store.get("epa_calibgroupobj", 51L));
        assertNull(Store.get("epa_calibgroupobj", 53L));
        // 31 is still in group 22, 32 is in no group any more
        assertTrue(Store.get("epa_calibactobj", 31L).getBoolean("incalibgroup"));
        assertFalse(Store.get("epa_calibactobj", 32L).getBoolean("incalibgroup"));
        // The deletion also writes modifier 1 on the owning activity.
        assertEquals(1L, Store.get("epa_calibactivity", 1L).getLong("modifier"));
    }

    @Test
    void aGroupIsCopiedWithItsFlowUnderNewNames() {
        // Group 21 of activity 1 has a one-node flow (600) handled by user 7.
        Store.seedJson("{\"epa_calibactivity\":[{\"id\":1,\"number\":\"CA1\",\"org\":{\"id\":5,\"number\":\"ORG\"}}],"
                + "\"epa_calibgroup\":[{\"id\":21,\"name\":\"G1\",\"number\":\"CG21\",\"calibactivity\":1,"
                + "\"datastatus\":\"20\",\"ruproc\":501,\"workflow\":600,\"dividetype\":\"10\","
                + "\"nordisruleentry\":[{\"id\":211,\"nordisruleentryid\":701,\"numtwo\":20}]}],"
                + "\"pbs_workflow\":[{\"id\":600,\"number\":\"CG21\",\"name\":\"G1\",\"nodeentry\":[{\"id\":601,"
                + "\"nodename\":\"Leader\",\"nodetype\":1070,\"nodeseq\":1,\"userentry\":[{\"user\":7}]}]}]}");
        CalibGroupDomainService service = CalibGroupDomainService.getInstance();

        // Naming the copy G1, the source group's own name, throws a name-exists message.
        KDBizException taken = assertThrows(KDBizException.class, () -> service.copyGroup(copy(entry("G1", null))));
        assertEquals("校准组名称“G1”已存在，请检查。", taken.getMessage());
        // A null entry sits between the two named ones, yet exactly two copies appear. G1-a gives
        // node 601 to user 8.
        service.copyGroup(copy(entry("G1-a", 8L), null, entry("G1-b", null)));

        List<DynamicObject> groups = Store.query("epa_calibgroup", null);
        assertEquals(3, groups.size());
        // Each copy starts at "10" with no ruproc. Its prefixnum joins activity number CA1 and org
        // number ORG, and its number is the source number followed by "_". It also gets the
        // source's one rule entry and its own workflow numbered like itself.
        for (DynamicObject copied : groups.subList(1, 3)) {
            assertEquals("10", copied.getString("datastatus"));
            assertNull(copied.get("ruproc"));
            assertEquals("CA1ORG", copied.getString("prefixnum"));
            assertTrue(copied.getString("number").startsWith("CG21_"), copied.getString("number"));
            assertEquals(1, copied.getDynamicObjectCollection("nordisruleentry").size());
            DynamicObject flow = Store.get("pbs_workflow", copied.getLong("workflow"));
            assertEquals(copied.getString("number"), flow.getString("number"));
        }
        assertEquals("G1-a", groups.get(1).getString("name"));
        // In G1-a's flow, the first user of node 601 is 8, taken from the entry's nodeUserIdMap in
        // place of 7.
        assertEquals(8L, Store.get("pbs_workflow", groups.get(1).getLong("workflow"))
                .getDynamicObjectCollection("nodeentry").get(0).getDynamicObjectCollection("userentry").get(0).getLong("user"));
        // Workflow 600 plus one new flow for each copy makes 3.
        assertEquals(3, Store.query("pbs_workflow", null).size());
    }

    @Test
    void newGroupsByAdminOrgTakeTheirPeopleInCalibration() {
        // Activity 1 (rule 70) holds object 31 (calibrating, org 100), 32 (done with evaluation,
        // the node before calibration, org 200), 33 (still formulating, org 100) and 34
        // (calibrating, org 300, for which no group is made).
        Store.seedJson("{\"$refs\":{\"actevalobj\":\"epa_actevalobj\"}," + RULE
                + "\"epa_calibactivity\":[{\"id\":1,\"number\":\"CA1\",\"org\":{\"id\":5,\"number\":\"ORG\"},"
                + "\"perflevel\":{\"id\":80},\"nordisrule\":{\"id\":70},\"scaletype\":\"30\"}],"
                + "\"epa_activity\":[{\"id\":100,\"perfworkflow\":{\"id\":7}}],"
                + "\"epa_perfworkflow\":[{\"id\":7,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":6},\"isshow\":true}]}],"
                + "\"epa_actevalobj\":[" + evalObj(41, 6, "20", 3) + "," + evalObj(42, 4, "30", 2) + ","
                + evalObj(43, 1, "20", 1) + "," + evalObj(44, 6, "20", 3) + "],"
                + "\"pmd_perffile\":[{\"id\":701,\"adminorg\":100},{\"id\":702,\"adminorg\":200},"
                + "{\"id\":703,\"adminorg\":100},{\"id\":704,\"adminorg\":300}],"
                + "\"epa_calibactobj\":[" + actObj(31, 41, 701) + "," + actObj(32, 42, 702) + "," + actObj(33, 43, 703) + ","
                + actObj(34, 44, 704) + "]}");
        CalibGroupDomainService service = CalibGroupDomainService.getInstance();

        // Two requests for admin org 100 throw before any group is created.
        KDBizException sameOrg = assertThrows(KDBizException.class, () -> service.newGroup(
                Arrays.asList(byOrg("Sales", 100L, 7L), byOrg("Sales 2", 100L, null)), CalibAdminOrgRadioGroupEnum.BY_ADMINORG));
        assertEquals("param adminOrgId repeated:100", sameOrg.getMessage());
        // Creates Sales for org 100 with deal user 7 and Tech for org 200 with no deal user.
        service.newGroup(Arrays.asList(byOrg("Sales", 100L, 7L), byOrg("Tech", 200L, null)),
                CalibAdminOrgRadioGroupEnum.BY_ADMINORG);

        List<DynamicObject> groups = Store.query("epa_calibgroup", null);
        assertEquals(2, groups.size());
        DynamicObject sales = groups.get(0);
        // Sales starts at "10" with dealway "20" and a copy of rule 70's three entries. With a
        // deal user it gets a workflow numbered like the group; Tech has none, so its workflow
        // reads 0.
        assertEquals("10", sales.getString("datastatus"));
        assertEquals("20", sales.getString("dealway"));
        assertEquals(3, sales.getDynamicObjectCollection("nordisruleentry").size());
        assertEquals(sales.getString("number"), Store.get("pbs_workflow", sales.getLong("workflow")).getString("number"));
        assertEquals(0L, groups.get(1).getLong("workflow"));
        // In org 100, 31 (node 6) joins Sales while 33 (node 1, status "20") does not. 32 (node 4,
        // status "30") joins Tech. 34's org 300 has no group.
        List<DynamicObject> members = Store.query("epa_calibgroupobj", null);
        assertEquals(2, members.size());
        assertEquals(sales.getLong("id"), members.get(0).getLong("calibgroup"));
        assertEquals(31L, members.get(0).getLong("calibactobj"));
        assertEquals(groups.get(1).getLong("id"), members.get(1).getLong("calibgroup"));
        assertEquals(32L, members.get(1).getLong("calibactobj"));
        assertTrue(Store.get("epa_calibactobj", 32L).getBoolean("incalibgroup"));
        assertFalse(Store.get("epa_calibactobj", 33L).getBoolean("incalibgroup"));
        // the object waiting before calibration moves on to the calibration node
        DynamicObject moved = Store.get("epa_actevalobj", 42L);
        assertEquals(6L, moved.getLong("assessnode"));
        assertEquals(3, moved.getInt("nodeindex"));
        assertEquals(1L, Store.query("epa_actevalobj", null).stream().filter(o -> o.getLong("assessnode") == 1L).count());
    }

    /**
     * Wraps the entries in a copy request for source group 21. Entries may be null.
     */
    private static CalibGroupCopyBo copy(CalibGroupCopyEntryBO... entries) {
        CalibGroupCopyBo copy = new CalibGroupCopyBo();
        copy.setSourceGroupId(21L);
        copy.setGroupEntrys(Arrays.asList(entries));
        return copy;
    }

    /**
     * nodeUserIdMap maps node entry 601 to the given user, or is null when userId is null.
     */
    private static CalibGroupCopyEntryBO entry(String name, Long userId) {
        CalibGroupCopyEntryBO entry = new CalibGroupCopyEntryBO();
        entry.setGroupName(name);
        entry.setNodeUserIdMap(userId == null ? null : Collections.singletonMap(601L, userId));
        return entry;
    }

    /**
     * Builds a request to create a group by admin org in activity 1. The name is a LocaleString
     * and dealUserId may be null.
     */
    private static CalibGroupNewByAdminOrgBO byOrg(String name, Long adminOrgId, Long dealUserId) {
        CalibGroupNewByAdminOrgBO bo = new CalibGroupNewByAdminOrgBO();
        bo.setGroupName(new LocaleString(name));
        bo.setCalibActivityId(1L);
        bo.setAdminOrgId(adminOrgId);
        bo.setDealUserId(dealUserId);
        return bo;
    }

    /**
     * incalib is true exactly when the node is 6; fsop is always 80.
     */
    private static String evalObj(long id, long node, String status, int index) {
        return "{\"id\":" + id + ",\"activity\":{\"id\":100},\"assessnode\":{\"id\":" + node + "},\"nodestatus\":\""
                + status + "\",\"nodeindex\":" + index + ",\"incalib\":" + (node == 6) + ",\"fsop\":80}";
    }

    /**
     * A calibration object of activity 1 linked to an evaluation object and a performance file. It
     * has status "10" and incalibgroup false.
     */
    private static String actObj(long id, long evalObj, long perfFile) {
        return "{\"id\":" + id + ",\"calibactivity\":1,\"actevalobj\":" + evalObj + ",\"perffilev\":" + perfFile
                + ",\"status\":\"10\",\"incalibgroup\":false}";
    }

    @Test
    void membersMoveBetweenGroups() {
        // Groups 21 and 22 give people to group 23: 31 (in both) and 32 are calibrating, 33 has
        // left calibration, 34 was rated on another level rule and 35 is already in group 23,
        // which also keeps a returned row (59, with record 69) of 32's person. 37 joins directly.
        Store.seedJson("{\"$refs\":{\"actevalobj\":\"epa_actevalobj\",\"calibactobj\":\"epa_calibactobj\"},"
                + "\"epa_calibgroup\":[{\"id\":21,\"name\":\"G1\",\"perflevel\":80},{\"id\":22,\"name\":\"G2\",\"perflevel\":80},"
                + "{\"id\":23,\"name\":\"G3\",\"perflevel\":80}],"
                + "\"epa_activity\":[{\"id\":100,\"perfworkflow\":{\"id\":7}}],"
                + "\"epa_perfworkflow\":[{\"id\":7,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":6},\"isshow\":true},"
                + "{\"node\":{\"id\":8},\"isshow\":true}]}],"
                + "\"epa_actevalobj\":[" + evalObj(41, 6, "20", 3) + "," + evalObj(42, 6, "20", 3) + ","
                + evalObj(43, 8, "20", 4) + "," + evalObj(44, 6, "20", 3) + "," + evalObj(45, 6, "20", 3) + ","
                + evalObj(47, 4, "30", 2) + "],"
                + "\"epa_calibactobj\":[" + actObj(31, 41, 701) + "," + actObj(32, 42, 702) + "," + actObj(33, 43, 703) + ","
                + actObj(34, 44, 704) + "," + actObj(35, 45, 705) + "," + actObj(37, 47, 707) + ","
                + "{\"id\":36,\"calibactivity\":1,\"actevalobj\":42,\"status\":\"90\"}],"
                + "\"epa_calibgroupobj\":[" + inGroup(51, 21, 31, 41) + "," + inGroup(52, 21, 33, 43) + ","
                + "{\"id\":53,\"calibactivity\":1,\"calibgroup\":21,\"calibactobj\":34,\"actevalobj\":44,\"ocsoplevel\":85},"
                + inGroup(54, 21, 35, 45) + "," + inGroup(55, 22, 31, 41) + "," + inGroup(56, 22, 32, 42) + ","
                + inGroup(57, 23, 35, 45) + "," + inGroup(59, 23, 36, 42) + "],"
                + "\"epa_calibrecord\":[{\"id\":69,\"calibgroupobj\":59}]}");
        CalibGroupDomainService service = CalibGroupDomainService.getInstance();

        // Pulls the members of groups 21 and 22 into group 23, then adds 37 to group 23 directly.
        AddFromAnotherGroupResBO added = service.addGroupObjFromAnotherGroup(23L, Arrays.asList(21L, 22L));
        service.joinedGroup("23", Collections.singletonList(Store.get("epa_calibactobj", 37L)));

        // Two members are added and four refused. The refusal messages must mention the level
        // mismatch, leaving calibration and repeated joining.
        assertEquals(2, added.getSuccessEmployeeCount());
        assertEquals(4, added.getFailEmployeeCount());
        String failures = String.join("|", added.getFailMsg());
        assertTrue(failures.contains("不一致") && failures.contains("已不在校准中") && failures.contains("无需重复加入"), failures);
        // Row 59 belongs to object 36 (status "90"), which shares evaluation object 42 with 32.
        // When 32 joins, row 59 and its record 69 are removed.
        assertNull(Store.get("epa_calibgroupobj", 59L));
        assertNull(Store.get("epa_calibrecord", 69L));
        // Group 23 ends with 31, 32, 35 and 37.
        assertEquals("[31, 32, 35, 37]", membersOf(23L).toString());
        assertTrue(Store.get("epa_calibactobj", 37L).getBoolean("incalibgroup"));
        // 47 sat on node 4 at index 2 with nodestatus "30". Joining moves it to node 6 at index 3.
        DynamicObject joined = Store.get("epa_actevalobj", 47L);
        assertEquals(6L, joined.getLong("assessnode"));
        assertEquals(3, joined.getInt("nodeindex"));

        // After leaving group 23, 31 keeps incalibgroup because rows 51 and 55 still place it in
        // groups 21 and 22. 37 was only in group 23, so it loses the flag.
        service.exitGroup(new Object[]{31L, 37L}, 23L, 1L);
        assertEquals("[32, 35]", membersOf(23L).toString());
        assertTrue(Store.get("epa_calibactobj", 31L).getBoolean("incalibgroup"));
        assertFalse(Store.get("epa_calibactobj", 37L).getBoolean("incalibgroup"));
    }

    /**
     * A group row of activity 1 whose employee id is 900 + evalObj and whose name is "E" +
     * evalObj; for 41 that gives 941 and "E41".
     */
    private static String inGroup(long id, long group, long calibActObj, long evalObj) {
        return "{\"id\":" + id + ",\"calibactivity\":1,\"calibgroup\":" + group + ",\"calibactobj\":" + calibActObj
                + ",\"actevalobj\":" + evalObj + ",\"employee\":{\"id\":" + (900 + evalObj) + ",\"name\":\"E" + evalObj + "\"}}";
    }

    /**
     * Collects the calibration-object ids of the group's rows and sorts them, so the string
     * comparison does not depend on Store order.
     */
    private static List<Long> membersOf(long groupId) {
        List<Long> members = new java.util.ArrayList<>();
        for (DynamicObject member : Store.query("epa_calibgroupobj", null)) {
            if (member.getLong("calibgroup") == groupId) {
                members.add(member.getLong("calibactobj"));
            }
        }
        Collections.sort(members);
        return members;
    }

    /**
     * Builds a record that is not in Store. Its calibgroupobj is a bare object holding only an id,
     * and the score is parsed as a BigDecimal.
     */
    private static DynamicObject newRecord(long groupObjId, long taskId, String score, String level) {
        DynamicObject record = new DynamicObject("epa_calibrecord");
        DynamicObject groupObj = new DynamicObject();
        groupObj.set("id", groupObjId);
        record.set("calibgroupobj", groupObj);
        record.set("flowrutask", taskId);
        record.set("csop", new BigDecimal(score));
        record.set("clop", level);
        return record;
    }

    /**
     * A record of a member in a task. createtime orders a member's records across tasks.
     */
    private static String processed(long id, long groupObj, long task, String time, int score, String level) {
        return "{\"id\":" + id + ",\"calibgroupobj\":" + groupObj + ",\"flowrutask\":" + task + ",\"createtime\":\""
                + time + "\",\"csop\":" + score + ",\"clop\":\"" + level + "\"}";
    }

    /**
     * A calibration-type node at seq 1. A null userId gives an empty user list, which
     * saveCalibGropProc rejects.
     */
    private static CalibrationFlowNodeBo node(String name, Long userId) {
        CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
        node.setNodeName(new LocaleString(name));
        node.setNodeTypeId(NodeTypeConstants.CALIBRATION_CALIBRATE);
        node.setNodeSeq(1);
        node.setUserIdList(userId == null ? Collections.emptyList() : Collections.singletonList(userId));
        return node;
    }

    /**
     * A record of group 21 in the given task, with the level's seq stored in clop.
     */
    private static String record(long id, long task, String level) {
        return "{\"id\":" + id + ",\"flowrutask\":" + task + ",\"calibgroup\":21,\"clop\":\"" + level + "\"}";
    }
}
