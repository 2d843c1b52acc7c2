package com.wellalio.content;

import java.util.Locale;

/**
 * Which side of the board's Cimulink component a port stands on: an {@code in} port is a component
 * input, an {@code out} port a component output.
 */
public enum PortDirection {
    IN("in", "input"),
    OUT("out", "output");

    private final String serializedName;
    private final String cimulinkPort;

    PortDirection(String serializedName, String cimulinkPort) {
        this.serializedName = serializedName;
        this.cimulinkPort = cimulinkPort;
    }

    /** The name used in NBT, JSON and Lua. */
    public String serializedName() {
        return serializedName;
    }

    /** The side of the Cimulink component the port stands on: {@code "input"} or {@code "output"}. */
    public String cimulinkPort() {
        return cimulinkPort;
    }

    /** Looks a direction up by its serialized name, trimmed and ignoring case; null when unknown. */
    public static PortDirection byName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (PortDirection direction : values()) {
            if (direction.serializedName.equals(key)) {
                return direction;
            }
        }
        return null;
    }
}
