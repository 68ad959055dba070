/* Stand-in for the platform's multi-language text field: holds a LocaleString. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    @Override
    public Object getDefaultValue() {
        return new LocaleString("");
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof LocaleString) {
            return value;
        }
        return new LocaleString(value.toString());
    }
}
