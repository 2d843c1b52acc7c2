// Stand-in for CC:Tweaked's MethodResult: only what CC Synaxis Virtual Coms calls.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

public final class MethodResult {
    private final Object[] result;

    private MethodResult(Object[] result) {
        this.result = result;
    }

    // One value, even a Map or a null of a non-array type.
    public static MethodResult of(@Nullable Object value) {
        return new MethodResult(new Object[] { value });
    }

    public static MethodResult of(Object... values) {
        return new MethodResult(values);
    }

    public Object[] getResult() {
        return result;
    }
}
