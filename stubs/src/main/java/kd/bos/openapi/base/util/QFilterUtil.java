/* Stand-in for the platform open API's filter helper. */
package kd.bos.openapi.base.util;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterUtil {
    private QFilterUtil() {
    }

    /** A filter of a property against a list of values ("in", "not in", ...). */
    public static class Filter extends QFilter {
        private static final long serialVersionUID = 1L;

        public Filter(String property, String cp, List<?> values) {
            super(property, cp, values);
        }
    }
}
