/*
 * Seeds three flow tasks, where task 3 is a sub-task of task 2 with handler 9 ("Old") and task
 * status 60. It adds cooperators to tasks 1 and 2 through the singleton service, then reads them
 * back both as id lists and as display names.
 */
package kd.opmc.epa.business.domain.activitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.opmc.epa.business.domain.activitymanage.service.CooperatorManageDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;

class CooperatorManageDomainServiceTest {

    @Test
    void cooperatorsAreSetAndListedWithoutExpiredOnes() {
        Store.seedJson("{\"pbs_flowrutask\":[{\"id\":1,\"flowruproc\":50},{\"id\":2,\"flowruproc\":51},"
                + "{\"id\":3,\"maintask\":2,\"handler\":{\"id\":9,\"name\":\"Old\"},\"taskstatus\":\"60\"}],"
                + "\"bos_user\":[]}");
        CooperatorManageDomainService service = CooperatorManageDomainService.getInstance();
        Map<Long, List<Long>> cooperators = new HashMap<>();
        cooperators.put(1L, Arrays.asList(7L, 8L));
        cooperators.put(2L, Collections.singletonList(7L));
        // Users 7 and 8 for task 1 plus user 7 for task 2 give 3 ids in the result.
        assertEquals(3, service.setCooperator(cooperators, FlowCooperatorEnum.ADD).getIdList().size());

        Map<Long, List<Long>> ids = service.getTasksCooperatorIds(Arrays.asList(1L, 2L));
        assertEquals("[7, 8]", ids.get(1L).toString());
        // Task 2 lists handler 9 of its existing sub-task 3 ahead of the newly added 7, even
        // though that sub-task has status 60.
        assertEquals("[9, 7]", ids.get(2L).toString());
        // the expired cooperator of task 2 is left out of the names
        String names = service.getTasksCooperator(Collections.singletonList(2L)).get(2L);
        // The names end with the pending marker "(待处理)", and "Old" is absent because the status-60
        // sub-task is treated as expired there.
        assertTrue(names.endsWith("(待处理)") && !names.contains("Old"), names);
    }
}
