/* Stand-in for the platform's variable-length character field: a plain text field. */
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
