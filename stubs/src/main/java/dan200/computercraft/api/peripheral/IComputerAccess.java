// Stand-in for CC:Tweaked's IComputerAccess: only what CC Synaxis Virtual Coms calls.
package dan200.computercraft.api.peripheral;

import org.jetbrains.annotations.Nullable;

public interface IComputerAccess {
    void queueEvent(String event, @Nullable Object... arguments);
}
