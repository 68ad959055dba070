/* Stand-in for the platform's large-text field: a text field without a length limit. */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
