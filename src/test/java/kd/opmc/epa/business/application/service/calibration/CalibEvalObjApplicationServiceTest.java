/*
 * Runs the calibration service over one seeded scenario of activities, workflows, calibration
 * groups with their processes, group members and evaluation objects. The members of finished
 * groups pass their calibrated score and level into the evaluation objects. The test first reads
 * group and activity labels, then ends calibration for six objects, then checks the written
 * fields, the failure count and the messages, and the records created. Only after that does it
 * query the objects still waiting, which depends on which objects were ended above. The three
 * helpers build the repeated JSON rows for nodes, group members and evaluation objects.
 */
package kd.opmc.epa.business.application.service.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class CalibEvalObjApplicationServiceTest {

    @Test
    void calibrationEndsForObjectsWhoseGroupsAreDone() {
        // Activity 100 calibrates on its third of four nodes, activity 200 on its last. 41 (by
        // score, 92) and 42 (by level, "2") have finished groups; 43 was ended before; 44 sits in
        // a calibrating group; 45 is in no group; 46 has finished evaluation and waits. 47 has a
        // finished group, but its activity 300 has no visible calibration node.
        Store.seedJson("{\"$refs\":{\"calibgroup\":\"epa_calibgroup\",\"ruproc\":\"pbs_flowruproc\","
                + "\"calibactobj\":\"epa_calibactobj\",\"calibactivity\":\"epa_calibactivity\"},"
                + "\"epa_activity\":[{\"id\":100,\"perfworkflow\":{\"id\":7}},{\"id\":200,\"perfworkflow\":{\"id\":9}},"
                + "{\"id\":300,\"perfworkflow\":{\"id\":11}}],"
                + "\"epa_perfworkflow\":[{\"id\":7,\"entryentity\":[" + node(1) + "," + node(4) + "," + node(6) + "," + node(8)
                + "]},{\"id\":9,\"entryentity\":[" + node(1) + "," + node(4) + "," + node(6) + "]},"
                + "{\"id\":11,\"entryentity\":[" + node(1) + "," + node(4) + "]}],"
                + "\"epa_calibactivity\":[{\"id\":1,\"name\":\"Autumn\"}],"
                + "\"epa_calibgroup\":[{\"id\":21,\"name\":\"G1\",\"datastatus\":\"30\",\"ruproc\":501,\"calibway\":\"10\"},"
                + "{\"id\":22,\"name\":\"G2\",\"datastatus\":\"20\",\"ruproc\":502},"
                + "{\"id\":23,\"name\":\"G3\",\"datastatus\":\"30\",\"ruproc\":503,\"calibway\":\"20\"}],"
                + "\"pbs_flowruproc\":[{\"id\":501,\"procstatus\":\"20\"},{\"id\":502,\"procstatus\":\"10\"},"
                + "{\"id\":503,\"procstatus\":\"20\"}],"
                + "\"epa_calibactobj\":[{\"id\":31,\"calibactivity\":1,\"actevalobj\":41,\"status\":\"10\"},"
                + "{\"id\":32,\"calibactivity\":1,\"actevalobj\":42,\"status\":\"10\"},"
                + "{\"id\":34,\"calibactivity\":1,\"actevalobj\":44,\"status\":\"10\"},"
                + "{\"id\":37,\"calibactivity\":1,\"actevalobj\":47,\"status\":\"10\"}],"
                + "\"epa_calibgroupobj\":[" + member(51, 21, 31, 41, 92, "1") + "," + member(52, 23, 32, 42, 70, "2") + ","
                + member(54, 22, 34, 44, 60, "3") + "," + member(57, 21, 37, 47, 75, "2") + "],"
                + "\"epa_actevalobj\":[" + evalObj(41, 100, 6, "20", 3, null) + "," + evalObj(42, 200, 6, "20", 3, null) + ","
                + evalObj(43, 100, 6, "30", 3, "10") + "," + evalObj(44, 100, 6, "20", 3, null) + ","
                + evalObj(45, 100, 6, "20", 3, null) + "," + evalObj(46, 100, 4, "30", 2, null) + ","
                + evalObj(47, 300, 6, "20", 3, null) + "],"
                + "\"pbs_perflevel\":[{\"id\":80,\"entryentity\":[{\"levelname\":\"A\",\"seq\":1},{\"levelname\":\"B\",\"seq\":2}]}]}");
        CalibEvalObjApplicationService service = CalibEvalObjApplicationService.getInstance();

        // Object 41 is listed under group G1 with a status suffix added by the service. Object 45
        // is also passed, but only 41's entry is read.
        assertEquals("[G1（已完成）]", service.getEvaObjCalibGroupInfo(Arrays.asList(41L, 45L)).get(41L).toString());
        assertEquals("[Autumn]", service.getEvaObjCalibActivityInfo(Collections.singletonList(41L)).get(41L).toString());
        StringBuilder errors = new StringBuilder();
        // Six objects are ended. Only 41 and 42 succeed, so 43, 44, 45 and 47 make up the four
        // failures, and their messages are appended to errors. Object 47's message starts with its
        // employee name and number, E47 N47.
        int failures = service.endCalibration(Arrays.asList(41L, 42L, 43L, 44L, 45L, 47L), errors);

        assertEquals(4, failures);
        String text = errors.toString();
        assertTrue(text.contains("不可重复操作") && text.contains("请等待校准完成") && text.contains("删除此校准对象")
                && text.contains("E47 N47：没有查询到考核活动信息"), text);
        // Object 41's group 21 uses calib way "10", so the object takes calib type "10", the
        // member's score 92, level "1", node status "30" and group 21.
        DynamicObject byScore = Store.get("epa_actevalobj", 41L);
        assertEquals("10", byScore.getString("calibtype"));
        assertEquals(0, new BigDecimal("92").compareTo(byScore.getBigDecimal("fsop")));
        assertEquals("1", byScore.getString("flop"));
        assertEquals("30", byScore.getString("nodestatus"));
        assertEquals(21L, byScore.getLong("calibgroup"));
        // Object 42's group 23 uses calib way "20". Its fsop stays at the seeded 80, it takes
        // level "2", and on this last-node activity the assess status becomes "30".
        DynamicObject byLevel = Store.get("epa_actevalobj", 42L);
        assertEquals("30", byLevel.getString("assessstaus"));
        assertEquals(0, new BigDecimal("80").compareTo(byLevel.getBigDecimal("fsop")));
        assertEquals("2", byLevel.getString("flop"));
        // One record is written for each of the two objects that succeeded.
        assertEquals(2, Store.query("epa_actevalobjrecord", null).size());
        // Object 47 has a finished group, yet it is not updated, so its calib type stays absent.
        assertNull(Store.get("epa_actevalobj", 47L).getString("calibtype"));

        Set<Long> waiting = new TreeSet<>();
        // The ids are collected into a TreeSet so that the expected string does not depend on
        // query order.
        for (DynamicObject evalObj : service.queryToBeCcalibObj(100L, 3)) {
            waiting.add(evalObj.getLong("id"));
        }
        // For activity 100 at index 3, the waiting objects are 44, 45 and 46. Object 41 has just
        // been ended and 43 was ended before.
        assertEquals("[44, 45, 46]", waiting.toString());
        assertFalse(service.checkEvaObjNotInToBeCalibrating(3, Store.get("epa_actevalobj", 46L)));
        assertTrue(service.checkEvaObjNotInToBeCalibrating(3, Store.get("epa_actevalobj", 41L)));
        // The map is copied into a TreeMap so that the keys print in sorted order.
        assertEquals("{A=1, B=2}", new java.util.TreeMap<>(service.getLevelName2SeqMapByPerfLevelId(80L)).toString());
    }

    /**
     * A node entry of a workflow, always marked visible.
     */
    private static String node(long id) {
        return "{\"node\":{\"id\":" + id + "},\"isshow\":true}";
    }

    /**
     * A group member of calibration activity 1, where csop is the calibrated score and clop the
     * calibrated level.
     */
    private static String member(long id, long group, long calibActObj, long evalObj, int score, String level) {
        return "{\"id\":" + id + ",\"calibactivity\":1,\"calibgroup\":" + group + ",\"calibactobj\":" + calibActObj
                + ",\"actevalobj\":" + evalObj + ",\"csop\":" + score + ",\"clop\":\"" + level + "\"}";
    }

    /**
     * Every object starts with assess status "20" and fsop 80, which is the score object 42 keeps.
     * The employee id is 900 plus the object id, and the name and number are E and N followed by
     * the id. Calib type is written only when one is given.
     */
    private static String evalObj(long id, long activity, long node, String status, int index, String calibType) {
        return "{\"id\":" + id + ",\"activity\":{\"id\":" + activity + "},\"assessnode\":{\"id\":" + node + "},\"nodestatus\":\""
                + status + "\",\"nodeindex\":" + index + ",\"assessstaus\":\"20\",\"fsop\":80"
                + (calibType == null ? "" : ",\"calibtype\":\"" + calibType + "\"")
                + ",\"employee\":{\"id\":" + (900 + id) + ",\"name\":\"E" + id + "\",\"empnumber\":\"N" + id + "\"}}";
    }
}
