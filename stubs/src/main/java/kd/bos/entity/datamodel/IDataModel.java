// Plain stand-in of the host platform: the data behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String name);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String name);

    /** Whether the data has been loaded; the stand-in's models hold their data from the start. */
    default boolean isDataLoaded() {
        return true;
    }
}
