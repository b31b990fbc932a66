/*
 * Cache of the base data met while one import is validated and saved, handed from the validate
 * stage to the save stage through the import context. existsEntityDyMap keeps rows already in the
 * store by primary key; basedataIdTable maps (base data entity, lookup key) to an id and
 * basedataTable maps (base data entity, id) to the loaded object. IndMonitor samples their sizes.
 * All three are safe for the concurrent validate tasks.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataContainer {

    private final Map<Object, DynamicObject> existsEntityDyMap = new ConcurrentHashMap<>(16);

    private final Table<String, String, Long> basedataIdTable = Tables.synchronizedTable(HashBasedTable.create());

    private final Table<String, Long, DynamicObject> basedataTable = Tables.synchronizedTable(HashBasedTable.create());

    public BaseDataContainer() {
    }

    public Map<Object, DynamicObject> getExistsEntityDyMap() {
        return existsEntityDyMap;
    }

    public Table<String, String, Long> getBasedataIdTable() {
        return basedataIdTable;
    }

    public Table<String, Long, DynamicObject> getBasedataTable() {
        return basedataTable;
    }
}
