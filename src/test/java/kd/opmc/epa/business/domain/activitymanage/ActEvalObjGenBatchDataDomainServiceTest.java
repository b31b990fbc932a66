/*
 * Runs generateBatchData over two (object, task) pairs and reads back the rows it writes. For each
 * pair it follows the object's areaentry rows to their area instances and writes one record for
 * each instance that exists, in the record entity matching the instance kind. It also adds one
 * custom-area row per object from the assess form's area configuration. Finally it writes a
 * per-task summary whose score adds up the object's area scores and whose level comes from the
 * form's level scheme.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjGenBatchDataDomainService;

class ActEvalObjGenBatchDataDomainServiceTest {

    /**
     * Builds one entry of the input list, keyed by the names the service reads: the evaluation
     * object id and the flow task it works under.
     */
    private static Map<String, Object> pair(long objId, long taskId) {
        Map<String, Object> pair = new HashMap<>();
        pair.put("actEvalObjId", objId);
        pair.put("taskId", taskId);
        return pair;
    }

    /**
     * Renders every row of an entity as its listed fields joined by spaces. BigDecimal values are
     * stripped of trailing zeros so a stored 100.00 prints as 100, and missing fields print as
     * null.
     */
    private static String rows(String entity, String... fields) {
        return Store.query(entity, null).stream().map(r -> Arrays.stream(fields).map(f -> {
            Object v = r.get(f);
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
        }).collect(Collectors.joining(" "))).collect(Collectors.toList()).toString();
    }

    @Test
    void eachObjectGetsItsAreaRecordsAndASummaryForItsTask() {
        // Object 1 points to a general instance (900), an add/sub instance (910) and an attachment
        // instance (920). Object 2 points twice to areareg 2, once at instance 901 and once at
        // 999, which has no row. The existing general record 50 belongs to task 4 and instance
        // 900.
        Store.seedJson("{\"epa_activity\":[{\"id\":60,\"assessform\":{\"id\":20}}],"
                + "\"epa_assessform\":[{\"id\":20,\"scoresystem\":{\"id\":31},\"sumperflevel\":{\"id\":40},"
                + "\"areaconfentry\":[{\"areareg\":{\"id\":6},\"areaconf\":700}]}],"
                + "\"pbs_perflevel\":[{\"id\":40,\"scoremapentryentity\":[{\"scoresystem\":{\"id\":31},\"levelscoremap\":\"10\","
                + "\"scoresubentryentity\":[{\"seq\":\"1\",\"minscore\":3,\"scoreminoperation\":\"20\"},"
                + "{\"seq\":\"2\",\"maxscore\":3,\"scoremaxoperation\":\"10\"}]}]}],"
                + "\"epa_actevalobj\":[{\"id\":1,\"activity\":{\"id\":60},\"areaentry\":[{\"areareg\":{\"id\":2},\"areains\":900},"
                + "{\"areareg\":{\"id\":3},\"areains\":910},{\"areareg\":{\"id\":4},\"areains\":920}]},"
                + "{\"id\":2,\"activity\":{\"id\":60},\"areaentry\":[{\"areareg\":{\"id\":2},\"areains\":901},{\"areareg\":{\"id\":2},\"areains\":999}]}],"
                + "\"epa_objgenareains\":[{\"id\":900,\"maxareascore\":100,\"entryentity\":[{\"id\":1001,\"customfield1\":\"c1\"},{\"id\":1002},{\"id\":1003}]},"
                + "{\"id\":901,\"entryentity\":[{\"id\":1011}]}],"
                + "\"epa_objaddsubareains\":[{\"id\":910,\"entryentity\":[{\"id\":1021,\"qualityres\":\"good\"}]}],"
                + "\"epa_objattachareains\":[{\"id\":920,\"entryentity\":[{\"id\":1031,\"customfield\":\"note\"}]}],"
                + "\"pbs_flowrutask\":[{\"id\":4,\"flowruproc\":800,\"flowrunode\":11,\"flowrurole\":70},"
                + "{\"id\":5,\"flowruproc\":801,\"flowrunode\":12,\"flowrurole\":71}],"
                + "\"epa_genarearecord\":[{\"id\":50,\"flowrutask\":4,\"area\":900}]}");

        // Object 1's summary score is 3 from the general area plus 1 from add/sub, giving 4;
        // object 2's is 1. In level scheme 40, seq 1 has minscore 3 and seq 2 has maxscore 3,
        // which gives levels 1 and 2.
        new ActEvalObjGenBatchDataDomainService().generateBatchData(Arrays.asList(pair(1L, 4L), pair(2L, 5L)));

        // the task's earlier record is replaced; an area whose instance is missing gets none
        assertEquals("[1 900 4 3 100, 2 901 5 1 null]", rows("epa_genarearecord", "actevalobj", "area", "flowrutask", "ssr", "maxareascore"));
        // The first general record is object 1's. Each of its entries takes its indicator from the
        // instance entry id, soe 1, any customfield1 value and the flow node 11 of task 4.
        DynamicObject gen = Store.query("epa_genarearecord", null).get(0);
        assertEquals("[1001 1 c1 11, 1002 1 null 11, 1003 1 null 11]", gen.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.get("indicator") + " " + r.get("soe") + " " + r.get("customfield1") + " " + r.get("indflowrunode"))
                .collect(Collectors.toList()).toString());
        // ssr follows the entry counts: three entries score 3 and one entry scores 1, so the
        // add/sub record also scores 1.
        assertEquals("[1 910 1]", rows("epa_addsubarearecord", "actevalobj", "area", "ssr"));
        // The attachment record takes flowrurole 70 from task 4 instead of a score.
        assertEquals("[1 920 70]", rows("epa_attacharearecord", "actevalobj", "area", "flowrurole"));
        // Configuration 700 comes from the assess form rather than from the objects, so every
        // object gets a row tied to its own task.
        assertEquals("[1 700 4, 2 700 5]", rows("epa_customarearecord", "actevalobj", "areaconf", "flowrutask"));
        // each summary adds up its own object's area scores
        assertEquals("[1 4 4 1, 2 5 1 2]", rows("epa_objsumareains", "actevalobj", "flowrutask", "ose", "ole"));
    }
}
