// Plain stand-in of the host platform: an entry of an entity and the type of its rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class EntryProp implements IDataEntityProperty {

    private final String name;

    private final LocaleString displayName;

    private final EntryType itemType;

    public EntryProp(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.itemType = new EntryType(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
