/*
 * Checks the score-adjustment domain service, which works on the same processes, nodes and tasks
 * as the overall evaluation. The manager node's grid columns and flags come from the node's
 * permissions and the limits of process definition 300. Adjustment records are saved once per task
 * and written back to the evaluation objects. Tasks are checked, submitted and rejected, and
 * imported adjustments are chained in node order within the form's score range. Earlier roles'
 * records are carried to later ones. Every test seeds SEED and builds a new service; row()
 * supplies rows to save, and score() renders an object's current result.
 */
package kd.opmc.epa.business.domain.evaladjustment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.util.Pair;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.evaloverall.ActEvalObjOverallDomainServiceTest;

/**
 * SEED drops the closing brace of the overall seed and appends further top-level entries plus its
 * own brace. Only the appended text has its single quotes turned into double quotes, since the
 * base string is already converted.
 */
class ActEvalObjAdjDomainServiceTest {

    /*
     * The overall-evaluation world, plus: the processes' definition (manager node may adjust by
     * -5..10), the activity's process permission setting 40, the objects' current scores (51: 85,
     * level 2; 52: 70, level 2) and adjustment records of object 51 for tasks 151 (+5) and 152 (+20).
     */
    private static final String SEED = ActEvalObjOverallDomainServiceTest.SEED.substring(0,
            ActEvalObjOverallDomainServiceTest.SEED.length() - 1) + (","
            + "'pbs_flowruproc':[{'id':100,'actevalobj':51,'procstatus':'10','defproc':300},"
            + "{'id':101,'actevalobj':52,'procstatus':'30','defproc':300}],"
            + "'pbs_flowdefproc':[{'id':300,'nodeentry':[{'id':3001},{'id':3002,'adjusetscorelowerlimit':-5,'adjustscoreuplimit':10}]}],"
            + "'epa_activity':[{'id':10,'assessform':20,'dynamicpermission':30,'processpermsetting':40},{'id':11,'assessform':21}],"
            + "'epa_processpermsetting':[{'id':40,'scopeareaentry':["
            + "{'aflowdefnode':3002,'scorecontent':{'id':1,'number':'sum'},'scoreshowarea':{'id':2,'number':'show_selfandpre'}},"
            + "{'aflowdefnode':3002,'scorecontent':{'id':3,'number':'anonymous'},'scoreshowarea':{'id':4,'number':'show_self'}},"
            + "{'aflowdefnode':3001,'scorecontent':{'id':3,'number':'anonymous'},'scoreshowarea':{'id':5,'number':'show_all'}}]}],"
            + "'epa_actevalobj':[{'id':51,'activity':10,'atcs':85,'atcl':'2'},{'id':52,'activity':10,'atcs':70,'atcl':'2'},"
            + "{'id':53,'activity':11}],"
            + "'epa_objadjrecord':[{'id':450,'actevalobj':51,'flowrutask':150,'flowruproc':100,'atcs':86,'modifytime':'2024-01-01 10:00:00'},"
            + "{'id':451,'actevalobj':51,'flowrutask':151,'flowruproc':100,'atv':5},"
            + "{'id':452,'actevalobj':51,'flowrutask':152,'flowruproc':100,'atv':20}]}").replace('\'', '"');

    /**
     * Builds an adjustment row for task taskId on object objId of activity 10. Its atcs is batcs
     * plus atv (85 and 6 give 91), batcl is always "2", and the note ins reads "note " plus the
     * task id, which the save test checks.
     */
    private static DynamicObject row(long taskId, long objId, String batcs, String atv, String atcl) {
        DynamicObject task = new DynamicObject();
        task.set("id", taskId);
        DynamicObject obj = new DynamicObject();
        obj.set("id", objId);
        obj.set("activity", 10L);
        DynamicObject row = new DynamicObject();
        row.set("flowrutask", task);
        row.set("actevalobj", obj);
        row.set("batcs", new BigDecimal(batcs));
        row.set("atv", new BigDecimal(atv));
        row.set("atcs", new BigDecimal(batcs).add(new BigDecimal(atv)));
        row.set("ins", "note " + taskId);
        row.set("batcl", "2");
        row.set("atcl", atcl);
        return row;
    }

