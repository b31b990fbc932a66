/*
 * Moves calibration activities through start, finish and delete, where each outcome depends on the
 * datastatus of the activity and of its groups. One seed holds five activities with their groups,
 * objects, group rows and records, plus workflow 7, which is used to send an evaluation object
 * back. The three calls run in sequence on the same Store. Refusals come back as maps keyed by
 * activity id holding message text.
 */
package kd.opmc.epa.business.domain.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.calibration.service.CalibActivityDomainService;

class CalibActivityDomainServiceTest {

    @Test
    void activitiesStartFinishAndDeleteByTheirGroups() {
        // 2 has only a completed group, 4 a calibrating one, 3 is already completed; 5 (to be
        // started) holds object 32 of evaluation object 41, which sits on the calibration node.
        Store.seedJson("{\"$refs\":{\"calibgroup\":\"epa_calibgroup\"},"
                + "\"epa_calibactivity\":[{\"id\":1,\"name\":\"A1\",\"datastatus\":\"10\"},"
                + "{\"id\":2,\"name\":\"A2\",\"datastatus\":\"20\"},{\"id\":3,\"name\":\"A3\",\"datastatus\":\"30\"},"
                + "{\"id\":4,\"name\":\"A4\",\"datastatus\":\"20\"},{\"id\":5,\"name\":\"A5\",\"datastatus\":\"10\"}],"
                + "\"epa_calibgroup\":[{\"id\":21,\"calibactivity\":2,\"datastatus\":\"30\"},"
                + "{\"id\":22,\"calibactivity\":4,\"datastatus\":\"20\"},{\"id\":23,\"calibactivity\":5,\"datastatus\":\"10\"}],"
                + "\"epa_calibactobj\":[{\"id\":31,\"calibactivity\":2,\"actevalobj\":40,\"status\":\"10\",\"incalibgroup\":true},"
                + "{\"id\":32,\"calibactivity\":5,\"actevalobj\":41,\"status\":\"10\",\"incalibgroup\":true}],"
                + "\"epa_calibgroupobj\":[{\"id\":51,\"calibactivity\":5,\"calibgroup\":23,\"calibactobj\":32}],"
                + "\"epa_calibrecord\":[{\"id\":61,\"calibactivity\":5,\"calibgroup\":23}],"
                + "\"epa_activity\":[{\"id\":100,\"perfworkflow\":{\"id\":7}}],"
                + "\"epa_perfworkflow\":[{\"id\":7,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":6},\"isshow\":true}]}],"
                + "\"epa_actevalobj\":[{\"id\":41,\"activity\":{\"id\":100},\"incalib\":true,\"calibstatus\":\"20\","
                + "\"assessnode\":{\"id\":6},\"nodestatus\":\"20\",\"nodeindex\":3}]}");
        CalibActivityDomainService service = CalibActivityDomainService.getInstance();

        // Activity 1 starts at datastatus "10". Starting it must set "20" and write modifier 1.
        service.startCalibActivity(Collections.singletonList(1L));
        assertEquals("20", Store.get("epa_calibactivity", 1L).getString("datastatus"));
        assertEquals(1L, Store.get("epa_calibactivity", 1L).getLong("modifier"));

        // Of 2, 3 and 4, only 2 finishes, because its single group 21 is at "30". 3 is already at
        // "30" and is refused as a repeated finish. 4 still has group 22 at "20" and keeps its
        // status.
        Map<Object, String> finishErrors = service.finishCalibActivity(load(2L, 3L, 4L));
        assertEquals(2, finishErrors.size());
        assertTrue(finishErrors.get(3L).contains("不支持重复结束"), finishErrors.get(3L));
        assertTrue(finishErrors.get(4L).contains("存在未完成的校准组"), finishErrors.get(4L));
        assertEquals("30", Store.get("epa_calibactivity", 2L).getString("datastatus"));
        assertEquals("20", Store.get("epa_calibactivity", 4L).getString("datastatus"));

        // 3 is refused and 5 is removed. Its object 32, group 23, group row 51 and record 61 are
        // removed with it.
        Map<Object, String> deleteErrors = service.deleteCalibActivity(load(3L, 5L), false);
        assertEquals(Collections.singleton(3L), deleteErrors.keySet());
        assertTrue(Store.get("epa_calibactivity", 3L) != null);
        assertNull(Store.get("epa_calibactivity", 5L));
        assertNull(Store.get("epa_calibactobj", 32L));
        assertNull(Store.get("epa_calibgroup", 23L));
        assertNull(Store.get("epa_calibgroupobj", 51L));
        assertNull(Store.get("epa_calibrecord", 61L));
        // the evaluation object goes back to the evaluation node it came from
        DynamicObject evalObj = Store.get("epa_actevalobj", 41L);
        assertFalse(evalObj.getBoolean("incalib"));
        assertEquals("10", evalObj.getString("calibstatus"));
        assertEquals(4L, evalObj.getLong("assessnode"));
        assertEquals("30", evalObj.getString("nodestatus"));
        assertEquals(2, evalObj.getInt("nodeindex"));
    }

    /**
     * Reads the activities in argument order so the error maps can be checked by id.
     */
    private List<DynamicObject> load(Long... ids) {
        DynamicObject[] rows = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = Store.get("epa_calibactivity", ids[i]);
        }
        return Arrays.asList(rows);
    }
}
