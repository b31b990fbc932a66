package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;

class ActEvalObjManageDomainServiceTest {

    private static final ActEvalObjManageDomainService SERVICE = new ActEvalObjManageDomainService();

    /** An activity (60) whose workflow (70) shows the formulation (1) and evaluation (4) nodes. */
    private static final String ACTIVITY = "\"epa_activity\":[{\"id\":60,\"activitystatus\":\"20\",\"perfworkflow\":{\"id\":70}},{\"id\":61}],"
            + "\"epa_perfworkflow\":[{\"id\":70,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},{\"node\":{\"id\":4},\"isshow\":true}]}],";

    private static String ids(List<DynamicObject> rows) {
        return rows.stream().map(r -> String.valueOf(r.getLong("id"))).collect(Collectors.toList()).toString();
    }

    private static String field(String entity, String field) {
        return Store.query(entity, null).stream().map(r -> r.getLong("id") + ":" + r.get(field))
                .collect(Collectors.toList()).toString();
    }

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

        Map<Long, ActObjStatBo> stats = new ActEvalObjManageApplicationService().countActObjStatusByActivityIds(Arrays.asList(60L, 61L));
        assertEquals(1, stats.get(60L).getJoined());
        assertEquals(2, stats.get(61L).getJoined());

        // node 2's to-do count takes node 1's finished object too; the exited object counts only as exited
        DynamicObjectCollection nodes = new DynamicObjectCollection();
        nodes.addNew();
        nodes.addNew();
        assertEquals("{1=1, 2=2, all=5, completed=1, coorCount=1, exited=1, haveInHand=3, joined=1}",
                new TreeMap<>(SERVICE.queryJoinInCountByActId(60L, nodes)).toString());

        // on the last node of a running activity the finished label counts the completed objects
        assertEquals("{evaluatedap=1, evaluatingap=1, tobeevaluatedap=1}",
                new TreeMap<>(SERVICE.queryNodeCountByActId(60L, 2, 4L)).toString());
        assertEquals("{formulatedap=1, formulatingap=1, tobeformulatedap=0}",
                new TreeMap<>(SERVICE.queryNodeCountByActId(60L, 1, 1L)).toString());
    }

    @Test
    void objectsAreSplitByFlowAndByNodeDefinition() {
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
        Map<Long, List<DynamicObject>> byNodeDef = SERVICE.queryEvaObjByFlow(500L, 60L);
        assertEquals("[5, 6]", ids(byNodeDef.get(5L)));
        assertEquals("[7]", ids(byNodeDef.get(6L)));
        // an object with no formulation flow is not counted under any flow
        assertEquals("{600=1}", SERVICE.queryTobeFormulateFlowsMap(60L).toString());
    }

    @Test
    void objectsAreAddedRegroupedAndExitedAndTheirProcessEnded() {
        Store.seedJson("{\"epa_activity\":[{\"id\":60,\"period\":\"2026Q1\"}],"
                + "\"epa_actevalobj\":[{\"id\":1,\"activity\":{\"id\":60},\"perffile\":{\"id\":301},\"assessstaus\":\"20\"},"
                + "{\"id\":2,\"activity\":{\"id\":60},\"perffile\":{\"id\":303},\"assessstaus\":\"20\"}],"
                + "\"pss_todomsg\":[{\"id\":40,\"objnumber\":\"1\",\"status\":\"1\"},{\"id\":41,\"objnumber\":\"2\",\"status\":\"1\"}],"
                + "\"pbs_flowruproc\":[{\"id\":800,\"actevalobj\":1,\"procstatus\":\"10\"}]}");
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
        List<DynamicObject> objects = Store.query("epa_actevalobj", null);
        assertEquals("[301, 303, 302]", objects.stream().map(r -> r.getLong("perffile.id")).collect(Collectors.toList()).toString());
        long added = objects.get(2).getLong("id");
        assertEquals("10", objects.get(2).getString("assessstaus"));

        // an id without an object is passed over
        SERVICE.updateAssessObjGroup(60L, 7L, new Object[]{1L, added, 9999L});
        assertEquals("[1:7, 2:null, " + added + ":7]", field("epa_actevalobj", "assgroup"));

        DynamicObject exited = SERVICE.queryActivityEvaluationObjectById(1L);
        exited.set("assessstaus", "40");
        SERVICE.exitObject(new DynamicObject[]{exited});
        SERVICE.endProcess(800L);
        assertEquals("40", Store.get("epa_actevalobj", 1L).getString("assessstaus"));
        assertEquals("[40:2, 41:1]", field("pss_todomsg", "status"));
        assertEquals("20", Store.get("pbs_flowruproc", 800L).getString("procstatus"));
    }
}
