// Small working replacement of a sibling module: combo item names from the seed's "$meta" part.
package kd.opmc.pbs.common.utils;

import java.util.Map;

import host.Store;

public class EntityMetaDataUtils {

    /**
     * Name of a combo field's item, from {"$meta":{entity:{"combos":{field:{value:name}}}}}; the value
     * itself when the seed names no item for it.
     */
    public static String getEntityComboFieldItemName(String entityName, String fieldName, String value) {
        Map<String, Object> meta = Store.meta(entityName);
        Object combos = meta == null ? null : meta.get("combos");
        Object items = combos instanceof Map ? ((Map<?, ?>) combos).get(fieldName) : null;
        Object name = items instanceof Map ? ((Map<?, ?>) items).get(value) : null;
        return name == null ? value : String.valueOf(name);
    }
}
