package util;

import java.util.Objects;

public final class Equality {
    private Equality() {}

    /** Null-safe equality: two nulls are equal, a null and a value are not. */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
