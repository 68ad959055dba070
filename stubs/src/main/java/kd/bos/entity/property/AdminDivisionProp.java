/* Stand-in for the platform's administrative-division field: holds the id (a Long) of a division. */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    @Override
    public Object convert(Object value) {
        return new LongProp().convert(value);
    }
}
