/* Stand-in for the platform's data-set row: values of the selected fields by name. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Boolean getBoolean(String field) {
        return values.get(field) == null ? null : values.getBoolean(field);
    }
}
