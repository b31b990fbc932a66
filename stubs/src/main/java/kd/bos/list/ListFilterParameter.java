// Plain stand-in of the host platform: the filters and order of a list (a plain bean; every filter set is kept).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
