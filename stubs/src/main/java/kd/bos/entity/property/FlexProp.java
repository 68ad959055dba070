/*
 * Stand-in for the platform's flex (auxiliary-data) field: holds the value as given, a
 * combination of auxiliary items read under the key "value".
 */
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
    private static final long serialVersionUID = 1L;
}
