// Stand-in for Synaxis's SignalWriter: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

@FunctionalInterface
public interface SignalWriter {
    void write(OutputPort port, SignalValue value);
}
