// Stand-in for Synaxis's CimulinkWorldRuntimes: the component registry and one runtime per level.
package com.verr1.synaxis.foundation.cimulink.game.runtime;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class CimulinkWorldRuntimes {
    private static final ComponentRegistry COMPONENTS = new ComponentRegistry();
    private static final Map<ServerLevel, CimulinkLevelRuntime> RUNTIMES = new WeakHashMap<>();

    private CimulinkWorldRuntimes() {
    }

    public static ComponentRegistry componentRegistry() {
        return COMPONENTS;
    }

    public static synchronized CimulinkLevelRuntime forLevel(ServerLevel level) {
        return RUNTIMES.computeIfAbsent(level, ignored -> new CimulinkLevelRuntime());
    }
}
