/*
 * Exercises SubmitBatchEvalObjTask through Run on three evaluation tasks, each with a normal area
 * and an attachment area whose evalscore field must be filled. The seed is assembled from string
 * builders in a loop. The parameters are Java objects serialized to Base64. The test checks which
 * tasks were submitted, the fail lists by reason, the task statuses, and which edit records were
 * locked.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Run;
import host.Store;
import kd.bos.dataentity.serialization.SerializationUtils;

class SubmitBatchEvalObjTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void onlyTasksWithTheirRequiredScoresFilledAreSubmitted() throws Exception {
        // every task has a normal (2) and an attachment (4) area whose score (evalscore) is required;
        // 502 left the attachment score empty, 503 has been processed already
        String area = "{\\\"areapageId\\\":%d,\\\"areapageInsId\\\":%d,\\\"areaDisplay\\\":false,"
                + "\\\"fieldEntries\\\":[{\\\"areaFieldId\\\":1001,\\\"fieldMustInput\\\":true}]}";
        // $tables points the two assignment table names at the object area instance tables. Both
        // permission rows belong to flow node definition 3001. Each edit row ties a task to an
        // area instance; row 904 (task 502, attachment instance 832) has no soe, which is the
        // empty required score.
        StringBuilder seed = new StringBuilder("{\"$tables\":{\"epa_genareains_assign\":\"epa_objgenareains\","
                + "\"epa_attachareains_assign\":\"epa_objattachareains\"},"
                + "\"epa_activity\":[{\"id\":1,\"dynamicpermission\":{\"id\":90},\"assessform\":{\"id\":70}}],"
                + "\"epa_assessform\":[{\"id\":70,\"areaconfentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61}]}],"
                + "\"epa_dynamicpermission\":[{\"id\":90,\"perconfigentry\":["
                + "{\"flowdefnodeid\":3001,\"mainconfiguration\":\"" + String.format(area, 2, 61) + "\"},"
                + "{\"flowdefnodeid\":3001,\"mainconfiguration\":\"" + String.format(area, 4, 63) + "\"}]}],"
                + "\"epa_areafieldreg\":[{\"id\":1001,\"number\":\"evalscore\"}],"
                + "\"epa_normalconf\":[{\"id\":61,\"reversepoints\":false}],"
                + "\"epa_evalbaseareainedit\":[{\"id\":901,\"flowrutask\":501,\"area\":811,\"soe\":90,\"iscanedit\":true},"
                + "{\"id\":902,\"flowrutask\":501,\"area\":831,\"soe\":5,\"iscanedit\":true},"
                + "{\"id\":903,\"flowrutask\":502,\"area\":812,\"soe\":80,\"iscanedit\":true},"
                + "{\"id\":904,\"flowrutask\":502,\"area\":832,\"iscanedit\":true}]");
        // Each builder opens one JSON array; the loop fills them, and the seed call closes them.
        StringBuilder objs = new StringBuilder(",\"epa_actevalobj\":[");
        StringBuilder tasks = new StringBuilder(",\"pbs_flowrutask\":[");
        StringBuilder procs = new StringBuilder(",\"pbs_flowruproc\":[");
        StringBuilder ins = new StringBuilder(",\"epa_objgenareains\":[");
        StringBuilder attachIns = new StringBuilder(",\"epa_objattachareains\":[");
        // For i = 1..3 the loop builds object 1i, task 50i, process 60i, normal instance 81i and
        // attachment instance 83i; for example, i = 2 gives 12, 502, 602, 812 and 832.
        for (int i = 1; i <= 3; i++) {
            // The first element of each array gets no leading comma.
            String sep = i == 1 ? "" : ",";
            objs.append(sep).append("{\"id\":1").append(i).append(",\"employee\":{\"name\":\"P").append(i)
                    .append("\",\"empnumber\":\"E").append(i).append("\"},\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":81")
                    .append(i).append("},{\"areareg\":{\"id\":4},\"areaconf\":63,\"areains\":83").append(i).append("}]}");
            // Task 503 gets taskstatus 30 and the others 20, which makes 503 the task already
            // processed.
            tasks.append(sep).append("{\"id\":50").append(i).append(",\"taskstatus\":\"").append(i == 3 ? "30" : "20")
                    .append("\",\"activity\":1,\"flowruproc\":{\"id\":60").append(i)
                    .append("},\"flowrunode\":{\"id\":40").append(i).append(",\"flownodedef\":{\"id\":3001}}}");
            procs.append(sep).append("{\"id\":60").append(i).append(",\"actevalobj\":1").append(i).append("}");
            ins.append(sep).append("{\"id\":81").append(i).append(",\"entryentity\":[{\"evalmode\":\"10\"}]}");
            attachIns.append(sep).append("{\"id\":83").append(i).append(",\"entryentity\":[{\"evalmode\":\"10\"}]}");
        }
        // Appends each array with its closing bracket, then closes the outer JSON object.
        Store.seedJson(seed.append(objs).append("]").append(tasks).append("]").append(procs).append("]")
                .append(ins).append("]").append(attachIns).append("]}").toString());
        // Maps task id to evaluation object id, kept in insertion order.
        Map<Long, Long> taskMap = new LinkedHashMap<>();
        taskMap.put(501L, 11L);
        taskMap.put(502L, 12L);
        taskMap.put(503L, 13L);

        // Each parameter is serialized to Base64 with SerializationUtils, except taskIndsList,
        // which is an empty string.
        Map<String, Object> outcome = (Map<String, Object>) Run.start(SubmitBatchEvalObjTask.class.getName(), "{"
                + "\"evaluationObjectIds\":\"" + SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(11L, 12L, 13L)))
                + "\",\"taskMap\":\"" + SerializationUtils.serializeToBase64(taskMap)
                + "\",\"taskIndsList\":\"\",\"mergeTaskMap\":\"" + SerializationUtils.serializeToBase64(new HashMap<Long, String>())
                + "\",\"currentShowTaskId\":\"" + SerializationUtils.serializeToBase64("0")
                + "\",\"isAllImportIndicators\":\"" + SerializationUtils.serializeToBase64(new HashMap<String, Object>()) + "\"}");

        Map<String, Object> data = (Map<String, Object>) outcome.get("data");
        // Only task 501 is submitted.
        assertEquals(1, data.get("success"));
        Map<String, List<String>> failMap = (Map<String, List<String>>) data.get("failMap");
        // Task 502 fails the must-input check, and task 503 is listed under processed.
        assertEquals(1, failMap.get("validateMustList").size());
        assertEquals(1, failMap.get("processed").size());
        // The submitted task moves from 20 to 30, while the refused task 502 stays at 20.
        assertEquals("30", Store.get("pbs_flowrutask", 501L).getString("taskstatus"));
        assertEquals("20", Store.get("pbs_flowrutask", 502L).getString("taskstatus"));
        // the submitted task's records are locked, the refused task's stay editable
        assertFalse(Store.get("epa_evalbaseareainedit", 902L).getBoolean("iscanedit"));
        assertTrue(Store.get("epa_evalbaseareainedit", 904L).getBoolean("iscanedit"));
    }
}
