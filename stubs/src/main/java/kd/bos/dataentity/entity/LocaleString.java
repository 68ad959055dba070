/* Stand-in for the platform's multi-language string; this stand-in knows one language. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

public class LocaleString implements ILocaleString, Serializable {
    private static final long serialVersionUID = 1L;
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(value, ((LocaleString) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
