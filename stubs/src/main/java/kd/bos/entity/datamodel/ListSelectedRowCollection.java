/* Stand-in for the platform's selected rows of a list: the primary keys of the selected rows, in selection order. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
