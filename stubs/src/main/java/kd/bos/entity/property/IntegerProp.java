/* Stand-in for the platform's integer field: holds an Integer, 0 when new. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
    }
}
