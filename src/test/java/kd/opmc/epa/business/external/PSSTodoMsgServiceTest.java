package kd.opmc.epa.business.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.external.pss.IPSSTodoMsgService;

class PSSTodoMsgServiceTest {

    private static Map<String, Object> msg(long handler) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("objnumber", "OBJ-1");
        msg.put("handler", handler);
        return msg;
    }

    @Test
    void todoMessagesPassThroughTheBridge() {
        Store.seedJson("{}");
        IPSSTodoMsgService service = IPSSTodoMsgService.getInstance();
        service.saveOrUpdateTodoMsg(Arrays.asList(msg(5L), msg(6L)));
        // Only handler 5's message is expired, so 6 is the one confirm handler left.
        service.expireConfirmTodoMsgByObjAndHandlerId("OBJ-1", Collections.singletonList(5L));
        assertEquals(Collections.singleton(6L), service.getConfirmTodoMsgTodoHandlers("OBJ-1"));
    }

    @Test
    void serviceFactoryBuildsByKeyAndRefusesAnUnknownOne() {
        assertEquals("PSSTodoMsgService", ServiceFactory.getService("IPSSTodoMsgService").getClass().getSimpleName());
        // An unknown key is refused with a RuntimeException rather than a null result.
        assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
    }
}
