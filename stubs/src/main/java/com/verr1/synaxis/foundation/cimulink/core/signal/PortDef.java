// Stand-in for Synaxis's PortDef: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

// Whether a port is an input or an output is given by the schema list it sits in.
public record PortDef(String name, SignalType type) {

    public static PortDef input(String name, SignalType type) {
        return new PortDef(name, type);
    }

    public static PortDef output(String name, SignalType type) {
        return new PortDef(name, type);
    }

    public SignalValue defaultValue() {
        return type.defaultValue();
    }
}
