/*
 * Tests the calibration domain service: confirming and resetting calibration for evaluation
 * objects, adding performance files as calibration-added objects, and the lookups that screens
 * use. Each test seeds Store with JSON and then checks both the returned failure counts and the
 * rows written back. The "$refs" block names which fields are references to other entities, so
 * that loaded objects can reach groups, processes and calibration objects. Confirm and reset work
 * on objects loaded with their calibration data by load, and a reset undoes what a confirm wrote,
 * including its record rows.
 */
package kd.opmc.epa.business.domain.perfcalibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;

class PerfCalibrationDomainServiceTest {

    /** Activity 100 shows the nodes 1, 4, 5 (summary), 6 (calibration, index 4) and 8. */
    private static final String FLOW = "\"epa_activity\":[{\"id\":100,\"perfworkflow\":{\"id\":7}}],"
            + "\"epa_perfworkflow\":[{\"id\":7,\"entryentity\":[" + node(1) + "," + node(4) + "," + node(5) + ","
            + node(6) + "," + node(8) + "]}],";

    @Test
    void calibrationIsConfirmedAndReset() {
        // 41 was calibrated in group 21 (process finished: 92, level "1"); 42 waits after the
        // summary without a calibration; 43 is still in calibrating group 22; 44 was added during
        // calibration but has no result; 45 is still formulating.
        Store.seedJson("{\"$refs\":{\"calibgroup\":\"epa_calibgroup\",\"ruproc\":\"pbs_flowruproc\","
                + "\"calibactobj\":\"epa_calibactobj\"}," + FLOW
                + "\"epa_calibgroup\":[{\"id\":21,\"name\":\"G1\",\"datastatus\":\"30\",\"ruproc\":501},"
                + "{\"id\":22,\"name\":\"G2\",\"datastatus\":\"20\",\"ruproc\":502}],"
                + "\"pbs_flowruproc\":[{\"id\":501,\"procstatus\":\"20\"},{\"id\":502,\"procstatus\":\"10\"}],"
                + "\"epa_calibactobj\":[{\"id\":31,\"actevalobj\":41,\"status\":\"10\",\"incalibgroup\":true},"
                + "{\"id\":33,\"actevalobj\":43,\"status\":\"10\",\"incalibgroup\":true}],"
                + "\"epa_calibgroupobj\":[{\"id\":51,\"calibgroup\":21,\"calibactobj\":31,\"actevalobj\":41,\"calibactivity\":1,"
                + "\"csop\":92,\"clop\":\"1\"},{\"id\":53,\"calibgroup\":22,\"calibactobj\":33,\"actevalobj\":43,\"calibactivity\":1}],"
                + "\"epa_actevalobj\":[" + evalObj(41, 6, "20", 4, false) + "," + evalObj(42, 5, "30", 3, false) + ","
                + evalObj(43, 6, "20", 4, false) + "," + evalObj(44, 6, "20", 4, true) + "," + evalObj(45, 1, "20", 1, false)
                + "]}");
        PerfCalibrationDomainService service = PerfCalibrationDomainService.getInstance();

        StringBuilder confirmMessage = new StringBuilder();
        // The arguments are the message sink, the loaded objects, node index 4 and activity 100.
        // The return value counts failures, and the reason for each failure is appended to
        // confirmMessage.
        int confirmFailures = service.calibrationConfirmed(confirmMessage, load(41L, 42L, 43L, 44L, 45L), 4, 100L);

        // Objects 43, 44 and 45 fail and 41 and 42 succeed. The text must contain all three reason
        // phrases.
        assertEquals(3, confirmFailures);
        String text = confirmMessage.toString();
        assertTrue(text.contains("在校准中") && text.contains("无考核/校准结果") && text.contains("找不到该数据"), text);
        DynamicObject calibrated = Store.get("epa_actevalobj", 41L);
        // The group object for 41 has csop 92, and its group's process 501 is finished, so fsop
        // becomes 92. The previous fsop of 80 is kept in ocsop so that a reset can restore it.
        assertEquals(0, new BigDecimal("92").compareTo(calibrated.getBigDecimal("fsop")));
        assertEquals(0, new BigDecimal("80").compareTo(calibrated.getBigDecimal("ocsop")));
        assertEquals("10", calibrated.getString("calibtype"));
        assertEquals("30", calibrated.getString("calibstatus"));
        assertEquals("30", calibrated.getString("nodestatus"));
        assertEquals(4, calibrated.getInt("nodeindex"));
        // 42 had no calibration, so it is confirmed with calibtype "20" instead of "10".
        assertEquals("20", Store.get("epa_actevalobj", 42L).getString("calibtype"));
        // One record is written for each confirmed object, which is 41 and 42.
        assertEquals(2, Store.query("epa_actevalobjrecord", null).size());

        StringBuilder resetMessage = new StringBuilder();
        int resetFailures = service.calibrationReset(resetMessage, load(41L, 42L, 45L), 4, 100L);

        // Only 45 is refused. 41 and 42 are reset, which is why every record row is gone
        // afterwards.
        assertEquals(1, resetFailures);
        assertTrue(resetMessage.toString().contains("不支持重置"), resetMessage.toString());
        DynamicObject reset = Store.get("epa_actevalobj", 41L);
        // fsop goes back from 92 to the 80 held in ocsop. The object moves back from node 6 (index
        // 4) to node 5 (index 3).
        assertEquals(0, new BigDecimal("80").compareTo(reset.getBigDecimal("fsop")));
        assertEquals(5L, reset.getLong("assessnode"));
        assertEquals(3, reset.getInt("nodeindex"));
        assertEquals("10", reset.getString("calibstatus"));
        assertTrue(Store.query("epa_actevalobjrecord", null).isEmpty());
    }

