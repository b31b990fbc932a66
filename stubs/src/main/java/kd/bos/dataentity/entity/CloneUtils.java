// Plain stand-in of the host platform: copies of data objects.
package kd.bos.dataentity.entity;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A deep copy of the object; with clearPrimaryKeyValue its id and the ids of its entry rows are cleared, so a save gives them new ones. */
    public Object clone(DynamicObject obj) {
        DynamicObject copy = host.Store.copy(obj);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.getValues().remove("id");
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clearIds(row);
                }
            }
        }
    }
}
