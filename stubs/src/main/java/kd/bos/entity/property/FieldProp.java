// Plain stand-in of the host platform: a field property of an entity, as the seed's "$meta" describes it.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;

    private final LocaleString displayName;

    public FieldProp(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }
}