    @Test
    void filesJoinAsCalibrationObjectsAndScreensGetTheirParameters() {
        // Activity 100 (no scheme, group 11, form 60 with 1 decimal rounded down) already holds
        // file version 703; file 702 is no longer in use.
        Store.seedJson("{\"$refs\":{\"calibactobj\":\"epa_calibactobj\"},"
                + "\"epa_activity\":[{\"id\":100,\"perfworkflow\":{\"id\":7},\"assessform\":{\"id\":60},"
                + "\"assgroupentry\":[{\"assgroup\":{\"id\":11}}]}],"
                + "\"epa_perfworkflow\":[{\"id\":7,\"entryentity\":[" + node(1) + "," + node(4) + "," + node(6) + "]}],"
                + "\"epa_assessform\":[{\"id\":60,\"numaccuracy\":\"1\",\"scaletype\":\"20\",\"scoresystem\":{\"id\":65}}],"
                + "\"epa_assessgroup\":[{\"id\":11,\"objectscope\":{\"id\":12}}],"
                + "\"pmd_perffile\":[" + file(701, "1") + "," + file(702, "2") + "," + file(703, "1") + "],"
                + "\"epa_actevalobj\":[{\"id\":40,\"activity\":{\"id\":100},\"perffilev\":{\"id\":703},"
                + "\"assessstaus\":\"20\",\"employee\":{\"id\":9703,\"name\":\"F703\"}}],"
                + "\"epa_calibactobj\":[{\"id\":31,\"actevalobj\":40,\"status\":\"10\"},{\"id\":32,\"actevalobj\":40,\"status\":\"90\"}],"
                + "\"epa_calibgroupobj\":[{\"id\":51,\"actevalobj\":40,\"calibactobj\":31,\"calibgroup\":21},"
                + "{\"id\":52,\"actevalobj\":40,\"calibactobj\":32,\"calibgroup\":22}],"
                + "\"pbs_perflevel\":[{\"id\":80,\"entryentity\":[{\"levelname\":\"A\",\"seq\":1},{\"levelname\":\"B\",\"seq\":2}]}]}");
        PerfCalibrationDomainService service = PerfCalibrationDomainService.getInstance();

        StringBuilder message = new StringBuilder();
        // The return value is the failure count. 703 already belongs to activity 100 through
        // object 40, and 702 has archivesstatus "2", so 2 of the three files fail and only 701 is
        // added.
        assertEquals(2, service.checkEvalObjectAndSave(Arrays.asList(701L, 702L, 703L), 100L, message, 3));

        assertTrue(message.toString().contains("已加入考核活动") && message.toString().contains("停止使用"), message.toString());
        List<DynamicObject> added = Store.query("epa_actevalobj", new QFilter[]{new QFilter("id", "!=", 40L)});
        assertEquals(1, added.size());
        assertEquals(701L, added.get(0).getLong("perffile"));
        assertTrue(added.get(0).getBoolean("iscalibadd"));
        // Node 6 is the last of the shown nodes 1, 4 and 6, and the added object is placed on it.
        // fsopscoresystem 65 comes from form 60's scoresystem.
        assertEquals(6L, added.get(0).getLong("assessnode"));
        assertEquals("20", added.get(0).getString("calibstatus"));
        assertEquals(65L, added.get(0).getLong("fsopscoresystem"));
        assertEquals(1, Store.query("epa_assessobject", null).size());

        // Both values are read from form 60 of activity 100. The TreeMap fixes the key order for
        // the string comparison.
        assertEquals("{numaccuracy=1, scaletype=20}", new java.util.TreeMap<>(service.requireNumaccuracyAndScaletype(100L)).toString());
        // Level 80 is looked up by its seq, given as the text "2", which matches the entry named
        // "B".
        assertEquals("B", service.requireLevelNameBySeq(service.requirePerfLevel().get(80L), "2"));
        // the calibration records are listed for the group members that were not returned
        assertEquals(Arrays.asList(51L), service.queryTakePartInPerfCaliData(Arrays.asList(40L)).get(40L).stream()
                .map(row -> row.getLong("id")).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Builds one file row whose sourcevid and boid equal its id and whose employee id is 9000 plus
     * the id. For example, 703 gets employee 9703 named "F703", which matches the employee of the
     * seeded object 40.
     */
    private static String file(long id, String status) {
        return "{\"id\":" + id + ",\"archivesstatus\":\"" + status + "\",\"sourcevid\":" + id + ",\"boid\":" + id
                + ",\"affiliateadminorg\":{\"id\":88},\"pmdorg\":{\"id\":77},"
                + "\"employee\":{\"id\":" + (9000 + id) + ",\"name\":\"F" + id + "\",\"empnumber\":\"P" + id + "\"}}";
    }

    /**
     * Loads the evaluation objects together with their calibration data, in the form that
     * calibrationConfirmed and calibrationReset take.
     */
    private static DynamicObject[] load(Long... ids) {
        return new ActivityEvaluationObjectDomainService().queryEvalObjWithCalibratById(Arrays.asList(ids));
    }

    /**
     * One shown workflow entry for the given node id.
     */
    private static String node(long id) {
        return "{\"node\":{\"id\":" + id + "},\"isshow\":true}";
    }

    /**
     * Builds one evaluation object of activity 100 on the given node. fsop is 75 for object 42 and
     * 80 for all others, and the employee id is 900 plus the object id.
     */
    private static String evalObj(long id, long node, String status, int index, boolean calibAdd) {
        return "{\"id\":" + id + ",\"activity\":{\"id\":100},\"assessnode\":{\"id\":" + node + "},\"nodestatus\":\"" + status
                + "\",\"nodeindex\":" + index + ",\"iscalibadd\":" + calibAdd + ",\"fsop\":" + (id == 42 ? 75 : 80)
                + ",\"employee\":{\"id\":" + (900 + id) + ",\"name\":\"E" + id + "\",\"empnumber\":\"N" + id + "\"}}";
    }
}
