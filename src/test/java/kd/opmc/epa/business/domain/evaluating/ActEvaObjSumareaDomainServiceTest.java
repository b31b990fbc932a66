/*
 * Checks how the summary-area instance of an evaluation object is saved into the in-memory Store.
 * The test saves task 100, then task 101, then task 100 again with a new score. It expects the
 * third save to update task 100's row under the same id rather than add a third row.
 */
package kd.opmc.epa.business.domain.evaluating;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.evaluating.service.ActEvaObjSumareaDomainService;
import kd.opmc.pbs.business.domain.param.bo.ActEvaObjSumareaInsBo;
import kd.opmc.pbs.common.utils.CommonResultBo;

class ActEvaObjSumareaDomainServiceTest {

    /**
     * Builds the save parameter for one task. Object 7 and the comment "ok" are fixed, so between
     * calls only the task and the score change. The score string goes through BigDecimal, so "80"
     * keeps scale 0.
     */
    private static ActEvaObjSumareaInsBo bo(long task, String score) {
        ActEvaObjSumareaInsBo bo = new ActEvaObjSumareaInsBo();
        bo.setFlowrutask(task);
        bo.setActevalobj(7L);
        bo.setOse(new BigDecimal(score));
        bo.setEval("ok");
        return bo;
    }

    @Test
    void secondSaveForTheSameTaskUpdatesTheRow() {
        // An empty JSON seed starts the test with no rows, so the two rows counted later can only
        // come from the saves below.
        Store.seedJson("{}");
        ActEvaObjSumareaDomainService service = new ActEvaObjSumareaDomainService();
        CommonResultBo first = service.saveActEvaObjSumareaIns(bo(100L, "80"));
        service.saveActEvaObjSumareaIns(bo(101L, "70"));
        CommonResultBo again = service.saveActEvaObjSumareaIns(bo(100L, "95"));

        // Equal id lists show that the second save of task 100 reused the first row. Task 101
        // supplies the second of the two rows.
        assertEquals(first.getIdList(), again.getIdList());
        List<DynamicObject> rows = Store.query("epa_objsumareains", null);
        assertEquals(2, rows.size());
        // compareTo is used because BigDecimal.equals also compares scale. The first row returned
        // is expected to be task 100's row, now holding 95 instead of 80.
        assertEquals(0, new BigDecimal("95").compareTo(rows.get(0).getBigDecimal("ose")));
        assertEquals(7L, rows.get(0).getLong("actevalobj"));
    }
}
