package kd.opmc.epa.business.domain.evalback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.service.ActEvalObjConfirmBackDomainService;

class ActEvalObjConfirmBackDomainServiceTest {

    @Test
    void confirmedObjectsGoBackToTheCompletedNodeBeforeConfirmation() {
        // Nodes: indicator (1), evaluation (4), confirmation (8) at index 3. Object 2 is archived.
        Store.seedJson("{\"epa_activity\":[{\"id\":1,\"perfworkflow\":{\"id\":5}}],"
                + "\"epa_perfworkflow\":[{\"id\":5,\"entryentity\":[{\"node\":{\"id\":1},\"isshow\":true},"
                + "{\"node\":{\"id\":4},\"isshow\":true},{\"node\":{\"id\":8},\"isshow\":true}]}],"
                + "\"epa_actevalobj\":[{\"id\":11,\"activity\":{\"id\":1},\"assessstaus\":\"20\",\"nodeindex\":3,"
                + "\"assessnode\":{\"id\":8},\"nodestatus\":\"20\"},"
                + "{\"id\":12,\"activity\":{\"id\":1},\"assessstaus\":\"30\",\"ressyncstatus\":\"20\"}],"
                + "\"epa_actevalobjrecord\":[{\"id\":21,\"actevalobj\":11,\"activity\":1,\"assessnode\":8},"
                + "{\"id\":22,\"actevalobj\":11,\"activity\":1,\"assessnode\":4}]}");

        EvalBatchBackResult result = new ActEvalObjConfirmBackDomainService().evalBatchBack(Arrays.asList(dto(11L), dto(12L)));

        assertEquals(2, result.getTotalCount());
        assertEquals(1, result.getSuccessCount());
        assertEquals(1, result.getFailureCount());
        assertEquals(12L, result.getFailureBackInfoList().get(0).getEvalObjId());
        DynamicObject back = Store.get("epa_actevalobj", 11L);
        assertEquals(4L, back.getLong("assessnode.id"));
        assertEquals(2, back.getInt("nodeindex"));
        assertEquals("30", back.getString("nodestatus"));
        assertEquals("20", back.getString("assessstaus"));
        List<DynamicObject> records = Store.query("epa_actevalobjrecord", null);
        assertEquals(1, records.size());
        assertEquals(22L, records.get(0).getLong("id"));
        assertNull(Store.get("epa_actevalobj", 12L).get("nodestatus"));
    }

    private EvalBatchBackDto dto(Long evalObjId) {
        EvalBatchBackDto dto = new EvalBatchBackDto();
        dto.setEvalObjId(evalObjId);
        dto.setActivityId(1L);
        return dto;
    }
}
