/*
 * Tests that filing evaluation objects writes numbered performance results and that cycle types
 * are found from period text. savePerfResult reads the activity, form, workflow, level and rule
 * grade for activity 1, skips the exited object, and writes one epa_performanceresult per
 * remaining object. Each result holds a level entry and overall entries built from completed
 * summary and adjustment tasks. getCycleTypeId picks a hbss_cycletype by the shape of the period
 * text, for one period or for a list.
 */
package kd.opmc.epa.business.domain.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

class PerfResultDomainServiceTest {

    @Test
    void filedObjectsGetNumberedResultsWithLevelAndOverallEntries() {
        // The code rule for epa_performanceresult has prefix "PR" and seq 0, so numbering starts
        // at PR0001. Level 40's rule map links grade levels 1 and 2 to the G1 and G2 entries of
        // rule grade 91.
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"assessform\":{\"id\":20},\"perfworkflow\":{\"id\":50},"
                + "\"scheme\":{\"id\":70,\"cycletype\":{\"id\":80}},\"year\":\"2024-01-01\",\"period\":\"2024Q1\"}],"
                + "\"epa_assessform\":[{\"id\":20,\"numaccuracy\":\"1\",\"scoresystem\":{\"id\":31},\"sumperflevel\":{\"id\":40}}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":5},\"isshow\":true}]}],"
                + "\"pmd_perffile\":[{\"id\":201},{\"id\":202},{\"id\":203}],"
                + "\"pbs_perflevel\":[{\"id\":40,\"entryentity\":[{\"levelname\":\"A\"},{\"levelname\":\"B\"}],"
                + "\"rulemapentryentity\":[{\"rulegrade\":{\"id\":91},\"rulesubentryentity\":[{\"rulegradelevel\":1},{\"rulegradelevel\":2}]}]}],"
                + "\"epa_rulegrade\":[{\"id\":91,\"gradeconfigentry\":[{\"rulegrade\":\"G1\"},{\"rulegrade\":\"G2\"}]}],"
                + "\"pbs_flowrurole\":[{\"id\":61,\"roletype\":{\"id\":62}}],"
                + "\"bos_coderule\":[{\"id\":99,\"entity\":\"epa_performanceresult\",\"prefix\":\"PR\",\"seq\":0}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":101,\"activity\":1,\"assessstaus\":\"20\",\"iscurperiod\":true,\"perffile\":{\"id\":301},"
                + "\"perffilev\":{\"id\":201,\"employee\":{\"id\":7,\"name\":\"Ann\"}},\"employee\":{\"id\":7},"
                + "\"fsop\":88.46,\"flop\":\"1\",\"floplevel\":{\"id\":40}},"
                + "{\"id\":102,\"activity\":1,\"assessstaus\":\"30\",\"iscurperiod\":true,\"perffile\":{\"id\":302},"
                + "\"perffilev\":{\"id\":202,\"employee\":{\"id\":8,\"name\":\"Bob\"}},\"employee\":{\"id\":8},"
                + "\"fsop\":71,\"flop\":\"2\",\"floplevel\":{\"id\":40}},"
                + "{\"id\":103,\"activity\":1,\"assessstaus\":\"40\",\"iscurperiod\":true,\"perffile\":{\"id\":303},"
                + "\"perffilev\":{\"id\":203,\"employee\":{\"id\":9,\"name\":\"Cid\"}},\"employee\":{\"id\":9},"
                + "\"fsop\":60,\"flop\":\"2\",\"floplevel\":{\"id\":40}}],"
                + "\"epa_objsumareains\":["
                + "{\"id\":401,\"actevalobj\":101,\"activity\":1,\"eval\":\"good\",\"modifytime\":\"2024-03-01 10:00:00\","
                + "\"flowrutask\":{\"id\":501,\"taskstatus\":\"30\",\"iscotask\":false,\"flowrurole\":{\"id\":61},\"handler\":{\"id\":11}}},"
                + "{\"id\":402,\"actevalobj\":101,\"activity\":1,\"eval\":\"co\",\"modifytime\":\"2024-03-02 10:00:00\","
                + "\"flowrutask\":{\"id\":502,\"taskstatus\":\"30\",\"iscotask\":true,\"flowrurole\":{\"id\":61},\"handler\":{\"id\":12}}}],"
                + "\"epa_objadjrecord\":[{\"id\":601,\"actevalobj\":101,\"activity\":1,\"ins\":\"adjusted\",\"modifytime\":\"2024-03-03 10:00:00\","
                + "\"flowrutask\":{\"id\":503,\"taskstatus\":\"30\",\"iscotask\":false,\"flowrurole\":{\"id\":61},\"handler\":{\"id\":13}}}]}");

        new PerfResultDomainService().savePerfResult(Store.query("epa_actevalobj", null).toArray(new DynamicObject[0]), 1L);

        // the exited object (103) gets no result
        List<DynamicObject> results = Store.query("epa_performanceresult", null);
        // Of the three objects, 103 (assessstaus "40") is skipped, leaving 101 and 102 in that
        // order.
        assertEquals(2, results.size());
        DynamicObject ann = results.get(0);
        assertEquals("PR0001", ann.getString("number"));
        // The score equals Ann's fsop of 88.46. The period "2024Q1" is stored as "Q1".
        assertEquals(new BigDecimal("88.46"), ann.getBigDecimal("score"));
        assertEquals("Q1", ann.getString("period"));
        // flop "1" selects the first level entry, "A", and through rule grade level 1 it selects
        // "G1".
        assertEquals("A", ann.getString("assessleveltext"));
        assertEquals("G1", ann.getDynamicObjectCollection("levelresultentity").get(0).getString("rulelevel"));
        // newest processed task first; the co-task is left out
        assertEquals(2, ann.getDynamicObjectCollection("overallresultentity").size());
        assertEquals("adjusted", ann.getDynamicObjectCollection("overallresultentity").get(0).getString("eval"));
        // roletype 62 is reached through the task's flowrurole 61.
        assertEquals(62L, ann.getDynamicObjectCollection("overallresultentity").get(0).getLong("roletype_id"));
        assertEquals("10", ann.getString("resultsource"));
        DynamicObject bob = results.get(1);
        assertEquals("PR0002", bob.getString("number"));
        // Bob's flop "2" selects grade "G2". No task rows point at 102, so he gets no overall
        // entries.
        assertEquals("G2", bob.getDynamicObjectCollection("levelresultentity").get(0).getString("rulelevel"));
        assertEquals(0, bob.getDynamicObjectCollection("overallresultentity").size());
    }

    @Test
    void aPeriodWithoutCycleLetterFallsBackToTheYearCycleType() {
        // Only two cycle types are seeded, numbered "1010_S" and "1030_S".
        Store.seedJson("{\"hbss_cycletype\":[{\"id\":3,\"number\":\"1010_S\"},{\"id\":5,\"number\":\"1030_S\"}]}");
        PerfResultDomainService service = new PerfResultDomainService();
        // A bare year such as "2025" resolves to type 3. "2025Q1" resolves to type 5.
        assertEquals(3L, service.getCycleTypeId("2025").getLong("id"));
        Map<String, DynamicObject> types = service.getCycleTypeId(Arrays.asList("2025", "2025Q1"));
        assertEquals(3L, types.get("2025").getLong("id"));
        assertEquals(5L, types.get("2025Q1").getLong("id"));
    }
}
