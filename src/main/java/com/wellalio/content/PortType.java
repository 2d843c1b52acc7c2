package com.wellalio.content;

import com.verr1.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.Locale;

/**
 * The kind of value a port carries; each stands for a synaxis {@link SignalType},
 * which gives its default value and decides what it accepts.
 */
public enum PortType {
    REAL("real", SignalType.REAL),
    BOOLEAN("boolean", SignalType.BOOLEAN),
    VEC3("vec3", SignalType.VEC3),
    QUAD("quad", SignalType.QUATERNION);

    private final String serializedName;
    private final SignalType signalType;

    PortType(String serializedName, SignalType signalType) {
        this.serializedName = serializedName;
        this.signalType = signalType;
    }

    /** The name used in NBT, JSON and Lua. */
    public String serializedName() {
        return serializedName;
    }

    /** The synaxis signal type this port type stands for. */
    public SignalType signalType() {
        return signalType;
    }

    /** Looks a type up by its serialized name, trimmed and ignoring case; null when unknown. */
    public static PortType byName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (PortType type : values()) {
            if (type.serializedName.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
