// Plain stand-in of the host platform: an entry (or query result) as a list of DynamicObjects.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.entityName = type == null ? null : type.getName();
        this.parent = parent;
    }

    /**
     * Built anew on each call from the first row; the platform collection returns the type it
     * holds.
     */
    public DynamicObjectType getDynamicObjectType() {
        DynamicObject sample = isEmpty() ? null : get(0);
        return new DynamicObjectType(entityName, sample);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        add(row);
        return row;
    }
}
