/* Stand-in for the platform's comparison operators of query filters. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String is_null = "is null";
    public static final String is_notnull = "is not null";
    public static final String large_than = ">";

    private QCP() {
    }
}
