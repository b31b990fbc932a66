/*
 * Drives the evaluation result calculation over a seeded activity, assessment form, flow process,
 * nodes, roles and tasks, then checks the scores and levels written onto evaluation objects, node
 * results, indicator instances and area instances. The first test uses the batch entry point and
 * waits with Pools.awaitAll before it reads the store. The second test calls the node step and the
 * process step one at a time and reads the results right away. Both tests share the FORM fragment
 * for activity 1. They expect role-weighted averages inside a node and node-weighted sums across
 * nodes.
 */
package kd.opmc.epa.business.domain.evaluating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Pools;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;

class EvalResultCalcDomainServiceTest {

    /**
     * Activity 1 uses form 3: sum of the indicator scores, results limited to 0..100, one decimal,
     * levels of perf level 40 ("1" from 90, "2" from 80, "3" below).
     */
    private static final String FORM = "\"$refs\":{\"flowrutask\":\"pbs_flowrutask\",\"activity\":\"epa_activity\"},"
            + "\"epa_activity\":[{\"id\":1,\"assessform\":3}],"
            + "\"epa_assessform\":[{\"id\":3,\"scorecalcway\":\"10\",\"evasumlimit\":\"30\",\"limitmaxscore\":100,"
            + "\"limitminscore\":0,\"scoresystem\":{\"id\":1,\"maxscore\":100,\"minscore\":0},\"consistentwitharea\":\"1\","
            + "\"numaccuracy\":\"1\",\"scaletype\":\"30\",\"sumperflevel\":{\"id\":40}}],"
            + "\"pbs_perflevel\":[{\"id\":40,\"scoremapentryentity\":[{\"scoresystem\":{\"id\":1},\"levelscoremap\":\"10\","
            + "\"scoresubentryentity\":[{\"seq\":\"1\",\"minscore\":90,\"scoreminoperation\":\"20\"},"
            + "{\"seq\":\"2\",\"maxscore\":90,\"scoremaxoperation\":\"10\",\"minscore\":80,\"scoreminoperation\":\"20\"},"
            + "{\"seq\":\"3\",\"maxscore\":80,\"scoremaxoperation\":\"10\"}]}]}],";

    @Test
    void batchRefreshWritesScoresOfFinishedNodes() throws InterruptedException {
        // Object 11 finished its only node 601 (roles 701 and 702 weighted 60/40, scores 80, 90
        // and 70). Object 12 finished node 611 (score 95) but its last node 612 is still running,
        // so it gets a node result and no overall score yet.
        Store.seedJson("{" + FORM
                + "\"epa_actevalobj\":[{\"id\":11,\"activity\":1},{\"id\":12,\"activity\":1}],"
                + "\"pbs_flowruproc\":[{\"id\":500,\"actevalobj\":11},{\"id\":510,\"actevalobj\":12}],"
                + "\"pbs_flowrunode\":[" + node(601, 1, 100, 1040, false) + "," + node(611, 510, 1, 50, 1040, false, "30") + ","
                + node(612, 510, 2, 50, 1040, false, "20") + "],"
                + "\"pbs_flowrurole\":[{\"id\":701,\"flowrunode\":601,\"roleweight\":60},"
                + "{\"id\":702,\"flowrunode\":601,\"roleweight\":40},{\"id\":711,\"flowrunode\":611,\"roleweight\":100}],"
                + "\"pbs_flowrutask\":[" + task(801, 601, 701) + "," + task(802, 601, 701) + "," + task(803, 601, 702) + ","
                + task(811, 510, 611, 711) + "],"
                + "\"epa_evalsumareains\":[{\"id\":21,\"flowrutask\":801,\"ose\":80},{\"id\":22,\"flowrutask\":802,\"ose\":90},"
                + "{\"id\":23,\"flowrutask\":803,\"ose\":70},{\"id\":24,\"flowrutask\":811,\"ose\":95}]}");

        // Pools.awaitAll blocks until the pooled work of the batch call is done, so the assertions
        // read its finished results.
        EvalResultCalcDomainService.getInstance().calcEvalResult(Arrays.asList(11L, 12L));
        Pools.awaitAll();

        // 85 x 60% + 70 x 40%
        DynamicObject finished = Store.get("epa_actevalobj", 11L);
        assertEquals(0, new BigDecimal("79").compareTo(finished.getBigDecimal("atcs")));
        // equals also compares scale, and the form rounds to one decimal, so the stored value must
        // be 79.0, not 79.
        assertEquals(new BigDecimal("79.0"), finished.getBigDecimal("sop"));
        // 79 is below 80, the lower bound of level "2" in perf level 40, so the level is "3".
        assertEquals("3", finished.getString("lop"));
        assertEquals(Boolean.FALSE, finished.get("isincalc"));
        DynamicObject running = Store.get("epa_actevalobj", 12L);
        // Node 612 still has status "20", so no overall score is written, yet the calculation flag
        // is cleared just as for object 11.
        assertNull(running.get("atcs"));
        assertEquals(Boolean.FALSE, running.get("isincalc"));
        // One node result is for node 601 of object 11 and one is for the finished node 611 of
        // object 12; the running node 612 gets none.
        assertEquals(2, Store.query("epa_objnoderes", null).size());
        DynamicObject nodeRes = Store.query("epa_objnoderes", new QFilter[]{new QFilter("flowrunode", "=", 611L)}).get(0);
        // Role 711 has weight 100 and a single score of 95, so the node score equals that score.
        assertEquals(0, new BigDecimal("95").compareTo(nodeRes.getBigDecimal("sont")));
    }

