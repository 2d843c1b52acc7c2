// Stand-in for Synaxis's SignalReader: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface SignalReader {
    // Null when nothing is wired into the port.
    @Nullable
    SignalValue read(InputPort port);
}
