package kd.opmc.epa.business.domain.interview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

class InterviewObjDomainServiceTest {

    @Test
    void newInterviewObjectsGetAnInterviewFlowInstance() {
        Store.seedJson("{\"epa_interactconf\":[{\"id\":3,\"perfworkflow\":{\"id\":5}}],"
                + "\"epa_perfworkflow\":[{\"id\":5,\"entryentity\":[{\"node\":{\"id\":7},\"settingmode\":\"2\"}]}],"
                + "\"epa_interobj\":[{\"id\":100,\"interact\":3,\"interflow\":9,\"interstatus\":\"10\","
                + "\"employee\":{\"id\":70},\"perforg\":{\"id\":2}}]}");
        DynamicObject[] saved = Store.query("epa_interobj", null).toArray(new DynamicObject[0]);

        new InterviewObjDomainService().PreProcessInstance(saved);

        List<DynamicObject> procs = Store.query("pbs_flowruproc", null);
        assertEquals(1, procs.size());
        assertEquals(100L, procs.get(0).getLong("actevalobj"));
        assertEquals(9L, procs.get(0).getLong("flow"));
        assertEquals("3", procs.get(0).getString("workflowtype"));
        assertEquals("2", procs.get(0).getString("settingmode"));
        assertEquals(procs.get(0).getLong("id"), Store.get("epa_interobj", 100L).getLong("interflowins.id"));
    }
}