    /**
     * Renders atcs without trailing zeros, then sop as stored, atcl and soatsource, so a stored 93
     * at two decimals reads "93 93.00 1 atcs".
     */
    private static String score(DynamicObject obj) {
        return obj.getBigDecimal("atcs").stripTrailingZeros().toPlainString() + " " + obj.getBigDecimal("sop").toPlainString()
                + " " + obj.getString("atcl") + " " + obj.getString("soatsource");
    }

    @Test
    void adjustmentGridColumnsFollowTheNodesPermissionsAndLimits() {
        Store.seedJson(SEED);
        ActEvalObjAdjDomainService service = new ActEvalObjAdjDomainService();

        // On manager task 151, atv follows the flags of ose and atcl follows those of ole.
        List<Map<String, Object>> fields = service.querySumAdjConf(151L);
        // the note column follows eval, which the manager node does not show
        assertEquals("[batcs, atv, atcs, batcl, atcl]", ActEvalObjOverallDomainServiceTest.ids(fields));
        // atv is editable within [-5,10], the limits of node 3002 in definition 300. atcl is
        // locked but required, like the ole field it follows.
        assertEquals("[-5,10] false true true", fields.get(1).get("datascope") + " " + fields.get(1).get("lock") + " "
                + fields.get(4).get("lock") + " " + fields.get(4).get("mustinput"));
        // the self node's sum area is hidden: only the two fixed score columns
        assertEquals("[batcs, atcs]", ActEvalObjOverallDomainServiceTest.ids(service.querySumAdjConf(150L)));
        // Name and number follow the employee area's index order, and position is left out because
        // it is not displayed. adminorgst and positionindex come after them although no permission
        // row names them.
        assertEquals("[name, number, adminorgst, positionindex]", ActEvalObjOverallDomainServiceTest.ids(service.queryAdjPersonInfoFields(151L)));
    }

    @Test
    void adjustmentPermissionsComeFromTheNodesDynamicAndProcessSettings() {
        Store.seedJson(SEED);
        ActEvalObjAdjDomainService service = new ActEvalObjAdjDomainService();

        // The three keys carry the flags of ose, ole and eval in that order, and adjustdesc keeps
        // its must-input flag although eval is hidden.
        Map<String, Object> perm = service.queryAdjPermMap(151L);
        assertEquals("adjustscore:111 adjustrank:110 adjustdesc:011",
                ActEvalObjOverallDomainServiceTest.flags(perm, "adjustscore") + " " + ActEvalObjOverallDomainServiceTest.flags(perm, "adjustrank") + " " + ActEvalObjOverallDomainServiceTest.flags(perm, "adjustdesc"));
        // Task 150 sits on the self node, whose sum area is not displayed, so no permissions come
        // back.
        assertEquals("{}", service.queryAdjPermMap(150L).toString());
        assertEquals("{atcl=true, atv=true, ins=false}", new TreeMap<>(service.querySumMustInputMap(151L)).toString());
        // Unlike the overall service's map, this one holds no role id or turnover order, only the
        // node and the two score scopes.
        assertEquals("{anonymous=show_self, flowrunodeId=111, flowrunodeIndex=2, sum=show_selfandpre}",
                new TreeMap<>(service.queryPermissionConfig(151L)).toString());
        // queryAnonymity takes a process permission setting id rather than a task, and keys the
        // anonymous show area by flow node definition id.
        assertEquals("{3001=show_all, 3002=show_self}", new TreeMap<>(service.queryAnonymity(40L)).toString());
        // Both tasks run on node definition 3002, so the batch lookup holds one entry for it.
        assertEquals("{anonymous=show_self, sum=show_selfandpre}",
                new TreeMap<>((Map<?, ?>) service.queryBatchProcessPermSettingScope(Arrays.asList(151L, 161L)).get(3002L)).toString());
        // The node entry of the task's node in definition 300 carries the upper limit 10.
        assertEquals("10", service.queryAdjustScoreByTaskId(151L).getString("adjustscoreuplimit"));
    }