    @Test
    void nodeAndProcessResults() {
        // Object 11 runs process 500: summary node 601 (weight 40) where role 701 gave 80 and 90,
        // cross node 602 (weight 60) scored per indicator, and formulate node 603.
        Store.seedJson("{" + FORM
                + "\"epa_actevalobj\":[{\"id\":11,\"activity\":1,\"areaentry\":[{\"areareg\":{\"id\":2},\"areains\":77}]}],"
                + "\"epa_objgenareains\":[{\"id\":77,\"areaconf\":{\"id\":5,\"ispartin\":true}}],"
                + "\"epa_objgenareaind\":[{\"id\":901,\"instanceid\":77},{\"id\":902,\"instanceid\":77}],"
                + "\"pbs_flowruproc\":[{\"id\":500,\"actevalobj\":11}],"
                + "\"pbs_flowrunode\":[" + node(601, 1, 40, 1040, false) + "," + node(602, 2, 60, 1040, true) + ","
                + node(603, 0, 0, 1010, false) + "],"
                + "\"pbs_flowrurole\":[{\"id\":701,\"flowrunode\":601,\"roleweight\":100},"
                + "{\"id\":711,\"flowrunode\":602,\"roleweight\":100}],"
                + "\"pbs_flowrutask\":[" + task(801, 601, 701) + "," + task(802, 601, 701) + "," + task(811, 602, 711) + "],"
                + "\"epa_evalsumareains\":[{\"id\":21,\"flowrutask\":801,\"ose\":80},{\"id\":22,\"flowrutask\":802,\"ose\":90}],"
                + "\"epa_evalbaseareainedit\":[" + record(31, 801, 701, 901, 60) + "," + record(32, 801, 701, 902, 20) + ","
                + record(33, 811, 711, 901, 50) + "," + record(34, 811, 711, 902, 30) + "]}");
        EvalResultCalcDomainService service = EvalResultCalcDomainService.getInstance();

        // Node 603 has node type 1010, and the size check below shows that this call leaves no
        // node result for it.
        service.calcRuNodeResult(603L, 11L);
        service.calcRuNodeResult(601L, 11L);
        // Node 602 was not passed to calcRuNodeResult, so its node result, like the indicator,
        // area and object totals below, comes from this process step.
        service.calcRuProcResult(602L, 500L, 11L);

        Map<Long, BigDecimal> sontByNode = new HashMap<>();
        for (DynamicObject nodeRes : Store.query("epa_objnoderes", null)) {
            sontByNode.put(nodeRes.getLong("flowrunode"), nodeRes.getBigDecimal("sont"));
        }
        assertEquals(2, sontByNode.size());
        // Node 601 takes its score from the summary records, (80 + 90) / 2 = 85 at role weight
        // 100, and not from the indicator records of task 801, which add up to 80.
        assertEquals(0, new BigDecimal("85").compareTo(sontByNode.get(601L)));
        // Cross node 602 is scored per indicator, and the form sums those scores: 50 + 30 = 80.
        assertEquals(0, new BigDecimal("80").compareTo(sontByNode.get(602L)));
        // Indicator scores over both nodes: 60 x 40% + 50 x 60% and 20 x 40% + 30 x 60%.
        assertEquals(0, new BigDecimal("54").compareTo(Store.get("epa_objgenareaind", 901L).getBigDecimal("iecs")));
        assertEquals(0, new BigDecimal("26").compareTo(Store.get("epa_objgenareaind", 902L).getBigDecimal("soi")));
        // The area instance score is the sum of its two indicator scores: 54 + 26 = 80.
        assertEquals(0, new BigDecimal("80").compareTo(Store.get("epa_objgenareains", 77L).getBigDecimal("soz")));
        // Overall: 85 x 40% + 80 x 60%.
        DynamicObject evalObj = Store.get("epa_actevalobj", 11L);
        assertEquals(0, new BigDecimal("82").compareTo(evalObj.getBigDecimal("atcs")));
        assertEquals(new BigDecimal("82.0"), evalObj.getBigDecimal("fsop"));
        // A score of 82 lies from 80 up to 90, which gives level "2".
        assertEquals("2", evalObj.getString("flop"));
        // Score system 1 is the scoresystem of assessment form 3.
        assertEquals(1L, evalObj.getLong("fsopscoresystem"));
    }

