/*
 * Checks that generating default data for a scheme adds one object scope and, on it, a default
 * assessment group numbered by the code rule. It also checks that deleting a scope by an id
 * already removed raises nothing.
 */
package kd.opmc.epa.business.application.service.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class ObjectScopeApplicationServiceTest {

    @Test
    void eachSchemeGetsADefaultScopeWithItsDefaultGroup() {
        Store.seedJson("{\"epa_scheme\":[{\"id\":1,\"name\":\"S1\"},{\"id\":2,\"name\":\"S2\"}],"
                + "\"bos_coderule\":[{\"id\":3,\"entity\":\"epa_assessgroup\",\"prefix\":\"G\",\"seq\":0}],"
                + "\"epa_objectscope\":[{\"id\":4,\"scheme\":2,\"number\":\"S2-extra\"}]}");
        ObjectScopeApplicationService service = ObjectScopeApplicationService.getInstance();
        service.generateDefaultData(1L);
        service.generateDefaultData(2L);

        DynamicObject[] scopes = service.queryListBySchemeId(1L);
        assertEquals(1, scopes.length);
        assertEquals("1010_S", scopes[0].getString("number"));
        // Scheme 2 was seeded with scope 4, so it counts two once its default scope is added.
        assertEquals(2, service.queryCountBySchemeId(2L));
        List<DynamicObject> groups = Store.query("epa_assessgroup", new QFilter[]{new QFilter("scheme", "=", 1L)});
        assertEquals(1, groups.size());
        assertEquals(scopes[0].getLong("id"), groups.get(0).getLong("objectscope"));
        assertTrue(groups.get(0).getBoolean("isdefault"));
        // Both groups draw on the same code rule with prefix G and seq 0, giving G0001 and G0002
        // in the order the schemes were processed.
        assertEquals("[G0001, G0002]", Store.query("epa_assessgroup", null).stream()
                .map(g -> g.getString("number")).collect(java.util.stream.Collectors.toList()).toString());

        service.deleteById(4L);
        // an id that is already gone is deleted without complaint
        service.deleteById(4L);
        assertEquals(1, service.queryCountBySchemeId(2L));
    }
}
