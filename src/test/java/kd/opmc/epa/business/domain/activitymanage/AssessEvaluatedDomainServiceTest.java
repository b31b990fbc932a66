/*
 * Seeds an activity whose performance workflow lists nodes 1 and 4, and four evaluation objects
 * that all sit on node 1 with assessment status 20. The test then drives startEvaluate and
 * completeEvaluate on one service instance. It checks each object's state fields, the evaluation
 * records written and the batch flow task created. The steps depend on order: completeEvaluate(1L)
 * works only because startEvaluate has already moved object 1 onto node 4.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.opmc.epa.business.domain.activitymanage.service.AssessEvaluatedDomainService;
import kd.opmc.epa.common.vo.ResponseResult;

class AssessEvaluatedDomainServiceTest {

    /**
     * Reads the object back from the store on each call, so every assertion sees what the service
     * last saved. A missing field prints as "null".
     */
    private static String state(long id) {
        DynamicObject obj = Store.get("epa_actevalobj", id);
        return obj.get("assessstaus") + " " + obj.get("assessnode") + " " + obj.get("nodeindex") + " "
                + obj.get("nodestatus") + " " + obj.get("startstatus");
    }

    @Test
    void formulatedObjectsStartEvaluatingAndCompleteOnTheLastNode() {
        // This prefix is shared by all four objects, which differ only in nodestatus and
        // startstatus. Objects 1 and 2 have 30 and 10, object 3 has nodestatus 20, and object 4
        // has startstatus 20.
        String formulated = "\"activity\":{\"id\":60},\"assessstaus\":\"20\",\"assessnode\":1,\"nodeindex\":1,\"evalflow\":{\"id\":500},";
        Store.seedJson("{\"epa_activity\":[{\"id\":60,\"perfworkflow\":{\"id\":70},\"org\":{\"id\":5},\"adminorg\":{\"id\":6}}],"
                + "\"epa_perfworkflow\":[{\"id\":70,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true,\"settingmode\":\"1\"}]}],"
                + "\"epa_actevalobj\":["
                + "{\"id\":1," + formulated + "\"nodestatus\":\"30\",\"startstatus\":\"10\",\"employee\":{\"id\":7},\"assessperiod\":\"2026\"},"
                + "{\"id\":2," + formulated + "\"nodestatus\":\"30\",\"startstatus\":\"10\",\"employee\":{\"id\":8},\"assessperiod\":\"2026\"},"
                + "{\"id\":3," + formulated + "\"nodestatus\":\"20\",\"startstatus\":\"10\"},"
                + "{\"id\":4," + formulated + "\"nodestatus\":\"30\",\"startstatus\":\"20\"}],"
                + "\"epa_actevalobjrecord\":[]}");
        AssessEvaluatedDomainService service = new AssessEvaluatedDomainService();

        // an object still formulating, and one already starting, are left where they are
        ResponseResult result = service.startEvaluate(Arrays.asList(1L, 2L, 3L, 4L), 2);
        Map<?, ?> counts = (Map<?, ?>) result.getData().get("data");
        // Of the 4 ids, 2 start and 2 fail (objects 3 and 4). The call still reports success with
        // code 200 and no message. The "sucesscount" key is read exactly as spelled.
        assertEquals("true 200 null 4 2 2", result.isSuccess() + " " + result.getCode() + " " + result.getMessage() + " "
                + counts.get("totalcount") + " " + counts.get("sucesscount") + " " + counts.get("failcount"));
        // A started object moves to node 4, the second workflow entry, so its nodeindex is 2 and
        // its nodestatus is 20, while its startstatus stays 10.
        assertEquals("20 4 2 20 10", state(1L));
        assertEquals("20 4 2 20 10", state(2L));
        // Objects 3 and 4 keep every field they were seeded with.
        assertEquals("20 1 1 20 10", state(3L));
        assertEquals("20 1 1 30 10", state(4L));
        // Records are written only for the two started objects, each on node 4 with node status
        // 20.
        assertEquals("[1 4 20 20, 2 4 20 20]", Store.query("epa_actevalobjrecord", null).stream()
                .map(r -> r.get("actevalobj") + " " + r.get("assessnode") + " " + r.get("nodestatus") + " " + r.get("starttype"))
                .collect(Collectors.toList()).toString());
        DynamicObject batch = Store.query("pbs_batchflowtask", null).get(0);
        // One batch task, with status 1, holds one entry per started object. Each entry carries
        // the object's evalflow 500 and the settingmode "1" that node 4's workflow entry declares.
        assertEquals("1 [1:500:1, 2:500:1]", batch.get("taskstatus") + " " + batch.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.get("actevalobj") + ":" + e.get("flowid") + ":" + e.get("settingmode")).collect(Collectors.toList()));

        // on the activity's last node the evaluation completes the object
        service.completeEvaluate(1L);
        // Node 4 is the last workflow entry, so completing object 1 sets status 30 and clears its
        // node, index and node status.
        assertEquals("30 null null null 10", state(1L));
        assertEquals("10", Store.get("epa_actevalobj", 1L).getString("evalfinishtype"));
        // The first record, which belongs to object 1, now carries node status 30.
        assertEquals("30", Store.query("epa_actevalobjrecord", null).get(0).getString("nodestatus"));
        // Object 3 was never started and still sits on node 1, so completing it throws.
        assertThrows(KDException.class, () -> service.completeEvaluate(3L));

        // nothing to start: refused with its message
        result = service.startEvaluate(Arrays.asList(99L), 2);
        // Id 99 is not seeded, so nothing can start. The result has success false but code 200,
        // and its message says the evaluation object ids to start are required.
        assertEquals("false 200 要启动的评估对象ID[evalObjectIds]为必填项", result.isSuccess() + " " + result.getCode() + " " + result.getMessage());
    }
}
