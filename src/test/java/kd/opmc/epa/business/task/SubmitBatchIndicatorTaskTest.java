/*
 * Exercises SubmitBatchIndicatorTask through Run, using the default check chosen by doValidate
 * "true". Of three formulation tasks, one is held by another user's data lock, and one has weights
 * adding up to only 50. Only the remaining task is submitted. The test checks the success list,
 * the per-object messages, the task statuses and the real weights written for the submitted
 * object.
 */
package kd.opmc.epa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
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

class SubmitBatchIndicatorTaskTest {

    @Test
    @SuppressWarnings("unchecked")
    void defaultCheckSubmitsOnlyUnlockedTasksWhoseWeightsAddUp() throws Exception {
        // checked by the default extension (doValidate "true"): user 8 holds node 402 of task 502,
        // the weights of 13 add up to 50
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"assessform\":{\"id\":70},\"dynamicpermission\":{\"id\":90}}],"
                + "\"epa_dynamicpermission\":[{\"id\":90}],"
                + "\"epa_assessform\":[{\"id\":70,\"scorecalcway\":\"20\",\"evasumlimit\":\"10\"}],"
                + "\"pbs_flowdefproc\":[{\"id\":300,\"nodeentry\":[{\"id\":3001,\"nodetype\":{\"id\":1010}}]}],"
                + "\"pbs_flowrunode\":[{\"id\":401,\"flownodedef\":{\"id\":3001}},{\"id\":402,\"flownodedef\":{\"id\":3001}},"
                + "{\"id\":403,\"flownodedef\":{\"id\":3001}}],"
                + "\"pbs_flowruproc\":[{\"id\":601,\"actevalobj\":11,\"flowv\":{\"id\":80},\"currentnode\":{\"id\":401}},"
                + "{\"id\":602,\"actevalobj\":12,\"flowv\":{\"id\":80},\"currentnode\":{\"id\":402}},"
                + "{\"id\":603,\"actevalobj\":13,\"flowv\":{\"id\":80},\"currentnode\":{\"id\":403}}],"
                + "\"pbs_flowrutask\":[{\"id\":501,\"taskstatus\":\"20\",\"activity\":1,\"flowruproc\":{\"id\":601},\"flowrunode\":{\"id\":401}},"
                + "{\"id\":502,\"taskstatus\":\"20\",\"activity\":1,\"flowruproc\":{\"id\":602},\"flowrunode\":{\"id\":402}},"
                + "{\"id\":503,\"taskstatus\":\"20\",\"activity\":1,\"flowruproc\":{\"id\":603},\"flowrunode\":{\"id\":403}}],"
                + "\"bos_datamutex\":[{\"id\":1,\"entity\":\"epa_actevalobj\",\"dataid\":\"402\",\"groupid\":\"default_netctrl\",\"userid\":\"8\"}],"
                + "\"bos_user\":[{\"id\":8,\"name\":\"Lee\",\"number\":\"U8\"}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":11,\"employee\":{\"name\":\"Ann\",\"empnumber\":\"E11\"},\"activity\":{\"id\":1},\"formulateflow\":{\"id\":80},\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":811}]},"
                + "{\"id\":12,\"employee\":{\"name\":\"Bob\",\"empnumber\":\"E12\"},\"activity\":{\"id\":1},\"formulateflow\":{\"id\":80},\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":812}]},"
                + "{\"id\":13,\"employee\":{\"name\":\"Cy\",\"empnumber\":\"E13\"},\"activity\":{\"id\":1},\"formulateflow\":{\"id\":80},\"areaentry\":[{\"areareg\":{\"id\":2},\"areaconf\":61,\"areains\":813}]}],"
                + "\"epa_objgenareains\":[{\"id\":811,\"areaweight\":100,\"entryentity\":[{\"weight\":60},{\"weight\":40}]},"
                + "{\"id\":812,\"areaweight\":100,\"entryentity\":[{\"weight\":100}]},"
                + "{\"id\":813,\"areaweight\":100,\"entryentity\":[{\"weight\":50}]}]}");
        // Maps task id to object id in insertion order.
        Map<Long, Long> taskMap = new LinkedHashMap<>();
        taskMap.put(501L, 11L);
        taskMap.put(502L, 12L);
        taskMap.put(503L, 13L);

        // The lists and maps go in as Base64 from SerializationUtils; verifyEvalObjIds and
        // indicatorMustInputMap are empty, and doValidate is plain text.
        Map<String, Object> outcome = (Map<String, Object>) Run.start(SubmitBatchIndicatorTask.class.getName(), "{"
                + "\"evaluationObjectIds\":\"" + SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(11L, 12L, 13L)))
                + "\",\"taskIds\":\"" + SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(501L, 502L, 503L)))
                + "\",\"verifyEvalObjIds\":\"" + SerializationUtils.serializeToBase64(new ArrayList<Long>())
                + "\",\"taskMap\":\"" + SerializationUtils.serializeToBase64(taskMap)
                + "\",\"indicatorMustInputMap\":\"" + SerializationUtils.serializeToBase64(new HashMap<String, List<String>>())
                + "\",\"doValidate\":\"true\"}");

        Map<String, Object> data = (Map<String, Object>) outcome.get("data");
        assertEquals(1, data.get("success"));
        // Only object 11 is submitted: 12 is locked, and 13's weights add up to 50.
        assertEquals(Arrays.asList(11L), data.get("successObj"));
        // Each message starts with the employee name and number, then gives the reason. Bob's
        // message names the lock holder "Lee" (U8), and Cy's message says that all indicator
        // weights must add up to 100%. The messages follow the order of taskMap.
        assertEquals(Arrays.asList("Bob（E12）：制定人“Lee”（U8）正在处理该制定对象的制定任务，不支持提交。",
                "Cy（E13）：表单中所有指标“权重”之和须等于100%。"), data.get("msgList"));
        assertEquals("30", Store.get("pbs_flowrutask", 501L).getString("taskstatus"));
        assertEquals("20", Store.get("pbs_flowrutask", 502L).getString("taskstatus"));
        // the submitted object's real weights are brought up to date
        assertEquals(0, new BigDecimal(60).compareTo(Store.get("epa_objgenareains", 811L)
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("realweight")));
    }
}
