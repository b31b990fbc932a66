// Plain stand-in of the host platform: one row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One row of a DataSet, read by the selected paths (dotted paths walk nested objects).
 */
public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        return v == null ? null : DynamicObject.toLong(v);
    }

    public String getString(String name) {
        return values.getString(name);
    }
}
