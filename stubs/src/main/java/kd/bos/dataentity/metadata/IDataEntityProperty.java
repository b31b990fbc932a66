// Plain stand-in of the host platform: one property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    /** The type holding this property; the stand-in's flat properties have none. */
    default kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent() {
        return null;
    }
}
