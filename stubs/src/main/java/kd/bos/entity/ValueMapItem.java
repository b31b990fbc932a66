// Plain stand-in of the host platform: one option of a combo field.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final Object value;

    private final LocaleString name;

    public ValueMapItem(Object value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    /** The stored value. */
    public String getValue() {
        return value == null ? null : String.valueOf(value);
    }

    /** The shown name. */
    public LocaleString getName() {
        return name;
    }
}
