// Plain stand-in of the host platform: the properties of an entity type, from the row's own keys
// and the "$meta" part of the seed file.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(String entityName, DynamicObject sample) {
        Map<String, Object> meta = Store.meta(entityName);
        if (meta != null && meta.get("properties") instanceof Map) {
            for (Object key : ((Map<?, ?>) meta.get("properties")).keySet()) {
                addName(key.toString(), String.valueOf(((Map<?, ?>) meta.get("properties")).get(key)));
            }
        }
        if (sample != null) {
            for (String key : sample.getValues().keySet()) {
                addName(key, key);
            }
        }
    }

    private void addName(String name, String display) {
        if (containsKey(name)) {
            return;
        }
        add(new IDataEntityProperty() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public LocaleString getDisplayName() {
                return new LocaleString(display);
            }
        });
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
