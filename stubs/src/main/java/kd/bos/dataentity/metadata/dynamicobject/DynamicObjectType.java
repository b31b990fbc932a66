// Plain stand-in of the host platform: the type of a DynamicObject, its properties read from the row
// itself and from the "$meta" part of the seed file.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties;

    public DynamicObjectType(String name, DynamicObject sample) {
        this.name = name;
        this.properties = new DataEntityPropertyCollection(name, sample);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
