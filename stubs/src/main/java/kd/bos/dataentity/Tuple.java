/* Stand-in for the platform's pair of values. */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Objects;

public class Tuple<T, U> implements Serializable {
    private static final long serialVersionUID = 1L;
    public T item1;
    public U item2;

    public Tuple(T item1, U item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <T, U> Tuple<T, U> create(T item1, U item2) {
        return new Tuple<>(item1, item2);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && Objects.equals(item1, ((Tuple<?, ?>) o).item1) && Objects.equals(item2, ((Tuple<?, ?>) o).item2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
