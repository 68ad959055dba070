/* Stand-in for the platform's drop-down field: holds the chosen item's value as a String. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The display name of the item with the given value, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().toString();
            }
        }
        return null;
    }
}