    private static String node(long id, int index, int weight, long nodeType, boolean cross) {
        return node(id, 500, index, weight, nodeType, cross, "30");
    }

    /**
     * Derives the flow node definition id as id - 540, so node 601 gets definition 61; the short
     * overload fixes the process to 500 and the status to "30".
     */
    private static String node(long id, long proc, int index, int weight, long nodeType, boolean cross, String status) {
        return "{\"id\":" + id + ",\"flowruproc\":" + proc + ",\"index\":" + index + ",\"nodeweight\":" + weight
                + ",\"nodestatus\":\"" + status + "\",\"flownodedef\":{\"id\":" + (id - 540) + ",\"nodetype\":{\"id\":"
                + nodeType + "},\"crossscore\":" + cross + "}}";
    }

    private static String task(long id, long node, long role) {
        return task(id, 500, node, role);
    }

    /**
     * Every task is stored with status "30" and iscotask false; the short overload places it in
     * process 500.
     */
    private static String task(long id, long proc, long node, long role) {
        return "{\"id\":" + id + ",\"flowruproc\":" + proc + ",\"flowrunode\":" + node + ",\"flowrurole\":" + role
                + ",\"taskstatus\":\"30\",\"iscotask\":false}";
    }

    /**
     * Every record is in area 77 and process 500 for object 11, under the normal indicator
     * configuration entity.
     */
    private static String record(long id, long task, long role, long indicator, int soe) {
        return "{\"id\":" + id + ",\"flowrutask\":" + task + ",\"flowrurole\":" + role + ",\"indicator\":" + indicator
                + ",\"soe\":" + soe + ",\"area\":77,\"actevalobj\":11,\"flowruproc\":500,\"areaconfentity\":\"epa_normalconf\"}";
    }
}
