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
                Object described = ((Map<?, ?>) meta.get("properties")).get(key);
                if (described instanceof Map) {
                    addTyped(key.toString(), (Map<?, ?>) described);
                } else {
                    addName(key.toString(), String.valueOf(described));
                }
            }
        }
        if (sample != null) {
            for (String key : sample.getValues().keySet()) {
                addName(key, key);
            }
        }
    }

    /**
     * A property described as {"name": caption, "type": ...}: "text" and "multilangtext" (with
     * "minLength"/"maxLength"), "decimal" (with "precision", "scale" and "scope" such as
     * "[0,100]"), "long", "datetime", "pk", or "combo" (with "items": value to shown name); other
     * types give a plain property.
     */
    private void addTyped(String name, Map<?, ?> described) {
        if (containsKey(name)) {
            return;
        }
        String display = described.get("name") == null ? name : String.valueOf(described.get("name"));
        switch (String.valueOf(described.get("type"))) {
            case "text":
                add(new kd.bos.entity.property.TextProp(name, display, intOf(described.get("minLength")),
                        intOf(described.get("maxLength"))));
                break;
            case "multilangtext":
                add(new kd.bos.entity.property.MuliLangTextProp(name, display, intOf(described.get("minLength")),
                        intOf(described.get("maxLength"))));
                break;
            case "decimal":
                add(new kd.bos.entity.property.DecimalProp(name, display, intOf(described.get("precision")),
                        intOf(described.get("scale")), described.get("scope") == null ? null : String.valueOf(described.get("scope"))));
                break;
            case "long":
                add(new kd.bos.entity.property.LongProp(name, display));
                break;
            case "datetime":
                add(new kd.bos.entity.property.DateTimeProp(name, display));
                break;
            case "pk":
                add(new kd.bos.entity.property.PKFieldProp(name, display));
                break;
            case "combo":
                java.util.List<kd.bos.entity.ValueMapItem> items = new ArrayList<>();
                if (described.get("items") instanceof Map) {
                    ((Map<?, ?>) described.get("items")).forEach((value, shown) -> items.add(
                            new kd.bos.entity.ValueMapItem(value, new LocaleString(String.valueOf(shown)))));
                }
                add(new kd.bos.entity.property.ComboProp(name, display, items));
                break;
            default:
                addName(name, display);
                break;
        }
    }

    private static int intOf(Object value) {
        return value == null ? 0 : new java.math.BigDecimal(value.toString()).intValue();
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
