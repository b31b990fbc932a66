/*
 * Exercises ActEvalObjManageDomainService, with a few calls through
 * ActEvalObjManageApplicationService, against data seeded into the Store, then reads the changed
 * rows back. The tests cover counting objects by status and node, grouping them by flow, and
 * adding, regrouping and exiting them. They also cover rolling back, reminding and sending flow
 * tasks, changing handlers, and building evaluator and cross-evaluator lists. The remaining tests
 * reset evaluation, formulation and interview, manage coorganizer records, reapply the summary
 * rule and copy final score systems. Each test seeds its own data before calling the service, and
 * expected strings list rows in the order Store.query returns them.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;

class ActEvalObjManageDomainServiceTest {

    /**
     * One instance is shared by all tests, each of which seeds its own rows before calling it.
     */
    private static final ActEvalObjManageDomainService SERVICE = new ActEvalObjManageDomainService();

    /** An activity (60) whose workflow (70) shows the formulation (1) and evaluation (4) nodes. */
    private static final String ACTIVITY = "\"epa_activity\":[{\"id\":60,\"activitystatus\":\"20\",\"perfworkflow\":{\"id\":70}},{\"id\":61}],"
            + "\"epa_perfworkflow\":[{\"id\":70,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},{\"node\":{\"id\":4},\"isshow\":true}]}],";

    /**
     * Lists the ids of the given rows, in order, as a bracketed string.
     */
    private static String ids(List<DynamicObject> rows) {
        return rows.stream().map(r -> String.valueOf(r.getLong("id"))).collect(Collectors.toList()).toString();
    }

    /**
     * Pairs each row's id with one field as id:value; a missing field prints as null.
     */
    private static String field(String entity, String field) {
        return Store.query(entity, null).stream().map(r -> r.getLong("id") + ":" + r.get(field))
                .collect(Collectors.toList()).toString();
    }

    /**
     * Lists one field of every row, with String.valueOf printing null for a missing value.
     */
    private static String values(String entity, String field) {
        return Store.query(entity, null).stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.toList()).toString();
    }

    /**
     * Objects 1 to 6 belong to activity 60 with assessstaus 10, 20, 20, 20, 30 and 40. Objects 7
     * and 8 belong to activity 61, both at 10. The counts below follow from those values.
     */
    @Test
    void processPageCountsByStatusNodeAndLabelLeaveExitedObjectsOut() {
        Store.seedJson("{" + ACTIVITY + "\"epa_actevalobj\":["
                + "{\"id\":1,\"activity\":{\"id\":60},\"assessstaus\":\"10\"},"
                + "{\"id\":2,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"20\"},"
                + "{\"id\":3,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"30\"},"
                + "{\"id\":4,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":2,\"assessnode\":4,\"nodestatus\":\"20\"},"
                + "{\"id\":5,\"activity\":{\"id\":60},\"assessstaus\":\"30\"},"
                + "{\"id\":6,\"activity\":{\"id\":60},\"assessstaus\":\"40\",\"nodeindex\":2,\"assessnode\":4,\"nodestatus\":\"20\"},"
                + "{\"id\":7,\"activity\":{\"id\":61},\"assessstaus\":\"10\"},{\"id\":8,\"activity\":{\"id\":61},\"assessstaus\":\"10\"}],"
                + "\"epa_actevalobjrecord\":[{\"id\":30,\"actevalobj\":3,\"activity\":60,\"assessnode\":1,\"nodestatus\":\"30\"}],"
                + "\"epa_cooporganizer\":[{\"id\":90,\"activity\":60}]}");

        // joined counts the objects whose assessstaus is 10: only object 1 in activity 60, and
        // objects 7 and 8 in activity 61.
        Map<Long, ActObjStatBo> stats = new ActEvalObjManageApplicationService().countActObjStatusByActivityIds(Arrays.asList(60L, 61L));
        assertEquals(1, stats.get(60L).getJoined());
        assertEquals(2, stats.get(61L).getJoined());

        // node 2's to-do count takes node 1's finished object too; the exited object counts only as exited
        DynamicObjectCollection nodes = new DynamicObjectCollection();
        // The two blank rows carry no fields, so only their number can shape the result: the map
        // gets one count per node position, under keys 1 and 2.
        nodes.addNew();
        nodes.addNew();
        // all is 5 because object 6 is left out. haveInHand counts the three objects at 20,
        // completed the one at 30, and coorCount the activity's single epa_cooporganizer row. Node
        // 1 counts only object 2, since object 3 has finished that node (nodestatus 30).
        assertEquals("{1=1, 2=2, all=5, completed=1, coorCount=1, exited=1, haveInHand=3, joined=1}",
                new TreeMap<>(SERVICE.queryJoinInCountByActId(60L, nodes)).toString());

        // on the last node of a running activity the finished label counts the completed objects
        assertEquals("{evaluatedap=1, evaluatingap=1, tobeevaluatedap=1}",
                new TreeMap<>(SERVICE.queryNodeCountByActId(60L, 2, 4L)).toString());
        // For node 4, object 5 (assessstaus 30) is the evaluated one, object 4 (nodestatus 20
        // there) is evaluating, and object 3 waits after node 1; object 6 is not counted. For node
        // 1, object 3 (nodestatus 30, with a matching record) counts as formulated and object 2
        // (nodestatus 20) as formulating. Object 1 has no node fields, so none waits to be
        // formulated.
        assertEquals("{formulatedap=1, formulatingap=1, tobeformulatedap=0}",
                new TreeMap<>(SERVICE.queryNodeCountByActId(60L, 1, 1L)).toString());
    }

    /**
     * Shows two ways evaluation objects are grouped: by evaluation flow for those waiting at a
     * node, and by the node definition behind each flow instance's current node.
     */
    @Test
    void objectsAreSplitByFlowAndByNodeDefinition() {
        // Objects 5 to 7 run flow 500 instances whose current nodes 11, 12 and 13 map to node
        // definitions 5, 5 and 6 through pbs_flowrunode.
        Store.seedJson("{" + ACTIVITY + "\"epa_actevalobj\":["
                + "{\"id\":1,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"30\",\"evalflow\":{\"id\":500}},"
                + "{\"id\":2,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"30\",\"evalflow\":{\"id\":500}},"
                + "{\"id\":3,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"30\",\"evalflow\":{\"id\":501}},"
                + "{\"id\":4,\"activity\":{\"id\":60},\"assessstaus\":\"40\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"30\",\"evalflow\":{\"id\":500}},"
                + "{\"id\":5,\"activity\":{\"id\":60},\"assessnode\":4,\"nodestatus\":\"10\",\"evalflow\":{\"id\":500},\"evalflowins\":{\"id\":800,\"currentnode\":{\"id\":11}}},"
                + "{\"id\":6,\"activity\":{\"id\":60},\"assessnode\":4,\"nodestatus\":\"20\",\"evalflow\":{\"id\":500},\"evalflowins\":{\"id\":801,\"currentnode\":{\"id\":12}}},"
                + "{\"id\":7,\"activity\":{\"id\":60},\"assessnode\":4,\"nodestatus\":\"20\",\"evalflow\":{\"id\":500},\"evalflowins\":{\"id\":802,\"currentnode\":{\"id\":13}}},"
                + "{\"id\":8,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"assessnode\":1,\"nodestatus\":\"10\",\"formulateflow\":{\"id\":600}},"
                + "{\"id\":9,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"assessnode\":1,\"nodestatus\":\"10\"}],"
                + "\"pbs_flowrunode\":[{\"id\":11,\"flownodedef\":{\"id\":5}},{\"id\":12,\"flownodedef\":{\"id\":5}},{\"id\":13,\"flownodedef\":{\"id\":6}}]}");

        // objects done with node 1 wait for evaluation, counted per evaluation flow; the exited one is left out
        assertEquals("{500=2, 501=1}", new TreeMap<>(SERVICE.getEvalFlowsMap(60L, 2)).toString());
        // Objects 1, 2 and 4 share flow 500 but have no flow instance, and they appear in neither
        // group.
        Map<Long, List<DynamicObject>> byNodeDef = SERVICE.queryEvaObjByFlow(500L, 60L);
        assertEquals("[5, 6]", ids(byNodeDef.get(5L)));
        assertEquals("[7]", ids(byNodeDef.get(6L)));
        // an object with no formulation flow is not counted under any flow
        assertEquals("{600=1}", SERVICE.queryTobeFormulateFlowsMap(60L).toString());
    }

    /**
     * Covers adding, regrouping and exiting objects and ending a flow process.
     */
    @Test
    void objectsAreAddedRegroupedAndExitedAndTheirProcessEnded() {
        Store.seedJson("{\"epa_activity\":[{\"id\":60,\"period\":\"2026Q1\"}],"
                + "\"epa_actevalobj\":[{\"id\":1,\"activity\":{\"id\":60},\"perffile\":{\"id\":301},\"assessstaus\":\"20\"},"
                + "{\"id\":2,\"activity\":{\"id\":60},\"perffile\":{\"id\":303},\"assessstaus\":\"20\"}],"
                + "\"pss_todomsg\":[{\"id\":40,\"objnumber\":\"1\",\"status\":\"1\"},{\"id\":41,\"objnumber\":\"2\",\"status\":\"1\"}],"
                + "\"pbs_flowruproc\":[{\"id\":800,\"actevalobj\":1,\"procstatus\":\"10\"}]}");
        // The activity carries only its id. Each assess object carries only a perfile reference,
        // ids 301 and 302.
        DynamicObject activity = new DynamicObject("epa_activity");
        activity.set("id", 60L);
        DynamicObject[] assessObjects = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            assessObjects[i] = new DynamicObject("epa_assessobject");
            DynamicObject perfFile = new DynamicObject("pmd_perffile");
            perfFile.set("id", 301L + i);
            assessObjects[i].set("perfile", perfFile);
        }

        // the performance file already in the activity is not added twice
        SERVICE.saveAssessObject(activity, assessObjects);
        // Object 2's file 303 is outside the input and stays. The new object for file 302 is
        // appended after the existing rows, and its id is read back because the test never sets
        // one.
        List<DynamicObject> objects = Store.query("epa_actevalobj", null);
        assertEquals("[301, 303, 302]", objects.stream().map(r -> r.getLong("perffile.id")).collect(Collectors.toList()).toString());
        long added = objects.get(2).getLong("id");
        // A newly added object starts at assessstaus 10.
        assertEquals("10", objects.get(2).getString("assessstaus"));

        // an id without an object is passed over
        SERVICE.updateAssessObjGroup(60L, 7L, new Object[]{1L, added, 9999L});
        // Object 2 was not named in the call and keeps a null group.
        assertEquals("[1:7, 2:null, " + added + ":7]", field("epa_actevalobj", "assgroup"));

        // The loaded object is marked 40 before exitObject, and the stored row ends up with that
        // value.
        DynamicObject exited = SERVICE.queryActivityEvaluationObjectById(1L);
        exited.set("assessstaus", "40");
        SERVICE.exitObject(new DynamicObject[]{exited});
        // After these two calls, to-do message 40, whose objnumber "1" matches the exited object's
        // id, is at status 2 while message 41 is left alone. Process 800 has moved from procstatus
        // 10 to 20.
        SERVICE.endProcess(800L);
        assertEquals("40", Store.get("epa_actevalobj", 1L).getString("assessstaus"));
        assertEquals("[40:2, 41:1]", field("pss_todomsg", "status"));
        assertEquals("20", Store.get("pbs_flowruproc", 800L).getString("procstatus"));
    }

    /**
     * Covers checking tasks before a return, rolling them back, reminding their handlers and
     * sending waiting tasks.
     */
    @Test
    void tasksAreCheckedRolledBackRemindedAndSent() {
        // The $meta entry gives taskstatus 15 the display label Waiting, which reappears in the
        // reminder message. Tasks 4 to 6 sit on each object's current node, while tasks 1 to 3
        // have no flow node.
        Store.seedJson("{\"$meta\":{\"epa_evalflowrutask\":{\"combos\":{\"taskstatus\":{\"15\":\"Waiting\"}}}},\"$refs\":{\"flowruproc\":\"pbs_flowruproc\",\"flowrurole\":\"pbs_flowrurole\"},"
                + "\"epa_actevalobj\":[{\"id\":1,\"employee\":{\"name\":\"Ann\",\"empnumber\":\"E1\"},\"evalflowins\":{\"id\":800,\"currentnode\":{\"id\":11}}},"
                + "{\"id\":2,\"employee\":{\"name\":\"Bob\",\"empnumber\":\"E2\"},\"evalflowins\":{\"id\":801,\"currentnode\":{\"id\":12}}},"
                + "{\"id\":3,\"employee\":{\"name\":\"Cy\",\"empnumber\":\"E3\"},\"evalflowins\":{\"id\":802,\"currentnode\":{\"id\":13}}}],"
                + "\"pbs_flowruproc\":[{\"id\":800,\"actevalobj\":1},{\"id\":801,\"actevalobj\":2},{\"id\":802,\"actevalobj\":3}],"
                + "\"pbs_flowrurole\":[{\"id\":70,\"flowdefrole\":{\"id\":7}},{\"id\":71,\"flowdefrole\":{\"id\":7}}],"
                + "\"bos_user\":[{\"id\":21,\"enable\":true},{\"id\":22,\"enable\":false}],"
                + "\"pbs_flowrutask\":["
                + "{\"id\":1,\"flowruproc\":800,\"flowrurole\":70,\"taskstatus\":\"30\"},"
                + "{\"id\":2,\"flowruproc\":800,\"flowrurole\":70,\"taskstatus\":\"60\",\"isskipexpired\":true},"
                + "{\"id\":3,\"flowruproc\":801,\"flowrurole\":71,\"taskstatus\":\"20\"},"
                + "{\"id\":4,\"flowruproc\":800,\"flowrunode\":{\"id\":11,\"name\":\"N1\"},\"flowrurole\":70,\"handler\":{\"id\":21,\"name\":\"H1\"},\"taskstatus\":\"20\"},"
                + "{\"id\":5,\"flowruproc\":801,\"flowrunode\":{\"id\":12,\"name\":\"N2\"},\"flowrurole\":71,\"handler\":{\"id\":22,\"name\":\"H2\"},\"taskstatus\":\"20\"},"
                + "{\"id\":6,\"flowruproc\":802,\"flowrunode\":{\"id\":13,\"name\":\"N3\"},\"flowrurole\":71,\"handler\":{\"id\":21,\"name\":\"H1\"},\"taskstatus\":\"15\"}]}");

        // processed tasks, or expired ones marked to skip expiry, of one object and role may be returned
        assertEquals("[]", SERVICE.validateTaskOfReturnEval(Arrays.asList(1L, 2L)).toString());
        // Adding task 3, at status 20 under another process and role, yields two entries instead
        // of an empty list.
        assertEquals(2, SERVICE.validateTaskOfReturnEval(Arrays.asList(1L, 3L)).size());
        // The rollback sets status 40 and stores the reason on both tasks; tasks 3 to 6 stay as
        // they were.
        SERVICE.batchRollbackTasks(Arrays.asList(1L, 2L), "redo");
        assertEquals("[1:40, 2:40, 3:20, 4:20, 5:20, 6:15]", field("pbs_flowrutask", "taskstatus"));
        assertEquals("redo", Store.get("pbs_flowrutask", 1L).getString("rollbackreason"));

        // the open task of object 1 is reminded; object 2's handler is disabled; object 3's task still waits
        PushResultBo push = SERVICE.pushByObjIds(Arrays.asList(1L, 2L, 3L), 60L, "2");
        // Three objects lead to three tasks: tasks 4, 5 and 6 on current nodes 11, 12 and 13.
        // Tasks 1 to 3 run on the same processes but carry no node, so they are not counted. Only
        // task 4 succeeds.
        assertEquals("3 3 1 2", push.getObjCount() + " " + push.getTaskCount() + " " + push.getSuccessCount() + " " + push.getFailCount());
        // The message has one line per failed object, joined by a newline. Each line starts with
        // the employee name and number in full-width parentheses.
        assertEquals("Bob（E2）：评估人“H2”的系统账号已被禁用，其评估任务状态为“已挂起”，不支持催办。\n"
                + "Cy（E3）：“N3”节点中评估人“H1”的评估任务状态为“Waiting”，不支持催办操作。", push.getMessage());
        // Only the successful push writes a pbs_flowreminder row, and it points at task 4.
        assertEquals("[4]", Store.query("pbs_flowreminder", null).stream().map(r -> String.valueOf(r.get("task")))
                .collect(Collectors.toList()).toString());

        // only the waiting task is sent to its handler
        assertEquals("{4=false, 6=true}", new TreeMap<>(SERVICE.sendTask(Arrays.asList(4L, 6L))).toString());
        // Task 4 is already at 20 and reports false; task 6 moves from 15 to 20 and reports true.
        assertEquals("20", Store.get("pbs_flowrutask", 6L).getString("taskstatus"));
    }

    /**
     * Covers setting role handlers before a process starts, and changing, removing and adding task
     * handlers afterwards.
     */
    @Test
    void handlersAreSetChangedAddedRemovedAndLookedUp() {
        Store.seedJson("{\"$refs\":{\"flowruproc\":\"pbs_flowruproc\",\"flowrurole\":\"pbs_flowrurole\"},"
                + "\"pbs_flowruproc\":[{\"id\":800,\"actevalobj\":1}],"
                + "\"pbs_flowrunode\":[{\"id\":11,\"flowruproc\":800}],"
                + "\"pbs_flowrurole\":[{\"id\":70,\"flowrunode\":11},{\"id\":71,\"flowrunode\":11},"
                + "{\"id\":72,\"entryentity\":[{\"handlerid\":{\"id\":21,\"name\":\"Ann\",\"number\":\"E1\"}}]},{\"id\":73}],"
                + "\"bos_user\":[{\"id\":21,\"enable\":true},{\"id\":22,\"name\":\"Bob\",\"enable\":false}],"
                + "\"pbs_flowrutask\":[{\"id\":4,\"flowruproc\":800,\"flowrunode\":11,\"flowrurole\":70,\"handler\":21,\"taskstatus\":\"20\"},"
                + "{\"id\":5,\"flowruproc\":800,\"flowrunode\":11,\"flowrurole\":70,\"handler\":21,\"taskstatus\":\"20\"},"
                + "{\"id\":6,\"flowruproc\":800,\"flowrunode\":11,\"flowrurole\":71,\"handler\":21,\"taskstatus\":\"20\"}]}");

        // before the start the roles simply take the evaluators
        assertEquals(2, SERVICE.setEvaluatorByRoleRuId(Arrays.asList(70L, 71L), Arrays.asList(21L, 22L)).size());
        // Role 71 now holds one handler row per evaluator in input order, including the disabled
        // user 22.
        assertEquals("[21, 22]", Store.get("pbs_flowrurole", 71L).getDynamicObjectCollection("entryentity").stream()
                .map(r -> String.valueOf(r.getLong("handlerid.id"))).collect(Collectors.toList()).toString());

        // after the start: a new handler on two tasks, one task dropped, one handler added to their shared role
        List<DynamicObject> tasks = Arrays.asList(SERVICE.queryTaskById(Arrays.asList(4L, 5L)));
        // Both passed tasks get handler 23, and the returned map is keyed by their task ids.
        assertEquals("[4, 5]", new TreeMap<>(SERVICE.modifyEvalPerson(tasks, "23")).keySet().toString());
        // Removing task 6's handler sets its status to 60 and keeps both the row and its handler.
        SERVICE.deleteEvalPerson(Arrays.asList(SERVICE.queryTaskById(Arrays.asList(6L))));
        Map<String, List<Long>> handlers = new TreeMap<>();
        handlers.put("handlers", Arrays.asList(24L));
        // Tasks 4 and 5 share role 70, and a single new task for handler 24 is appended on that
        // role at status 20, as the fourth row below shows.
        SERVICE.addHandlerAfterStartProcess(tasks.stream().map(ExtendedDataEntity::new).collect(Collectors.toList()), handlers);
        assertEquals("[23, 23, 21, 24]", values("pbs_flowrutask", "handler.id"));
        assertEquals("[20, 20, 60, 20]", values("pbs_flowrutask", "taskstatus"));
        assertEquals("[70, 70, 71, 70]", values("pbs_flowrutask", "flowrurole.id"));

        // a role without handlers is found under the empty name; a disabled user is reported
        assertEquals("{=[73], Ann=[72], E1=[72]}", new TreeMap<>(SERVICE.queryNameOrNumRoleSetMap(Arrays.asList(72L, 73L))).toString());
        // Only user 22 has enable false, so it alone is returned.
        assertEquals("[22]", SERVICE.checkUserEnable(Arrays.asList(21L, 22L)).keySet().toString());
    }

    /**
     * Builds the evaluator list and the cross-evaluator list for activity 60 at node position 2,
     * over objects that are done with node 1.
     */
    @Test
    void evaluatorListsShowEachRoleAndEachCrossScoreNodeOfTheWaitingObjects() {
        // In the evaluator list, the employee's name is taken out of the process name, so "Ann
        // review" becomes " review". The handler shows as name(number), issethandler true and
        // false show as 是 and 否, and the job comes from perffilev's position, which is null for
        // Bob. In the cross list, Sales runs on flow A's cross-score node 61, where role set 90
        // gives Peer:Dan(D1). Node 62 is not cross-score and yields no row.
        Store.seedJson("{\"$refs\":{\"flowruproc\":\"pbs_flowruproc\",\"flowrunode\":\"pbs_flowrunode\","
                + "\"actevalobj\":\"epa_actevalobj\",\"perffile\":\"pmd_perffile\"}," + ACTIVITY
                + "\"epa_actevalobj\":["
                + "{\"id\":1,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"30\","
                + "\"employee\":{\"name\":\"Ann\",\"empnumber\":\"E1\"},\"perffile\":31,\"perffilev\":{\"position\":{\"name\":\"Clerk\"}},\"evalflow\":{\"id\":500},\"evalflowins\":{\"id\":800}},"
                + "{\"id\":2,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"30\","
                + "\"employee\":{\"name\":\"Bob\",\"empnumber\":\"E2\"},\"perffile\":32,\"evalflow\":{\"id\":501},\"evalflowins\":{\"id\":801}},"
                + "{\"id\":3,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"30\","
                + "\"employee\":{\"name\":\"Cy\"},\"evalflow\":{\"id\":500}}],"
                + "\"pmd_perffile\":[{\"id\":31,\"number\":\"F31\",\"position\":{\"name\":\"Clerk\"}},{\"id\":32,\"number\":\"F32\"}],"
                + "\"pbs_flowruproc\":[{\"id\":800,\"name\":\"Ann review\"},{\"id\":801,\"name\":\"Bob review\"}],"
                + "\"pbs_flowrunode\":[{\"id\":11,\"name\":\"Self\"},{\"id\":12,\"name\":\"Lead\"}],"
                + "\"pbs_flowrurole\":[{\"id\":70,\"activity\":60,\"flowruproc\":800,\"flowrunode\":11,\"name\":\"R1\",\"issethandler\":true,"
                + "\"turnoversort\":1,\"entryentity\":[{\"handlerid\":{\"id\":21,\"name\":\"Han\",\"number\":\"H1\"}}]},"
                + "{\"id\":71,\"activity\":60,\"flowruproc\":801,\"flowrunode\":12,\"name\":\"R2\",\"issethandler\":false,\"turnoversort\":2},"
                + "{\"id\":72,\"activity\":60,\"flowruproc\":800,\"flowrunode\":12,\"name\":\"X\",\"iscrossrole\":true}],"
                + "\"epa_actevalobjind\":[{\"id\":40,\"actevalobj\":1,\"indicator\":900,\"indctrname\":\"Sales\",\"employee\":{\"name\":\"Ann\"}},"
                + "{\"id\":41,\"actevalobj\":2,\"indicator\":901,\"indctrname\":\"Cost\",\"employee\":{\"name\":\"Bob\"}}],"
                + "\"pbs_workflow\":[{\"id\":500,\"name\":\"Flow A\",\"entryentity\":[{\"flowdefproc\":600}]},"
                + "{\"id\":501,\"name\":\"Flow B\",\"entryentity\":[{\"flowdefproc\":601}]}],"
                + "\"pbs_flowdefproc\":[{\"id\":600,\"nodeentry\":[{\"id\":61,\"nodename\":\"Cross A\",\"crossscore\":true},{\"id\":62}]},"
                + "{\"id\":601,\"nodeentry\":[{\"id\":63,\"nodename\":\"Cross B\",\"crossscore\":true}]}],"
                + "\"pbs_crossroleset\":[{\"id\":90,\"flowdefnode\":61,\"indicator\":900,\"turnoversort\":1,\"defroleid\":{\"rolename\":\"Peer\"},"
                + "\"entryentity\":[{\"handlerid\":{\"name\":\"Dan\",\"number\":\"D1\"}}]}]}");

        // one row per non-cross role of the objects' flows; the object without a flow instance gives none
        assertEquals("[Ann/ review/Self/Han(H1)/是/R1/1/Clerk, Bob/ review/Lead/null/否/R2/2/null]",
                SERVICE.getEvaluatorListData(60L, 2).stream().map(r -> r.getName() + "/" + r.getProcessName() + "/"
                        + r.getNodeName() + "/" + r.getHandle() + "/" + r.getIsSetHandler() + "/" + r.getRole() + "/"
                        + r.getTurnoversort() + "/" + r.getJob()).collect(Collectors.toList()).toString());
        // one row per cross indicator and cross-score node of its flow; an indicator nobody scores yet says so
        assertEquals("[Sales/Flow A/Cross A/Peer:Dan(D1)/是/Clerk, Cost/Flow B/Cross B/null/否/null]",
                SERVICE.getAcrossEvaluatorListData(60L, 2).stream().map(r -> r.getIndName() + "/" + r.getFlowName() + "/"
                        + r.getDefNodeName() + "/" + r.getEvalName() + "/" + r.getIsSetHandler() + "/" + r.getJob())
                        .collect(Collectors.toList()).toString());
    }

    /**
     * Builds an unsaved cross role set for definition node 61 and indicator 900, with the given
     * turnover position, role name and one handler user.
     */
    private static DynamicObject roleSet(long sort, String role, String name, String number) {
        DynamicObject set = new DynamicObject("pbs_crossroleset");
        set.set("flowdefnode", 61L);
        set.set("indicator", 900L);
        set.set("turnoversort", sort);
        DynamicObject defRole = new DynamicObject("pbs_flowdefrole");
        defRole.set("rolename", role);
        set.set("defroleid", defRole);
        DynamicObject handler = set.getDynamicObjectCollection("entryentity").addNew();
        DynamicObject user = new DynamicObject("bos_user");
        user.set("name", name);
        user.set("number", number);
        handler.set("handlerid", user);
        return set;
    }

    /**
     * Sets cross evaluators for one node and indicator, then reads them back by object indicator,
     * by handler and per task.
     */
    @Test
    void crossEvaluatorsAreSetAndReadPerCrossIndicatorAndTask() {
        // Relations 50 and 51 both pair task 4 with indicator 900. Relation 52 pairs task 5, whose
        // role 71 has rolestatus 40, with indicator 901. Role set 89 already exists for node 61
        // and indicator 900.
        Store.seedJson("{\"$refs\":{\"rutask\":\"pbs_flowrutask\",\"flowrurole\":\"pbs_flowrurole\"},"
                + "\"pbs_flowrurole\":[{\"id\":70,\"rolestatus\":\"30\",\"turnoversort\":1},{\"id\":71,\"rolestatus\":\"40\",\"turnoversort\":2}],"
                + "\"pbs_flowrutask\":[{\"id\":4,\"flowrurole\":70},{\"id\":5,\"flowrurole\":71}],"
                + "\"epa_rutaskindrelation\":[{\"id\":50,\"rutask\":4,\"indicator\":900},{\"id\":51,\"rutask\":4,\"indicator\":900},"
                + "{\"id\":52,\"rutask\":5,\"indicator\":901}],"
                + "\"epa_actevalobjind\":[{\"id\":40,\"actevalobj\":1,\"indicator\":900,\"indctrname\":\"Sales\",\"areaname\":\"KPI\"},"
                + "{\"id\":41,\"actevalobj\":2,\"indicator\":901,\"indctrname\":\"Cost\",\"areaname\":\"KPI\"}],"
                + "\"pbs_crossroleset\":[{\"id\":89,\"flowdefnode\":61,\"indicator\":900,\"turnoversort\":1,\"defroleid\":{\"rolename\":\"Old\"}}]}");

        // The sets are passed out of turnover order, sort 2 before sort 1.
        SERVICE.setCrossEvaluaties(new CrossScoreParamsBo(61L, Arrays.asList(900L),
                Arrays.asList(roleSet(2, "Boss", "Eve", "E5"), roleSet(1, "Peer", "Dan", "D1"))));
        // rounds in turnover order; the indicator nobody scores has no evaluator text
        Map<Long, String> evaluators = SERVICE.getEvaluatorMap(61L, new Object[]{40L, 41L});
        // Dan's sort 1 comes before Eve's sort 2; each is shown as role:name(number), and the two
        // are joined by ->. The Old set 89 does not appear, so the new sets take its place for
        // this node and indicator.
        assertEquals("{40=Peer:Dan(D1)->Boss:Eve(E5), 41=null}", new TreeMap<>(evaluators).toString());
        // Keys are handler names and numbers, each mapping to the object-indicator ids that
        // handler scores; indicator 41, which has no handler, sits under the empty key.
        assertEquals("{=[41], D1=[40], Dan=[40], E5=[40], Eve=[40]}",
                new TreeMap<>(SERVICE.getAcrossIds(new QFilter("actevalobj", "in", Arrays.asList(1L, 2L)), 61L)).toString());

        // one task per role and indicator, none whose role is finished
        assertEquals("[50]", ids(new ArrayList<>(SERVICE.getIndicatorTask(new Object[]{50L, 51L, 52L}))));
        // Task info is joined from relation to task, role and object indicator. Relation 52 is
        // reported even though its role has status 40, so that filter belongs to getIndicatorTask
        // alone.
        Map<Long, TaskCrossBo> info = SERVICE.queryTaskCrossInfo(Arrays.asList(50L, 52L));
        assertEquals("900 KPI Sales 4 30 1", info.get(50L).getIndicator() + " " + info.get(50L).getAreaName() + " "
                + info.get(50L).getIndicatorName() + " " + info.get(50L).getRutask() + " " + info.get(50L).getRoleStatus()
                + " " + info.get(50L).getRoleTurnoverSort());
        assertEquals("Cost 40 2", info.get(52L).getIndicatorName() + " " + info.get(52L).getRoleStatus() + " " + info.get(52L).getRoleTurnoverSort());
    }

    /**
     * Resets the evaluation of objects through the application service, then returns one object to
     * its current node.
     */
    @Test
    void resetEvaluationRewindsAndClearsScoresAndReturnDropsLaterNodeResults() {
        // Object 1's only evaluation process is 810 (workflowtype 2), and object 2 has none.
        // Object 3's flow instance sits on node 21, index 2 in pbs_flowrunode. Its node results
        // lie on nodes 20, 21 and 22, with indexes 1, 2 and 3.
        Store.seedJson("{\"$refs\":{\"flowrunode\":\"pbs_flowrunode\"}," + ACTIVITY
                + "\"epa_actevalobj\":["
                + "{\"id\":1,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":2,\"assessnode\":4,\"nodestatus\":\"20\","
                + "\"evalflowins\":5,\"sop\":80,\"fsop\":85,\"evalfinishtype\":\"1\"},"
                + "{\"id\":2,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":2,\"assessnode\":4,\"nodestatus\":\"20\"},"
                + "{\"id\":3,\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"nodeindex\":2,\"assessnode\":4,\"nodestatus\":\"30\","
                + "\"evalflowins\":{\"id\":820,\"currentnode\":{\"id\":21}},\"sop\":70}],"
                + "\"pbs_flowruproc\":[{\"id\":810,\"actevalobj\":1,\"workflowtype\":\"2\",\"currentnode\":21}],"
                + "\"pbs_flowrunode\":[{\"id\":20,\"index\":1},{\"id\":21,\"index\":2},{\"id\":22,\"index\":3}],"
                + "\"epa_objgenareains\":[{\"id\":900,\"areaactevalobj\":1,\"soz\":80,\"csoz\":80}],"
                + "\"epa_objgenareaind\":[{\"id\":901,\"instanceid\":900,\"evalmode\":\"10\",\"soi\":8,\"iecs\":9,\"ies\":10},"
                + "{\"id\":902,\"instanceid\":900,\"evalmode\":\"20\",\"soi\":5}],"
                + "\"epa_objaddsubareains\":[{\"id\":910,\"areaactevalobj\":1,\"soz\":3}],"
                + "\"epa_objaddsubareaind\":[{\"id\":911,\"instanceid\":910,\"soi\":1}],"
                + "\"epa_customarearecord\":[{\"id\":920,\"actevalobj\":1,\"customfield1\":\"x\"}],"
                + "\"epa_actevalobjrecord\":[{\"id\":71,\"actevalobj\":1,\"assessnode\":4},{\"id\":72,\"actevalobj\":1,\"assessnode\":1},"
                + "{\"id\":74,\"actevalobj\":3,\"assessnode\":4,\"nodestatus\":\"30\"}],"
                + "\"epa_objsetscorerecord\":[{\"id\":73,\"actevalobj\":1,\"assessnode\":4}],"
                + "\"epa_objgennoderes\":[{\"id\":61,\"actevalobj\":3,\"flowrunode\":20},{\"id\":62,\"actevalobj\":3,\"flowrunode\":21}],"
                + "\"epa_objaddsubnoderes\":[{\"id\":63,\"actevalobj\":3,\"flowrunode\":22}],"
                + "\"epa_objnoderes\":[{\"id\":64,\"actevalobj\":3,\"flowrunode\":20},{\"id\":65,\"actevalobj\":3,\"flowrunode\":22}]}");

        // the object without an evaluation process is refused and left as it is
        Map<Long, String> refused = new ActEvalObjManageApplicationService().resetEval(Arrays.asList(1L, 2L));
        assertEquals("[2]", refused.keySet().toString());
        DynamicObject reset = Store.get("epa_actevalobj", 1L);
        // Object 1 takes process 810 as its evalflowins and is put back at node 1, position 1,
        // with nodestatus 30 and assessstaus 20. Its scores and finish type are cleared.
        assertEquals("810 1 30 1 20 null null null", reset.get("evalflowins") + " " + reset.get("assessnode") + " "
                + reset.get("nodestatus") + " " + reset.get("nodeindex") + " " + reset.get("assessstaus") + " "
                + reset.get("sop") + " " + reset.get("fsop") + " " + reset.get("evalfinishtype"));
        assertEquals("4", Store.get("epa_actevalobj", 2L).getString("assessnode"));
        // Area and indicator scores are cleared, except for indicator 902, whose evalmode is 20
        // and which keeps its soi of 5.
        assertEquals("null null", Store.get("epa_objgenareains", 900L).get("soz") + " " + Store.get("epa_objgenareains", 900L).get("csoz"));
        assertEquals("[901:null, 902:5]", field("epa_objgenareaind", "soi"));
        assertEquals("[911:null]", field("epa_objaddsubareaind", "soi"));
        assertEquals("[920:null]", field("epa_customarearecord", "customfield1"));
        // Object 1's record for node 4 is deleted and its node 1 record is kept, along with object
        // 3's record. Object 1's score-setting record is deleted as well.
        assertEquals("[72, 74]", ids(Store.query("epa_actevalobjrecord", null)));
        assertEquals(0, Store.query("epa_objsetscorerecord", null).size());

        // a return puts the object back to evaluating and drops the results from its current node on
        SERVICE.returnEval(Arrays.asList(3L));
        DynamicObject returned = Store.get("epa_actevalobj", 3L);
        assertEquals("4 20 2 null", returned.get("assessnode") + " " + returned.get("nodestatus") + " "
                + returned.get("nodeindex") + " " + returned.get("sop"));
        // Results on nodes with index 2 or more are removed (62, 63 and 65), while 61 and 64 on
        // index 1 remain.
        assertEquals("[61] [] [64]", ids(Store.query("epa_objgennoderes", null)) + " "
                + ids(Store.query("epa_objaddsubnoderes", null)) + " " + ids(Store.query("epa_objnoderes", null)));
        // Object 3's record on node 4 goes from 30 back to 20.
        assertEquals("20", Store.get("epa_actevalobjrecord", 74L).getString("nodestatus"));
    }

    /**
     * Resets formulation, handles a send-back to formulation and resets an interview process.
     */
    @Test
    void formulationAndInterviewResetsRewindObjectsAndTheirIntermediateRows() {
        // Object 1 has formulation process 810 (workflowtype 1, procstatus 20). Its current node
        // 11 is also the node of both of instance 900's entries.
        Store.seedJson("{\"epa_actevalobj\":["
                + "{\"id\":1,\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"20\",\"formulateflowins\":5},"
                + "{\"id\":2,\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"20\"},"
                + "{\"id\":3,\"assessstaus\":\"20\",\"nodeindex\":1,\"assessnode\":1,\"nodestatus\":\"30\"}],"
                + "\"pbs_flowruproc\":[{\"id\":810,\"actevalobj\":1,\"workflowtype\":\"1\",\"procstatus\":\"20\",\"currentnode\":11},"
                + "{\"id\":830,\"actevalobj\":50,\"workflowtype\":\"3\",\"procstatus\":\"20\"}],"
                + "\"epa_objgenareains\":[{\"id\":900,\"areaactevalobj\":1,\"entryentity\":["
                + "{\"id\":1001,\"ispreinstall\":\"0\",\"iseditable\":\"0\",\"flowrutask\":{\"id\":4,\"flowrunode\":{\"id\":11}}},"
                + "{\"id\":1002,\"ispreinstall\":\"1\",\"iseditable\":\"0\",\"flowrutask\":{\"id\":4,\"flowrunode\":{\"id\":11}}}]}],"
                + "\"epa_actevalobjind\":[{\"id\":40,\"actevalobj\":1},{\"id\":41,\"actevalobj\":3},{\"id\":42,\"actevalobj\":9}],"
                + "\"epa_objimportscoreind\":[{\"id\":43,\"actevalobj\":1}],"
                + "\"epa_actevalobjrecord\":[{\"id\":71,\"actevalobj\":1,\"assessnode\":1},"
                + "{\"id\":72,\"actevalobj\":3,\"assessnode\":1,\"nodeindex\":1,\"nodestatus\":\"30\"}],"
                + "\"epa_interobj\":[{\"id\":50,\"interstatus\":\"20\",\"interflowins\":6}]}");

        // the object without a formulation process is refused; flow-made indicators become editable, preset ones not
        Map<Boolean, List<Long>> groups = new HashMap<>();
        groups.put(true, Arrays.asList(1L));
        groups.put(false, Arrays.asList(2L));
        // Objects are taken from both map keys. Object 2 has no formulation process and is the
        // only one in the validation map. Process 810 goes from procstatus 20 to 10.
        assertEquals("[2]", SERVICE.resetFormulate(groups).getValidateMap().keySet().toString());
        assertEquals("10", Store.get("pbs_flowruproc", 810L).getString("procstatus"));
        // Entry 1001 (ispreinstall 0) becomes editable, while 1002 (ispreinstall 1) stays at 0.
        assertEquals("[1, 0]", Store.get("epa_objgenareains", 900L).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("iseditable")).collect(Collectors.toList()).toString());

        // Maps object 1 to its new process, here the same 810.
        Map<Long, Long> newInstances = new HashMap<>();
        newInstances.put(1L, 810L);
        SERVICE.dealWithAfterResetFormulate(newInstances, false);
        // Object 1 returns to assessstaus 10, with its node fields cleared and formulateflowins
        // set from the map. Its object indicators, imported-score indicators and records are
        // deleted, while the rows of objects 3 and 9 remain.
        DynamicObject reset = Store.get("epa_actevalobj", 1L);
        assertEquals("10 null null null 810", reset.get("assessstaus") + " " + reset.get("assessnode") + " "
                + reset.get("nodestatus") + " " + reset.get("nodeindex") + " " + reset.get("formulateflowins"));
        assertEquals("[41, 42] [] [72]", ids(Store.query("epa_actevalobjind", null)) + " "
                + ids(Store.query("epa_objimportscoreind", null)) + " " + ids(Store.query("epa_actevalobjrecord", null)));

        // sent back to formulation: its formulated record becomes changing, the object formulating again
        new ActEvalObjManageApplicationService().dealWithAfterBaskFormulate(Arrays.asList(3L));
        // Object 3 goes back to node 1, position 1, with nodestatus 20 and assessstaus 20. Its
        // record 72 moves from 30 to 40, and its object indicator 41 is deleted.
        DynamicObject back = Store.get("epa_actevalobj", 3L);
        assertEquals("20 1 20 1", back.get("assessstaus") + " " + back.get("assessnode") + " " + back.get("nodestatus") + " " + back.get("nodeindex"));
        assertEquals("40", Store.get("epa_actevalobjrecord", 72L).getString("nodestatus"));
        assertEquals("[42]", ids(Store.query("epa_actevalobjind", null)));

        // The interview object is reset under the true key and then bound to process 830.
        // Afterwards it is at interstatus 10 and points to 830, and process 830 has gone from
        // procstatus 20 back to 10.
        Map<Boolean, List<Long>> interviews = new HashMap<>();
        interviews.put(true, Arrays.asList(50L));
        SERVICE.resetInterviewPro(interviews);
        Map<Long, Long> interviewInstances = new HashMap<>();
        interviewInstances.put(50L, 830L);
        SERVICE.dealWithAfterResetInterview(interviewInstances);
        assertEquals("10 830 10", Store.get("epa_interobj", 50L).get("interstatus") + " "
                + Store.get("epa_interobj", 50L).get("interflowins") + " " + Store.get("pbs_flowruproc", 830L).get("procstatus"));
    }

    /**
     * Builds an unsaved coorganizer record for activity 60. business is a comma-wrapped code list,
     * and thisbusiness takes the element after the leading comma: ",2,3," splits into "", "2",
     * "3", so thisbusiness is "2". Each id given becomes one coorganizer row.
     */
    private static DynamicObject coorganizer(long authorized, String business, long... coorganizers) {
        DynamicObject record = new DynamicObject("epa_cooporganizer");
        record.set("activity", 60L);
        DynamicObject user = new DynamicObject("bos_user");
        user.set("id", authorized);
        record.set("authorized", user);
        record.set("business", business);
        record.set("thisbusiness", business.split(",")[1]);
        for (long id : coorganizers) {
            record.getDynamicObjectCollection("coorganizer").addNew().set("fbasedataid_id", id);
        }
        return record;
    }

    /**
     * Checks coorganizer duplicates, saves and counts records, lists cooperators and copies
     * attachments.
     */
    @Test
    void coorganizersAreCheckedSavedListedAndShareTheirAttachments() {
        // Records 90 and 91 belong to user 21, for businesses 1 and 2 within ",1,2,", each with
        // sourceid 0. Record 92 belongs to user 24, for business 1. The $meta labels are what the
        // messages show.
        Store.seedJson("{\"$meta\":{\"epa_cooporganizer\":{\"combos\":{\"thisbusiness\":{\"1\":\"Formulation\",\"2\":\"Evaluation\"}}}},"
                + "\"epa_cooporganizer\":["
                + "{\"id\":90,\"activity\":60,\"authorized\":{\"id\":21},\"thisbusiness\":\"1\",\"business\":\",1,2,\",\"sourceid\":0,"
                + "\"coorganizer\":[{\"fbasedataid_id\":22},{\"fbasedataid_id\":23}]},"
                + "{\"id\":91,\"activity\":60,\"authorized\":{\"id\":21},\"thisbusiness\":\"2\",\"business\":\",1,2,\",\"sourceid\":0},"
                + "{\"id\":92,\"activity\":60,\"authorized\":{\"id\":24},\"thisbusiness\":\"1\",\"business\":\",1,\",\"sourceid\":0}],"
                + "\"bos_attachment\":[{\"id\":80,\"fbilltype\":\"epa_cooporganizer\",\"finterid\":\"90\",\"name\":\"plan.docx\"}]}");

        // A user named as coorganizer of their own authorization gets the first message.
        assertEquals("协办人不能是授权人本人，请重新设置。", SERVICE.checkDupCoorganizer(coorganizer(21, ",2,3,", 21)));
        // User 21 already has record 91 for business 2, so a new ",2,3," record conflicts with it.
        // The message ends with that business's label, Evaluation.
        assertEquals("授权人已授权Evaluation", SERVICE.checkDupCoorganizer(coorganizer(21, ",2,3,", 22)));
        // User 25 has no record, so the check returns an empty string.
        assertEquals("", SERVICE.checkDupCoorganizer(coorganizer(25, ",2,", 22)));
        SERVICE.saveCoorganizer(new DynamicObject[]{coorganizer(25, ",2,", 22)});
        // The saved record joins the three seeded ones.
        assertEquals(4, SERVICE.countCoorganizerByActivityId(60L));
        // Each authorizer maps to the coorganizer ids of its business 1 record; user 24's record
        // has none, which gives an empty list.
        assertEquals("{21=[22, 23], 24=[]}", new TreeMap<>(SERVICE.getCooperator(60L, Arrays.asList(21L, 24L), "1")).toString());

        // the record's attachment is copied to the authorizer's record of the other business, once
        SERVICE.syncAttach(Store.get("epa_cooporganizer", 90L));
        SERVICE.syncAttach(Store.get("epa_cooporganizer", 90L));
        // Both of user 21's records now carry sourceid 90, and the second call adds nothing. The
        // other two records keep no source.
        assertEquals("[90, 90, 0, 0]", values("epa_cooporganizer", "sourceid").replace("null", "0"));
        assertEquals("[90:plan.docx, 91:plan.docx]", Store.query("bos_attachment", null).stream()
                .map(r -> r.get("finterid") + ":" + r.get("name")).collect(Collectors.toList()).toString());
    }

    /**
     * Resets hand-picked summary rules to the activity's rule, then maps levels through the form
     * or the workflow.
     */
    @Test
    void summaryRuleIsResetToTheDefaultAndLevelsAreMapped() {
        // Activity 1 runs in period 2024Q4 under rule 90, whose only entry is timetag Q4 at weight
        // 100. Both objects carry a hand-picked rule 91 (Q3). Level scheme 40 splits at 80 between
        // seq 1 and seq 2.
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":1,\"scheme\":{\"id\":70},\"assessform\":{\"id\":20},\"perfworkflow\":{\"id\":50},"
                + "\"mprule\":{\"id\":90},\"year\":\"2024-01-01\",\"period\":\"2024Q4\"}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"ismplevelexchange\":true,\"mplevelset\":\"1\",\"sumperflevel\":{\"id\":41},"
                + "\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":5},\"isshow\":true}]},"
                + "{\"id\":51,\"mplevelset\":\"2\",\"sumperflevel\":{\"id\":41},"
                + "\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":false},{\"node\":{\"id\":5},\"isshow\":true}]}],"
                + "\"epa_assessform\":[{\"id\":20,\"scoresystem\":{\"id\":31,\"maxscore\":100},\"sumperflevel\":{\"id\":40}}],"
                + "\"pbs_perflevel\":[{\"id\":40,\"entryentity\":[{\"seq\":1,\"levelname\":\"A\"},{\"seq\":2,\"levelname\":\"B\"}],"
                + "\"scoremapentryentity\":[{\"scoresystem\":{\"id\":31},\"levelscoremap\":\"10\","
                + "\"scoresubentryentity\":[{\"seq\":\"1\",\"minscore\":80,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":\"2\",\"maxscore\":80,\"scoremaxoperation\":\"10\"}]}]},"
                + "{\"id\":41,\"entryentity\":[{\"seq\":2,\"levelname\":\"Good\"}]}],"
                + "\"epa_mprule\":[{\"id\":90,\"mpmode\":\"10\",\"erdealrule\":\"10\",\"entryentity\":[{\"timetag\":\"Q4\",\"weight\":100}]},"
                + "{\"id\":91,\"mpmode\":\"10\",\"erdealrule\":\"10\",\"entryentity\":[{\"timetag\":\"Q3\",\"weight\":100}]}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":101,\"activity\":1,\"employee\":{\"id\":7},\"iscurperiod\":true,\"sop\":90,\"lop\":\"1\","
                + "\"ismprmodify\":true,\"mprsource\":1,\"mprule\":{\"id\":91},\"mprealrule\":{\"id\":91}},"
                + "{\"id\":102,\"activity\":1,\"employee\":{\"id\":8},\"iscurperiod\":true,\"sop\":70,\"lop\":\"2\","
                + "\"ismprmodify\":true,\"mprsource\":1,\"mprule\":{\"id\":91}}]}");

        // the hand-picked rule is dropped and the activity's rule sums the objects again
        assertEquals(2, SERVICE.resetDefaultRule(Arrays.asList(101L, 102L)).getTotalCount());
        DynamicObject ann = Store.get("epa_actevalobj", 101L);
        // Object 101 loses its modified flag and its picked rule, and takes mprsource 2 and the
        // activity's rule 90 as its real rule.
        assertEquals("false 2 null 90", ann.get("ismprmodify") + " " + ann.get("mprsource") + " " + ann.get("mprule") + " " + ann.get("mprealrule"));
        // With Q4 weighted 100, the summary score is the object's own sop of 90. Level 1 agrees
        // both with its lop and with seq 1 of scheme 40, whose minscore is 80.
        assertEquals("90 1", ann.getBigDecimal("mpsop").stripTrailingZeros().toPlainString() + " " + ann.get("mplop"));
        // Object 102's sop of 70 is below 80, and its level is 2.
        assertEquals("2", Store.get("epa_actevalobj", 102L).getString("mplop"));

        // the level name comes from the form's level scheme or the workflow's; no level gives no name
        assertEquals("B", SERVICE.mplopMapping(50L, 20L, "2"));
        assertEquals("Good", SERVICE.mplopMapping(51L, 20L, "2"));
        assertEquals("", SERVICE.mplopMapping(50L, 20L, ""));
        // The results differ between workflows 50 and 51, which differ in ismplevelexchange and
        // mplevelset.
        assertEquals("false true", SERVICE.isDependentSummary(50L) + " " + SERVICE.isDependentSummary(51L));
        // Node 1 is in workflow 51 but hidden, so it does not count, while node 5 is shown.
        assertEquals("false true", SERVICE.isHaveTargetNode(51L, 1L) + " " + SERVICE.isHaveTargetNode(51L, 5L));
    }

    /**
     * Copies the final score system and level scheme from the form of each activity's execute
     * scheme onto the activity's objects.
     */
    @Test
    void finalScoreSystemsAndLevelsAreCopiedFromTheSchemesForm() {
        // Activity 61's scheme points at form 21, which has no row.
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":60,\"executescheme\":{\"id\":70}},{\"id\":61,\"executescheme\":{\"id\":71}}],"
                + "\"epa_executescheme\":[{\"id\":70,\"assessform\":{\"id\":20}},{\"id\":71,\"assessform\":{\"id\":21}}],"
                + "\"epa_assessform\":[{\"id\":20,\"scoresystem\":{\"id\":31},\"sumperflevel\":{\"id\":40}}],"
                + "\"epa_actevalobj\":[{\"id\":1,\"activity\":60},{\"id\":2,\"activity\":60},{\"id\":3,\"activity\":61},"
                + "{\"id\":4,\"activity\":60,\"fsopscoresystem\":{\"id\":32},\"cfsopscoresystem\":{\"id\":32}}]}");

        SERVICE.synFsopAndCfsop();
        // object 3's scheme has no form and object 4 already has its systems: both stay as they are
        assertEquals("[1:31, 2:31, 3:null, 4:32]", field("epa_actevalobj", "cfsopscoresystem.id"));
        // Object 4's level also stays null, so an object whose score systems are already set is
        // passed over entirely.
        assertEquals("[1:40, 2:40, 3:null, 4:null]", field("epa_actevalobj", "cfloplevel.id"));
    }
}
