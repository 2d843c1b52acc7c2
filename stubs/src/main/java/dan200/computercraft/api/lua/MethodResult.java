// Stand-in for CC:Tweaked's MethodResult: only what CC Synaxis Virtual Coms calls.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

public final class MethodResult {
    private static final MethodResult EMPTY = new MethodResult(new Object[0]);

    private final Object[] result;

    private MethodResult(Object[] result) {
        this.result = result;
    }

    public static MethodResult of() {
        return EMPTY;
    }

    // One value, even a Map or a null of a non-array type.
    public static MethodResult of(@Nullable Object value) {
        return new MethodResult(new Object[] { value });
    }

    // Spreads the values; a null array (e.g. a literal "of(null)") gives no values, as in CC.
    public static MethodResult of(@Nullable Object... values) {
        return values == null || values.length == 0 ? EMPTY : new MethodResult(values);
    }

    public Object[] getResult() {
        return result;
    }
}
