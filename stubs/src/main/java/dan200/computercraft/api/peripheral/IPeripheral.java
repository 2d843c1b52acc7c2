// Stand-in for CC:Tweaked's IPeripheral: only what CC Synaxis Virtual Coms calls.
package dan200.computercraft.api.peripheral;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface IPeripheral {
    String getType();

    default Set<String> getAdditionalTypes() {
        return Set.of();
    }

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }

    @Nullable
    default Object getTarget() {
        return null;
    }

    boolean equals(@Nullable IPeripheral other);
}
