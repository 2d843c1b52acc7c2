// Stand-in for Synaxis's component registry: the component types by id.
package com.verr1.synaxis.foundation.cimulink.game.runtime;

import com.verr1.synaxis.foundation.cimulink.core.component.ComponentType;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentTypeId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public final class ComponentRegistry {
    private final Map<ComponentTypeId, ComponentType> types = new ConcurrentHashMap<>();

    public void register(ComponentType type) {
        types.put(type.id(), type);
    }

    @Nullable
    public ComponentType get(ComponentTypeId id) {
        return types.get(id);
    }
}
