/* Stand-in for the platform's expression: the text of a script expression (e.g. a data rule), shown as its text. */
package kd.bos.entity.formula;

import java.io.Serializable;

public class BOSExpression implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr == null ? "" : expr;
    }

    @Override
    public String toString() {
        return expr;
    }
}
