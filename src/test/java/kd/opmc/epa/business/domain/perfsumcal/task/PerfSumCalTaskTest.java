/*
 * Seeds an activity whose rule weights an earlier quarter and the current one equally. It also
 * seeds earlier-quarter results from a second activity of the same scheme (70), current scores for
 * three evaluation objects and three batch records, then runs PerfSumCalTask through the host
 * runner. The assertions read back the summed score, level and period flag on each evaluation
 * object and the status of each batch, showing which batches the task took up and which it
 * skipped.
 */
package kd.opmc.epa.business.domain.perfsumcal.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class PerfSumCalTaskTest {

    @Test
    void waitingBatchesAreSummedAndAProcessedOneIsLeftAlone() throws Exception {
        // rule: average of Q3 (earlier results) and Q4 (this activity); batch 203 is processed already
        Store.seedJson("{\"$refs\":{\"activity\":\"epa_activity\"},"
                + "\"epa_activity\":[{\"id\":1,\"scheme\":{\"id\":70},\"assessform\":{\"id\":20},\"perfworkflow\":{\"id\":50},"
                + "\"mprule\":{\"id\":90},\"year\":\"2024-01-01\",\"period\":\"2024Q4\"},{\"id\":2,\"scheme\":{\"id\":70}}],"
                + "\"epa_perfworkflow\":[{\"id\":50,\"ismplevelexchange\":true,\"mplevelset\":\"1\","
                + "\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":5},\"isshow\":true}]}],"
                + "\"epa_assessform\":[{\"id\":20,\"scoresystem\":{\"id\":31,\"maxscore\":100},\"sumperflevel\":{\"id\":40}}],"
                + "\"pbs_perflevel\":[{\"id\":40,\"scoremapentryentity\":[{\"scoresystem\":{\"id\":31},\"levelscoremap\":\"10\","
                + "\"scoresubentryentity\":[{\"seq\":\"1\",\"minscore\":80,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":\"2\",\"maxscore\":80,\"scoremaxoperation\":\"10\"}]}]}],"
                + "\"epa_mprule\":[{\"id\":90,\"mpmode\":\"10\",\"erdealrule\":\"10\","
                + "\"entryentity\":[{\"timetag\":\"Q3\",\"weight\":50},{\"timetag\":\"Q4\",\"weight\":50}]}],"
                + "\"epa_performanceresult\":["
                + "{\"id\":61,\"employee\":{\"id\":7},\"activity\":2,\"assessperiod\":\"2024Q3\",\"score\":80,\"rulescore\":{\"id\":31}},"
                + "{\"id\":62,\"employee\":{\"id\":8},\"activity\":2,\"assessperiod\":\"2024Q3\",\"score\":60,\"rulescore\":{\"id\":31}},"
                + "{\"id\":63,\"employee\":{\"id\":9},\"activity\":2,\"assessperiod\":\"2024Q3\",\"score\":70,\"rulescore\":{\"id\":31}}],"
                + "\"epa_actevalobj\":[{\"id\":101,\"activity\":1,\"employee\":{\"id\":7},\"iscurperiod\":true,\"sop\":90},"
                + "{\"id\":102,\"activity\":1,\"employee\":{\"id\":8},\"iscurperiod\":true,\"sop\":70},"
                + "{\"id\":103,\"activity\":1,\"employee\":{\"id\":9},\"iscurperiod\":true,\"sop\":60}],"
                + "\"epa_batchsumcal\":[{\"id\":201,\"taskstatus\":\"0\",\"entryentity\":[{\"actevaobj\":101}]},"
                + "{\"id\":202,\"taskstatus\":\"1\",\"entryentity\":[{\"actevaobj\":102}]},"
                + "{\"id\":203,\"taskstatus\":\"3\",\"entryentity\":[{\"actevaobj\":103}]}]}");

        // No parameters are passed, so the work comes only from the seeded epa_batchsumcal rows.
        Run.start(PerfSumCalTask.class.getName(), "{}");

        DynamicObject ann = Store.get("epa_actevalobj", 101L);
        // compareTo ignores scale, unlike BigDecimal.equals; 85 is 50% of employee 7's Q3 score 80
        // plus 50% of object 101's current sop 90.
        assertEquals(0, new BigDecimal("85").compareTo(ann.getBigDecimal("mpsop")));
        // 85 reaches the minscore 80 of the band whose seq is "1" in the sum level set named by
        // the assess form.
        assertEquals("1", ann.getString("mplop"));
        // The flag joins the rule's time tags in entry order, comma-separated.
        assertEquals("Q3,Q4", ann.getString("mpsopflag"));
        // Object 102 sits in batch 202, whose status is "1", and is still summed: 50% of 60 plus
        // 50% of 70 is 65.
        assertEquals(0, new BigDecimal("65").compareTo(Store.get("epa_actevalobj", 102L).getBigDecimal("mpsop")));
        assertNull(Store.get("epa_actevalobj", 103L).get("mpsop"));
        // Batch 202 ends with status "3", the status batch 203 already had before the run.
        assertEquals("3", Store.get("epa_batchsumcal", 202L).getString("taskstatus"));
        // Batch 203 gets no start time, so the task never started it; its object 103 got no mpsop
        // above.
        assertNull(Store.get("epa_batchsumcal", 203L).get("starttime"));
    }
}
