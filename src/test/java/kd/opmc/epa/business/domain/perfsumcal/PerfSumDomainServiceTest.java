/*
 * Tests the summary step of the workflow: calculating a summary for objects waiting at it, ending
 * it, and resetting it. Each call takes a message sink, the objects, node index 2 and activity 1.
 * It returns a failure count and appends the reasons to the message. Calculation writes mplop, and
 * ending copies the rounded summary into fsop and flop, moves the object to the summary node and
 * writes one record. A reset clears the summary, puts the object back on node 4 at index 1, and
 * removes its record and its calculation items, so the calls build on each other in this order.
 */
package kd.opmc.epa.business.domain.perfsumcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;

class PerfSumDomainServiceTest {

    @Test
    void aSummaryIsCalculatedEndedAndReset() {
        // nodes: evaluation, summary (index 2), calibration; the rule takes this activity's Q4 result
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":1,\"scheme\":{\"id\":70},\"assessform\":{\"id\":20},\"perfworkflow\":{\"id\":50},"
                + "\"mprule\":{\"id\":90},\"year\":\"2024-01-01\",\"period\":\"2024Q4\"}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"ismplevelexchange\":true,\"mplevelset\":\"1\",\"entryentity\":["
                + "{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":5},\"isshow\":true},{\"node\":{\"id\":6},\"isshow\":true}]}],"
                + "\"epa_assessform\":[{\"id\":20,\"numaccuracy\":\"2\",\"scaletype\":\"30\",\"scoresystem\":{\"id\":31},\"sumperflevel\":{\"id\":40}}],"
                + "\"pbs_perflevel\":[{\"id\":40,\"scoremapentryentity\":[{\"scoresystem\":{\"id\":31},\"levelscoremap\":\"10\","
                + "\"scoresubentryentity\":[{\"seq\":\"1\",\"minscore\":80,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":\"2\",\"maxscore\":80,\"scoremaxoperation\":\"10\"}]}]}],"
                + "\"epa_mprule\":[{\"id\":90,\"mpmode\":\"10\",\"erdealrule\":\"10\",\"entryentity\":[{\"timetag\":\"Q4\",\"weight\":100}]}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":101,\"activity\":1,\"employee\":{\"id\":7,\"name\":\"Ann\",\"empnumber\":\"E7\"},\"iscurperiod\":true,"
                + "\"sop\":88.456,\"lop\":\"1\",\"assessstaus\":\"20\",\"assessnode\":4,\"nodeindex\":1,\"nodestatus\":\"30\"},"
                + "{\"id\":102,\"activity\":1,\"employee\":{\"id\":8,\"name\":\"Bob\",\"empnumber\":\"E8\"},\"iscurperiod\":true,"
                + "\"sop\":70,\"lop\":\"2\",\"assessstaus\":\"20\",\"assessnode\":4,\"nodeindex\":1,\"nodestatus\":\"30\"},"
                + "{\"id\":103,\"activity\":1,\"employee\":{\"id\":9,\"name\":\"Cid\",\"empnumber\":\"E9\"},\"iscurperiod\":true,"
                + "\"sop\":60,\"lop\":\"2\",\"assessstaus\":\"20\",\"assessnode\":4,\"nodeindex\":1,\"nodestatus\":\"20\"},"
                + "{\"id\":104,\"activity\":1,\"employee\":{\"id\":10},\"iscurperiod\":true,"
                + "\"sop\":60,\"assessstaus\":\"20\",\"assessnode\":5,\"nodeindex\":2,\"nodestatus\":\"20\"}]}");
        PerfSumDomainService service = new PerfSumDomainService();

        // 104 has no summary result yet, so its summary cannot be ended
        StringBuilder message = new StringBuilder();
        // 104 is already on node 5 at index 2 but has no summary result, so the end is refused.
        assertEquals(1, service.dealEndEvalSum(message, objs(104L), 2, 1L));
        assertTrue(message.toString().contains("没有汇总结果"));

        // 103 is still being evaluated, so it is not waiting for the summary; 104 is being summarised
        message = new StringBuilder();
        // Three of the four objects are calculated and one fails. 101 (88.456, at least 80) gets
        // "1" and 102 (70) gets "2".
        assertEquals(1, service.dealSumCal(message, objs(101L, 102L, 103L, 104L), 2, 1L));
        assertTrue(message.toString().contains("列表中找不到该评估对象"));
        assertEquals("1", Store.get("epa_actevalobj", 101L).getString("mplop"));
        assertEquals("2", Store.get("epa_actevalobj", 102L).getString("mplop"));

        // Ending copies the summary into fsop, rounded to 88.46, and into flop, and moves the
        // object to node 5. One record is written each for 101 and 102.
        assertEquals(0, service.dealEndEvalSum(new StringBuilder(), objs(101L, 102L), 2, 1L));
        DynamicObject ann = Store.get("epa_actevalobj", 101L);
        assertEquals(new BigDecimal("88.46"), ann.getBigDecimal("fsop"));
        assertEquals("1", ann.getString("flop"));
        assertEquals(5L, ann.getLong("assessnode"));
        assertEquals("30", ann.getString("nodestatus"));
        assertEquals(2, Store.query("epa_actevalobjrecord", null).size());
        // an ended summary is not calculated again
        assertEquals(1, service.dealSumCal(new StringBuilder(), objs(101L), 2, 1L));

        // Resetting 101 clears mpsop and restores fsop to the unrounded 88.456 and its place to
        // node 4 at index 1. Only 101's record is removed, so 102's record remains.
        assertEquals(0, service.dealResetEvalSum(new StringBuilder(), objs(101L), 2, 1L));
        ann = Store.get("epa_actevalobj", 101L);
        assertNull(ann.get("mpsop"));
        assertEquals(0, new BigDecimal("88.456").compareTo(ann.getBigDecimal("fsop")));
        assertEquals(4L, ann.getLong("assessnode"));
        assertEquals(1, ann.getInt("nodeindex"));
        List<DynamicObject> records = Store.query("epa_actevalobjrecord", null);
        assertEquals(1, records.size());
        assertEquals(102L, records.get(0).getLong("actevalobj"));
        // 101's calculation items are deleted along with its summary.
        assertEquals(0, Store.query("epa_mpcalcitem", new QFilter[]{new QFilter("evaobj", "=", 101L)}).size());
    }

    /**
     * Loads the evaluation objects with the given ids in the form the service calls take.
     */
    private static DynamicObject[] objs(Long... ids) {
        return Store.query("epa_actevalobj", new QFilter[]{new QFilter("id", "in", ids)}).toArray(new DynamicObject[0]);
    }
}
