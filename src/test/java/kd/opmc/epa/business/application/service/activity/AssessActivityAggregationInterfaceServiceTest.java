/*
 * Drives evalObjResetAndRollBack on seeded activities. Requests for objects on the summary node
 * reset them to the node before, and requests on the evaluation node roll their flow process back.
 * Each request is counted as a success or as a failure carrying a message. Afterwards the store is
 * read back for moved objects, rewritten result fields and deleted node records.
 */
package kd.opmc.epa.business.application.service.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalObjResetAndRollBackReqVO;
import kd.opmc.epa.business.utils.ResetEvalUtil;

class AssessActivityAggregationInterfaceServiceTest {

    @Test
    void summarisedObjectsAreResetToTheNodeBeforeAndMovedObjectsAreRefused() {
        // Object 60 is in the current period with sop 80, lop 2, mpsop 85 and fsop 85. Object 61
        // is from an earlier period and finished on its node (status 30). Objects 63 and 64 carry
        // a filed result (ressyncstatus 20) and a finish type 30. Both records belong to 60, one
        // for node 5 and one for node 4.
        Store.seedJson("{\"epa_activity\":[{\"id\":50,\"perfworkflow\":{\"id\":20},\"assessform\":{\"id\":40}}],"
                + "\"epa_perfworkflow\":[{\"id\":20,\"entryentity\":[{\"node\":{\"id\":4},\"isshow\":true},"
                + "{\"node\":{\"id\":5},\"isshow\":true}]}],"
                + "\"epa_assessform\":[{\"id\":40,\"scoresystem\":{\"id\":7},\"sumperflevel\":{\"id\":8}}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":60,\"activity\":50,\"assessnode\":5,\"nodeindex\":2,\"nodestatus\":\"20\",\"assessstaus\":\"20\","
                + "\"iscurperiod\":true,\"sop\":80,\"lop\":\"2\",\"mpsop\":85,\"fsop\":85},"
                + "{\"id\":61,\"activity\":50,\"assessnode\":5,\"nodeindex\":2,\"nodestatus\":\"30\",\"assessstaus\":\"20\","
                + "\"iscurperiod\":false,\"sop\":70,\"mpsop\":75},"
                + "{\"id\":62,\"activity\":50,\"assessnode\":4,\"nodeindex\":1,\"assessstaus\":\"20\"},"
                + "{\"id\":63,\"activity\":50,\"assessnode\":4,\"ressyncstatus\":\"20\"},"
                + "{\"id\":64,\"activity\":50,\"assessnode\":4,\"evalfinishtype\":\"30\"}],"
                + "\"epa_actevalobjrecord\":[{\"id\":70,\"activity\":50,\"actevalobj\":60,\"assessnode\":5},"
                + "{\"id\":71,\"activity\":50,\"actevalobj\":60,\"assessnode\":4}]}");
        // object 62 has meanwhile left the summary node for the evaluation node
        List<EvalObjResetAndRollBackReqVO> requests = new ArrayList<>();
        for (long id : new long[]{60L, 61L, 62L}) {
            // Every request names node 5 as business type, so object 62, now on node 4, no longer
            // matches.
            requests.add(request(5L, 50L, id));
        }
        // Counts are joined into one string so a single assertion shows total, successes and
        // failures.
        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService().evalObjResetAndRollBack(requests);

        assertEquals("3 2 1", result.getTotalCount() + " " + result.getSuccessCount() + " " + result.getFailureCount());
        assertEquals("[62]", ids(result.getFailureBackInfoList()));
        assertEquals("该评估对象考核环节已发生改变，请重试。", result.getFailureBackInfoList().get(0).getMessage());
        assertEquals("[60, 61]", ids(result.getSucessBackInfoList()));
        // the current-period object goes back to the evaluation node with its own result
        DynamicObject current = Store.get("epa_actevalobj", 60L);
        // 60 moves to node 4 at index 1, done (30). fsop becomes its own sop 80 instead of 85,
        // flop takes lop 2, mpsop is cleared, and the score system 7 comes from form 40.
        assertEquals("4 1 30 80 2 null 7", current.getLong("assessnode") + " " + current.getInt("nodeindex") + " "
                + current.getString("nodestatus") + " " + current.getBigDecimal("fsop").intValue() + " "
                + current.getString("flop") + " " + current.get("mpsop") + " " + current.getLong("fsopscoresystem"));
        // an earlier-period object stays on the summary node, being summarised again
        DynamicObject earlier = Store.get("epa_actevalobj", 61L);
        // 61 stays on node 5 at index 2, but its status falls from 30 back to 20.
        assertEquals("5 2 20", earlier.getLong("assessnode") + " " + earlier.getInt("nodeindex") + " "
                + earlier.getString("nodestatus"));
        // The record for node 5 is deleted and the record for node 4 is kept.
        assertEquals("[71]", Store.query("epa_actevalobjrecord", null).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList()).toString());

