/*
 * Stand-in for the platform's query filter: "property operator value", with and/or filters
 * appended in order (a.and(b).or(c) reads ((a and b) or c)). and/or change this filter and return
 * it. The store (standin.DataStore) evaluates filters over its records; the property may be a
 * dotted path through references and entries ("activity.id", "areaentry.areains").
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();
    private final List<Boolean> nestedIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(false);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters appended with and/or, in order. */
    public List<QFilter> getNested() {
        return Collections.unmodifiableList(nested);
    }

    /** For each appended filter, whether it was appended with and (else or). */
    public List<Boolean> getNestedIsAnd() {
        return Collections.unmodifiableList(nestedIsAnd);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp).append(' ').append(value);
        for (int i = 0; i < nested.size(); i++) {
            text.insert(0, '(').append(nestedIsAnd.get(i) ? " and " : " or ").append(nested.get(i)).append(')');
        }
        return text.toString();
    }
}
