/*
 * Stand-in for the platform's filter parameter of a list: the filters the list applies (all of
 * them together) and its order. Each filter set with setFilter joins the list's filters; a null
 * filter adds nothing.
 */
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
