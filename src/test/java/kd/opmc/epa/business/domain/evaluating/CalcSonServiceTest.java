/*
 * Seeds the in-memory store with one node's roles, tasks and indicator score records, runs the
 * node score calculation for node 601, and reads back the per-indicator rows it leaves in
 * epa_objgennoderes. The expected values show that each indicator's score is a sum of role
 * averages weighted by role weight, and they also show which records the calculation skips.
 */
package kd.opmc.epa.business.domain.evaluating;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.evaluating.service.CalcSonService;
import kd.opmc.epa.common.constants.AssessRuleConstants;

class CalcSonServiceTest {

    @Test
    void indicatorNodeScoresAreRoleWeightedAverages() {
        // Node 601 has roles 701 (weight 60) and 702 (weight 40). Indicator 901: role 701 scored
        // 80 and 90 and left one record unscored, role 702 scored 70; indicator 902: role 701 scored 100, while the score of
        // role 702 comes from a task still pending. A plus/minus record and an old result of the
        // node are in the store too.
        Store.seedJson("{\"$refs\":{\"flowrutask\":\"pbs_flowrutask\"},"
                + "\"pbs_flowrurole\":[{\"id\":701,\"flowrunode\":601,\"roleweight\":60},"
                + "{\"id\":702,\"flowrunode\":601,\"roleweight\":40}],"
                + "\"pbs_flowrutask\":[" + task(801, 701, "30") + "," + task(802, 701, "30") + ","
                + task(803, 702, "30") + "," + task(804, 702, "20") + "],"
                + "\"epa_evalbaseareainedit\":[" + record(1, 801, 701, 901, 80, "epa_normalconf") + ","
                + record(2, 802, 701, 901, 90, "epa_normalconf") + "," + record(3, 803, 702, 901, 70, "epa_normalconf") + ","
                + record(4, 801, 701, 902, 100, "epa_normalconf") + "," + record(5, 804, 702, 902, 10, "epa_normalconf") + ","
                + record(6, 801, 701, 903, 5, "epa_plusminusconf") + "," + record(7, 802, 701, 901, null, "epa_normalconf") + "],"
                + "\"epa_objgennoderes\":[{\"id\":50,\"flowrunode\":601,\"indicator\":999,\"son\":1}]}");

        // Record 6 is stored under the plus/minus configuration entity for indicator 903, and the
        // size check below requires that it yields no result row.
        CalcSonService.getInstance().calcSON(601L, AssessRuleConstants.NORM_INDCTR_AREA_PK);

        Map<Long, BigDecimal> sonByIndicator = new HashMap<>();
        for (DynamicObject nodeRes : Store.query("epa_objgennoderes", null)) {
            assertEquals(601L, nodeRes.getLong("flowrunode"));
            assertEquals(77L, nodeRes.getLong("area"));
            sonByIndicator.put(nodeRes.getLong("indicator"), nodeRes.getBigDecimal("son"));
        }
        // Exactly two rows remain, so the seeded result for indicator 999 must no longer be among
        // them after the call.
        assertEquals(2, sonByIndicator.size());
        // Role 701 averages 80 and 90 to 85 because the unscored record 7 is left out rather than
        // counted as zero: 85 x 60% + 70 x 40% = 51 + 28 = 79.
        assertEquals(0, new BigDecimal("79").compareTo(sonByIndicator.get(901L)));
        // Only role 701 counts here because task 804 is pending: 100 x 60% = 60, so the pending
        // role's 40% is not moved onto the other role.
        assertEquals(0, new BigDecimal("60").compareTo(sonByIndicator.get(902L)));
    }

    private static String task(long id, long role, String status) {
        return "{\"id\":" + id + ",\"flowrunode\":601,\"flowrurole\":" + role + ",\"taskstatus\":\"" + status
                + "\",\"iscotask\":false}";
    }

    /**
     * Leaves soe out of the JSON when it is null, which makes record 7 an unscored record; every
     * record is in area 77 for evaluation object 11.
     */
    private static String record(long id, long task, long role, long indicator, Integer soe, String conf) {
        return "{\"id\":" + id + ",\"flowrutask\":" + task + ",\"flowrurole\":" + role + ",\"indicator\":" + indicator
                + (soe == null ? "" : ",\"soe\":" + soe) + ",\"area\":77,\"actevalobj\":11,\"areaconfentity\":\"" + conf + "\"}";
    }
}
