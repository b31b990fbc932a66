// Plain stand-in of the host platform: a combo field with its options.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String displayName, List<ValueMapItem> comboItems) {
        super(name, displayName);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The shown name of the option with the given value, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
