// Stand-in for Synaxis's SignalValue: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public sealed interface SignalValue
        permits SignalValue.Real, SignalValue.Bool, SignalValue.Vec3, SignalValue.Quaternion {

    record Real(double value) implements SignalValue {
    }

    record Bool(boolean value) implements SignalValue {
    }

    record Vec3(double x, double y, double z) implements SignalValue {
    }

    record Quaternion(double x, double y, double z, double w) implements SignalValue {
    }
}