    @Test
    void adjustmentRecordsAreSavedOncePerTaskAndAppliedToTheObjects() {
        Store.seedJson(SEED);
        ActEvalObjAdjDomainService service = new ActEvalObjAdjDomainService();

        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row(151L, 51L, "85", "6", "1"));
        // no level chosen for object 52: its level stays as it is
        rows.add(row(161L, 52L, "70", "2", ""));
        // Task 151 already has seeded record 451, which this save updates; task 161 has none, so
        // one record is added. saveEvalAdjObj then overwrites 151's values with atv 8, and
        // updateActEvalObjInfo moves each task's result onto its evaluation object.
        service.saveEvalAdjRecord(rows);
        service.saveEvalAdjObj(row(151L, 51L, "85", "8", "1"));
        service.updateActEvalObjInfo(Arrays.asList(151L, 161L));

        // The three seeded records plus the new one for task 161 make 4.
        assertEquals(4, Store.query("epa_objadjrecord", null).size());
        DynamicObject record = service.queryAdjEvalRecord(151L);
        assertEquals("8 93 note 151", record.getBigDecimal("atv").stripTrailingZeros().toPlainString() + " "
                + record.getBigDecimal("atcs").stripTrailingZeros().toPlainString() + " " + record.getString("ins"));
        // The new record takes flowruproc 101 from the process of task 161.
        assertEquals(101L, service.queryEvalObjAdjRecordByTaskId(Collections.singletonList(161L))[0].getLong("flowruproc"));
        // Object 51 takes 85 + 8 = 93 and level 1 from task 151. Object 52 takes 70 + 2 = 72 and
        // keeps level 2, and both name atcs as the source.
        assertEquals("93 93.00 1 atcs", score(new ActEvalObjAdjApplicationService().queryActEvalObjById(51L)));
        assertEquals("72 72.00 2 atcs", score(Store.get("epa_actevalobj", 52L)));
    }

    @Test
    void adjustmentTasksAreCheckedHandledSubmittedAndListed() {
        Store.seedJson(SEED);
        ActEvalObjAdjDomainService service = new ActEvalObjAdjDomainService();

        // Task 151 passes with an empty message. Task 152 belongs to handler 2 and is reported as
        // no longer valid, and task 161's process 101 has status 30 and is reported as paused.
        Pair<Boolean, String> own = service.checkTaskInfo(151L);
        Pair<Boolean, String> othersTask = service.checkTaskInfo(152L);
        Pair<Boolean, String> stopped = service.checkTaskInfo(161L);
        assertEquals("true|false 任务已失效。|false 评估流程的状态为“已暂停”恢复正常后，评估任务将重新发送，之后您可再评估。",
                own.getKey() + own.getValue() + "|" + othersTask.getKey() + " " + othersTask.getValue() + "|" + stopped.getKey()
                        + " " + stopped.getValue());
        service.processTask(Collections.singletonList(161L));
        assertEquals("{151=true}", service.submitTask(Collections.singletonList(151L)).toString());
        // Task 161 is rejected without complaint; 159 does not exist and is the only entry in the
        // validate map.
        assertEquals("{159=task not found}", service.rejectTask(Arrays.asList(161L, 159L), "redo").getValidateMap().toString());
        // Submitted task 151 reads 30 and rejected task 161 reads 40.
        assertEquals("{151=30, 161=40}", new TreeMap<>(service.queryTaskStatusMap(Arrays.asList(151L, 161L))).toString());
        // The batch list also holds 161, which batch 190 does not map. The details keep only
        // mapped tasks of the current user, dropping handler 2's task 152.
        assertEquals("[151, 161]", service.getBatchTaskList(190L, null).stream().map(t -> t.get("taskId"))
                .collect(Collectors.toList()).toString());
        assertEquals("[151]", service.getBatchTaskDetails(190L).stream().map(t -> t.get("taskId"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void importRecalculationChainsTheAdjustmentsWithinTheFormsRange() {
        Store.seedJson(SEED);
        ActEvalObjAdjDomainService service = new ActEvalObjAdjDomainService();

        // Object 51's form 20 sets evasumlimit 30 with its own limits, 100 and 10. Object 53's
        // form 21 has evasumlimit 20, so the range comes from score system 800, 0 to 120.
        assertEquals("{maxscore=100, minscore=10}", new TreeMap<>(service.getScoreRangeMap(51L)).toString());
        assertEquals("{maxscore=120, minscore=0}", new TreeMap<>(service.getScoreRangeMap(53L)).toString());
        // tasks in node order: 85 + 5 = 90, then 90 + 20 = 110, held at the form's 100
        service.adjActEvalObjScoreByImportInd(Arrays.asList(152L, 151L));

        // The ids were passed with the HR task first, yet 151's record is computed before 152's,
        // so the order of the list does not decide the chain.
        DynamicObject first = service.queryAdjEvalRecord(151L);
        DynamicObject second = service.queryAdjEvalRecord(152L);
        // Levels follow the bands of perf level 700: 90 reaches band 1, which starts at 90, so
        // task 151 moves from level 2 to 1. Task 152 starts from that 90 and level 1.
        assertEquals("85 2 90 1 | 90 1 100 1", first.getString("batcs") + " " + first.getString("batcl") + " " + first.getString("atcs")
                + " " + first.getString("atcl") + " | " + second.getString("batcs") + " " + second.getString("batcl") + " "
                + second.getString("atcs") + " " + second.getString("atcl"));
        // The capped 100 is written to object 51, with sop at two decimals.
        assertEquals("100 100.00 1 atcs", score(Store.get("epa_actevalobj", 51L)));
    }

    @Test
    void earlierRolesCarryTheirRecordsToTheAdjustingRoles() {
        Store.seedJson(SEED);
        ActEvalObjAdjDomainService service = new ActEvalObjAdjDomainService();

        // the self role carries its grade, not its evaluation; the first task has nothing before it
        assertNull(service.queryPreRoleLastTaskOfEval(151L));
        assertNull(service.queryPreRoleLastTaskOfNextEval(150L));
        // The carried record keeps task 150's ose 85 and ole 2 but not its eval, since role 140
        // has only isgradenext.
        DynamicObject carried = service.querySumAreaEvalRecordOfPreRoleLastTask(151L);
        assertEquals("85 2 null", carried.getString("ose") + " " + carried.getString("ole") + " " + carried.getString("eval"));

        assertEquals("[171, 170]", Arrays.stream(service.querySumRecordByActEvalObjIds(Arrays.asList(51L, 52L)))
                .map(r -> r.getString("id")).collect(Collectors.toList()).toString());
        // Seen from task 151, only record 170 of task 150 comes back for object 51.
        assertEquals("[170]", Arrays.stream(service.querySumRecordByActEvalObjId(51L, 151L)).map(r -> r.getString("id"))
                .collect(Collectors.toList()).toString());
        // From HR task 152, only record 450 of processed task 150 is returned; records 451 and 452
        // of tasks 151 and 152 are not.
        assertEquals("[86]", Arrays.stream(service.queryAdjRecordByActEvalObjId(51L, 152L)).map(r -> r.getString("atcs"))
                .collect(Collectors.toList()).toString());
        // General-area record 441 of task 151 is left out, and only 440 of task 150 is returned.
        assertEquals("[440]", Arrays.stream(service.queryGenRecordByActEvalObjId(51L, 151L)).map(r -> r.getString("id"))
                .collect(Collectors.toList()).toString());
        // once the manager has submitted, the HR task takes the manager's evaluation
        service.submitTask(Collections.singletonList(151L));
        // Role 141 of task 151 has isevaluatenext, so once 151 is submitted, the HR task finds it
        // as its evaluation source.
        assertEquals(151L, service.queryPreRoleLastTaskOfEval(152L));
    }
}
