/*
 * Exercises adding evaluation objects to calibration activity 1 and then deleting calibration
 * objects. It checks the returned lists and the rows left in Store. The seed links activity 100 to
 * workflow 7 with visible nodes 1, 4 and 6, and ties each calibration object to an evaluation
 * object and, for some, to a group. The delete step also removes the object created by the add
 * step, so the two calls must run in this order.
 */
package kd.opmc.epa.business.domain.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.calibration.service.CalibActObjDomainService;

class CalibActObjDomainServiceTest {

    /**
     * The seed fragment for activity 100 and workflow 7. Its visible nodes are listed in the order
     * 1, 4, 6, and the evalObj rows pair node 4 with index 2 and node 6 with index 3.
     */
    private static final String FLOW = "\"epa_activity\":[{\"id\":100,\"perfworkflow\":{\"id\":7}}],"
            + "\"epa_perfworkflow\":[{\"id\":7,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
            + "{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":6},\"isshow\":true}]}],";

    @Test
    void objectsAreAddedOnceAndRemovedByTheStateOfTheirGroups() {
        // Evaluation object 43 is already in the activity, in calibrating group 21; 44 sits in
        // completed group 23, 46 in pending group 22 and 45 (added during calibration) in none.
        Store.seedJson("{\"$refs\":{\"calibgroup\":\"epa_calibgroup\",\"calibactobj\":\"epa_calibactobj\"},"
                + FLOW
                + "\"epa_calibactivity\":[{\"id\":1,\"name\":\"A1\",\"datastatus\":\"20\"}],"
                + "\"epa_calibgroup\":[{\"id\":21,\"calibactivity\":1,\"datastatus\":\"20\"},"
                + "{\"id\":22,\"calibactivity\":1,\"datastatus\":\"10\"},{\"id\":23,\"calibactivity\":1,\"datastatus\":\"30\"}],"
                + "\"epa_calibactobj\":[{\"id\":31,\"calibactivity\":1,\"actevalobj\":43,\"status\":\"10\"},"
                + "{\"id\":33,\"calibactivity\":1,\"actevalobj\":44,\"status\":\"10\"},"
                + "{\"id\":34,\"calibactivity\":1,\"actevalobj\":45,\"status\":\"10\"},"
                + "{\"id\":35,\"calibactivity\":1,\"actevalobj\":46,\"status\":\"10\"}],"
                + "\"epa_calibgroupobj\":[{\"id\":51,\"calibactivity\":1,\"calibgroup\":21,\"calibactobj\":31,"
                + "\"actevalobj\":43,\"employee\":{\"id\":903,\"name\":\"Chen\"}},"
                + "{\"id\":52,\"calibactivity\":1,\"calibgroup\":22,\"calibactobj\":35,\"actevalobj\":46},"
                + "{\"id\":53,\"calibactivity\":1,\"calibgroup\":23,\"calibactobj\":33,\"actevalobj\":44}],"
                + "\"epa_actevalobj\":[" + evalObj(41, 4, "30", 2, false) + "," + evalObj(42, 4, "30", 2, false) + ","
                + evalObj(43, 6, "20", 3, true) + "," + evalObj(44, 6, "20", 3, true) + ","
                + "{\"id\":45,\"activity\":{\"id\":100},\"iscalibadd\":true,\"incalib\":true,\"calibstatus\":\"20\"},"
                + evalObj(46, 6, "20", 3, true) + "]}");
        CalibActObjDomainService service = CalibActObjDomainService.getInstance();

        DynamicObject[] chosen = {Store.get("epa_actevalobj", 41L), Store.get("epa_actevalobj", 42L),
                Store.get("epa_actevalobj", 43L)};
        DynamicObjectCollection newObjs = new DynamicObjectCollection(null, null);
        // 41 and 42 have no calibration object yet. 43 already has object 31 in activity 1, so it
        // is the one returned as skipped. newObjs starts empty.
        List<DynamicObject> skipped = service.saveCalibActObjAndUpdateStatus(1L, newObjs, chosen, 1L);

        assertEquals(1, skipped.size());
        assertEquals(43L, skipped.get(0).getLong("id"));
        // The new calibration object gets status "10". Its affiliateadminorg is 88, which evalObj
        // puts on every seeded perffilev.
        DynamicObject added = objOf(41L);
        assertEquals("10", added.getString("status"));
        assertEquals(88L, added.getLong("affiliateadminorg"));
        assertTrue(objOf(42L) != null);
        // Adding moves 41 from node 4 (index 2) to node 6 (index 3) and sets calibstatus "20".
        // ocsop must equal fsop (81.5); compareTo ignores BigDecimal scale.
        DynamicObject evalObj = Store.get("epa_actevalobj", 41L);
        assertEquals(6L, evalObj.getLong("assessnode"));
        assertEquals(3, evalObj.getInt("nodeindex"));
        assertEquals("20", evalObj.getString("calibstatus"));
        assertEquals(0, evalObj.getBigDecimal("ocsop").compareTo(evalObj.getBigDecimal("fsop")));

        // Deletes 31 (group 21, datastatus "20"), 33 (group 23, "30"), 34 (no group), 35 (group
        // 22, "10") and the object just made for 41.
        List<Map<String, String>> refused = service.deleteCalibActObj(
                Arrays.asList(31L, 33L, 34L, 35L, added.getLong("id")));

        // Only 31 is refused, and it is reported by the employee name on its group row 51. 33
        // stays in Store with status "90". 34, 35, group row 52 and 41's object are removed.
        assertEquals(1, refused.size());
        assertEquals("Chen", refused.get(0).get("employeeName"));
        assertEquals("10", Store.get("epa_calibactobj", 31L).getString("status"));
        assertEquals("90", Store.get("epa_calibactobj", 33L).getString("status"));
        assertNull(Store.get("epa_calibactobj", 34L));
        assertNull(Store.get("epa_calibactobj", 35L));
        assertNull(Store.get("epa_calibgroupobj", 52L));
        assertNull(objOf(41L));
        // objects that left calibration go back to the node before it; one added during
        // calibration stays on the calibration node
        for (long id : new long[]{41L, 44L, 46L}) {
            DynamicObject back = Store.get("epa_actevalobj", id);
            assertFalse(back.getBoolean("incalib"), "object " + id);
            assertEquals(4L, back.getLong("assessnode"), "object " + id);
            assertEquals(2, back.getInt("nodeindex"), "object " + id);
        }
        // 45 was seeded with iscalibadd true and no assessnode. Afterwards it reads node 6 and
        // calibstatus "10".
        assertEquals(6L, Store.get("epa_actevalobj", 45L).getLong("assessnode"));
        assertEquals("10", Store.get("epa_actevalobj", 45L).getString("calibstatus"));
        // 43's calibration object 31 was refused, so 43 is still in calibration.
        assertTrue(Store.get("epa_actevalobj", 43L).getBoolean("incalib"));
    }

    /**
     * Builds one evaluation-object row of activity 100, with calibstatus "20" when inCalib is true
     * and "10" otherwise. The employee id is 900 + id and the perffilev id is 700 + id, each
     * perffilev carrying admin org 88; for id 41 that gives employee 941 and perffilev 741.
     */
    private static String evalObj(long id, long node, String status, int index, boolean inCalib) {
        return "{\"id\":" + id + ",\"activity\":{\"id\":100},\"assessnode\":{\"id\":" + node + "},\"nodestatus\":\""
                + status + "\",\"nodeindex\":" + index + ",\"incalib\":" + inCalib + ",\"calibstatus\":\""
                + (inCalib ? "20" : "10") + "\",\"fsop\":81.5,\"employee\":{\"id\":" + (900 + id) + "},"
                + "\"perffilev\":{\"id\":" + (700 + id) + ",\"affiliateadminorg\":{\"id\":88}}}";
    }

    /**
     * Looks up the calibration object that points at the given evaluation object with an equality
     * QFilter. It returns the first row, or null when there is none.
     */
    private static DynamicObject objOf(long evalObjId) {
        List<DynamicObject> rows = Store.query("epa_calibactobj",
                new QFilter[]{new QFilter("actevalobj", "=", evalObjId)});
        return rows.isEmpty() ? null : rows.get(0);
    }
}