        // filed results and manually entered evaluations are not reset
        assertEquals("[63, 64]", new TreeSet<>(ResetEvalUtil.checkEvalCompletedReset(Arrays.asList(62L, 63L, 64L), false)
                .keySet()).toString());
        // With either flag both checks refuse 63 and 64 but not 62. The TreeSet sorts the keys so
        // map order does not matter.
        assertEquals("[63, 64]", new TreeSet<>(AssessActivityAggregationInterfaceService
                .checkEvalCompletedReset(Arrays.asList(62L, 63L, 64L), true).keySet()).toString());
    }

    @Test
    void confirmedAndEvaluatedObjectsAreRolledBackToEvaluation() {
        // Nodes 1, 4 and 8 (confirmation). 11 is evaluated, 12 names no flow node, 13 is on the
        // confirmation node and 14's results are archived; all are sent back to evaluation.
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":5}}],"
                + "\"epa_perfworkflow\":[{\"id\":5,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":8},\"isshow\":true}]}],"
                + "\"epa_actevalobj\":[{\"id\":11,\"activity\":1,\"assessstaus\":\"20\",\"nodeindex\":2,\"assessnode\":4,"
                + "\"nodestatus\":\"30\",\"evalfinishtype\":\"10\",\"evalflowins\":511},"
                + "{\"id\":12,\"activity\":1,\"assessstaus\":\"20\",\"nodeindex\":2,\"assessnode\":4,\"nodestatus\":\"20\"},"
                + "{\"id\":13,\"activity\":1,\"assessstaus\":\"20\",\"nodeindex\":3,\"assessnode\":8,\"nodestatus\":\"20\"},"
                + "{\"id\":14,\"activity\":1,\"assessnode\":8,\"ressyncstatus\":\"20\"},"
                + "{\"id\":15,\"activity\":1,\"assessstaus\":\"20\",\"nodeindex\":3,\"assessnode\":8,\"nodestatus\":\"20\"}],"
                + "\"epa_actevalobjrecord\":[{\"id\":21,\"actevalobj\":13,\"activity\":1,\"assessnode\":8},"
                + "{\"id\":22,\"actevalobj\":13,\"activity\":1,\"assessnode\":4}],"
                + "\"pbs_flowruproc\":[{\"id\":511,\"actevalobj\":11},{\"id\":513,\"actevalobj\":13}]}");
        List<EvalObjResetAndRollBackReqVO> requests = new ArrayList<>();
        for (long id : new long[]{11L, 12L, 13L, 14L}) {
            EvalObjResetAndRollBackReqVO request = request(4L, 1L, id);
            // Process ids 511 and 513 match the seeded processes of 11 and 13, and node ids 611
            // and 613 are the nodes they are expected to return to. 12 gets neither.
            request.getEvalBatchBackDto().setRuProcId(id == 12L ? null : Long.valueOf(500L + id));
            request.getEvalBatchBackDto().setRuNodeId(id == 12L ? null : Long.valueOf(600L + id));
            request.getEvalBatchBackDto().setBackReason("again");
            requests.add(request);
        }
        EvalBatchBackResult result = new AssessActivityAggregationInterfaceService().evalObjResetAndRollBack(requests);

        // 11 and 13 succeed, while 12, which has no process, and 14, whose results are filed,
        // fail.
        assertEquals("4 2 2", result.getTotalCount() + " " + result.getSuccessCount() + " " + result.getFailureCount());
        assertEquals("[12, 14]", ids(result.getFailureBackInfoList()));
        // Messages are sorted so the assertion does not depend on the order of failures.
        assertEquals("[绩效结果已归档，不支持重置。, 该评估对象没有可退回的评估流程节点，不支持退回，建议使用“重置”功能。]", result.getFailureBackInfoList()
                .stream().map(EvalBackInfoResult::getMessage).sorted().collect(Collectors.toList()).toString());
        DynamicObject proc = Store.get("pbs_flowruproc", 511L);
        // The rolled-back process points at the requested node 611 and keeps the given reason.
        assertEquals("611 again", proc.getLong("currentnode") + " " + proc.getString("rollbackreason"));
        assertEquals(613L, Store.get("pbs_flowruproc", 513L).getLong("currentnode"));
        for (long id : new long[]{11L, 13L}) {
            DynamicObject obj = Store.get("epa_actevalobj", id);
            // 13 comes back from confirmation node 8, index 3, to node 4, index 2, like 11; both
            // are reopened (20) and lose their finish type.
            assertEquals("4 2 20 null", obj.getLong("assessnode") + " " + obj.getInt("nodeindex") + " "
                    + obj.getString("nodestatus") + " " + obj.get("evalfinishtype"));
        }
        // The refused object 14 is left on node 8.
        assertEquals(8L, Store.get("epa_actevalobj", 14L).getLong("assessnode"));
        // The record of 13 on node 8 is deleted and its record on node 4 is kept.
        assertEquals("[22]", Store.query("epa_actevalobjrecord", null).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList()).toString());

        // the confirmation node has no rollback of its own: its request is handled by the reset,
        // which finds no process for 15
        result = new AssessActivityAggregationInterfaceService().evalObjResetAndRollBack(Arrays.asList(request(8L, 1L, 15L)));
        assertEquals("1 0 1", result.getTotalCount() + " " + result.getSuccessCount() + " " + result.getFailureCount());
    }

    /**
     * Builds a request whose DTO carries only the object and the activity; process, node and
     * reason are set by the caller where needed.
     */
    private static EvalObjResetAndRollBackReqVO request(long businessType, long activityId, long evalObjId) {
        EvalBatchBackDto dto = new EvalBatchBackDto();
        dto.setEvalObjId(evalObjId);
        dto.setActivityId(activityId);
        EvalObjResetAndRollBackReqVO request = new EvalObjResetAndRollBackReqVO();
        request.setBusinessType(businessType);
        request.setEvalBatchBackDto(dto);
        return request;
    }

    /**
     * Ids are sorted so the comparison does not depend on the order of results.
     */
    private static String ids(List<EvalBackInfoResult> results) {
        return results.stream().map(EvalBackInfoResult::getEvalObjId).sorted().collect(Collectors.toList()).toString();
    }
}
