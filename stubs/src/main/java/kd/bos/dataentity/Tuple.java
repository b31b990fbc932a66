// Plain stand-in of the host platform: a pair of values.
package kd.bos.dataentity;

/**
 * Holds two public, mutable values; toString prints them as (a, b).
 */
public class Tuple<T1, T2> implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public T1 item1;
    public T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <T1, T2> Tuple<T1, T2> create(T1 item1, T2 item2) {
        return new Tuple<>(item1, item2);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
