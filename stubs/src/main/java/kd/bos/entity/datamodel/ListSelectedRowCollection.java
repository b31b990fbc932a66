// Plain stand-in of the host platform: the rows selected in a list, as their primary key values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection {

    private final List<Object> primaryKeyValues = new ArrayList<>();

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.toArray();
    }
}
