// Stand-in for Synaxis's SignalType: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public enum SignalType {
    REAL,
    BOOLEAN,
    VEC3,
    QUATERNION;

    public SignalValue defaultValue() {
        return switch (this) {
            case REAL -> new SignalValue.Real(0.0);
            case BOOLEAN -> new SignalValue.Bool(false);
            case VEC3 -> new SignalValue.Vec3(0.0, 0.0, 0.0);
            case QUATERNION -> new SignalValue.Quaternion(0.0, 0.0, 0.0, 1.0);
        };
    }

    public boolean accepts(SignalValue value) {
        return switch (this) {
            case REAL -> value instanceof SignalValue.Real;
            case BOOLEAN -> value instanceof SignalValue.Bool;
            case VEC3 -> value instanceof SignalValue.Vec3;
            case QUATERNION -> value instanceof SignalValue.Quaternion;
        };
    }
}
