// Stand-in for CC:Tweaked's IArguments: only what CC Synaxis Virtual Coms calls.
package dan200.computercraft.api.lua;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface IArguments {
    int count();

    @Nullable
    Object get(int index);

    default String getString(int index) throws LuaException {
        Object value = get(index);
        if (!(value instanceof String string)) {
            throw new LuaException("bad argument #" + (index + 1) + " (string expected, got " + luaType(value) + ")");
        }
        return string;
    }

    private static String luaType(@Nullable Object value) {
        if (value == null) {
            return "nil";
        }
        if (value instanceof String) {
            return "string";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof Number) {
            return "number";
        }
        if (value instanceof Map) {
            return "table";
        }
        return "userdata";
    }
}
