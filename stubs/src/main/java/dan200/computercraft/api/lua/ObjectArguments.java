// Stand-in for CC:Tweaked's ObjectArguments: only what CC Synaxis Virtual Coms calls.
package dan200.computercraft.api.lua;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class ObjectArguments implements IArguments {
    private final List<Object> args;

    public ObjectArguments(Object... args) {
        this.args = Arrays.asList(args);
    }

    @Override
    public int count() {
        return args.size();
    }

    @Override
    @Nullable
    public Object get(int index) {
        return index >= args.size() ? null : args.get(index);
    }
}
