// Plain stand-in of the host platform: the type of a main entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name, null);
    }

    /** The app of the entity, as "appId" in its "$meta" part (null when not given). */
    public String getAppId() {
        java.util.Map<String, Object> meta = host.Store.meta(getName());
        return meta == null || meta.get("appId") == null ? null : String.valueOf(meta.get("appId"));
    }
}
