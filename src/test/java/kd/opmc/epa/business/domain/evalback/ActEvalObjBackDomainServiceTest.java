package kd.opmc.epa.business.domain.evalback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.service.ActEvalObjBackDomainService;

class ActEvalObjBackDomainServiceTest {

    @Test
    void rolledBackObjectsReturnToEvaluation() {
        // Object 11 has finished evaluation (node 4 at index 2) and is sent back to flow node 601;
        // object 12 names no flow node.
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":5}}],"
                + "\"epa_perfworkflow\":[{\"id\":5,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true}]}],"
                + "\"epa_actevalobj\":[{\"id\":11,\"activity\":{\"id\":1},\"assessstaus\":\"20\",\"nodeindex\":2,"
                + "\"assessnode\":{\"id\":4},\"nodestatus\":\"30\",\"evalfinishtype\":\"10\",\"evalflowins\":{\"id\":500}},"
                + "{\"id\":12,\"activity\":{\"id\":1},\"assessstaus\":\"20\",\"nodeindex\":2,\"assessnode\":{\"id\":4},"
                + "\"nodestatus\":\"20\"}],"
                + "\"pbs_flowruproc\":[{\"id\":500,\"actevalobj\":11}],"
                + "\"pbs_flowrunode\":[{\"id\":601,\"flowruproc\":500,\"index\":1}]}");
        EvalBatchBackDto back = dto(11L, 500L, 601L);
        EvalBatchBackDto noNode = dto(12L, null, null);
        ActEvalObjBackDomainService service = new ActEvalObjBackDomainService();

        assertEquals(1, service.validateEvalBatchBack(Arrays.asList(back, noNode)).getFailureCount());
        EvalBatchBackResult result = service.evalBatchBack(Arrays.asList(back, noNode));

        assertEquals(1, result.getSuccessCount());
        assertEquals(1, result.getFailureCount());
        assertEquals(12L, result.getFailureBackInfoList().get(0).getEvalObjId());
        assertEquals(601L, Store.get("pbs_flowruproc", 500L).getLong("currentnode"));
        assertEquals("again", Store.get("pbs_flowruproc", 500L).getString("rollbackreason"));
        DynamicObject evalObj = Store.get("epa_actevalobj", 11L);
        assertEquals("20", evalObj.getString("nodestatus"));
        assertEquals(4L, evalObj.getLong("assessnode.id"));
        assertNull(evalObj.get("evalfinishtype"));
    }

    private EvalBatchBackDto dto(Long evalObjId, Long ruProcId, Long ruNodeId) {
        EvalBatchBackDto dto = new EvalBatchBackDto();
        dto.setEvalObjId(evalObjId);
        dto.setActivityId(1L);
        dto.setRuProcId(ruProcId);
        dto.setRuNodeId(ruNodeId);
        dto.setBackReason("again");
        return dto;
    }
}
