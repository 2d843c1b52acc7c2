// Stand-in for Synaxis's CimulinkLevelRuntime: keeps a level's endpoints and, on each circuit tick, runs each
// endpoint's component (evaluate, then step) with the inputs wired to it, keeping its outputs.
package com.verr1.synaxis.foundation.cimulink.game.runtime;

import com.verr1.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentType;
import com.verr1.synaxis.foundation.cimulink.core.component.EvalContext;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalWriter;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class CimulinkLevelRuntime {
    private final Map<EndpointId, Registered> endpoints = new LinkedHashMap<>();
    private final Map<EndpointId, Map<String, SignalValue>> inputs = new HashMap<>();

    public void registerEndpoint(CimulinkEndpoint endpoint) {
        EndpointDefinition definition = endpoint.definition();
        ComponentType type = CimulinkWorldRuntimes.componentRegistry().get(definition.type());
        endpoints.put(endpoint.id(), new Registered(endpoint, definition, type,
                type == null ? null : type.createMemory(definition.config()), new HashMap<>()));
    }

    /** Reads the endpoint's definition again. */
    public void refreshEndpoint(CimulinkEndpoint endpoint) {
        registerEndpoint(endpoint);
    }

    public void unregisterEndpoint(EndpointId id) {
        endpoints.remove(id);
    }

    @Nullable
    public CimulinkEndpoint endpoint(EndpointId id) {
        Registered registered = endpoints.get(id);
        return registered == null ? null : registered.endpoint();
    }

    /** Wires a value into an endpoint's input; null unwires it. */
    public void setInput(EndpointId id, String port, @Nullable SignalValue value) {
        Map<String, SignalValue> wired = inputs.computeIfAbsent(id, ignored -> new HashMap<>());
        if (value == null) {
            wired.remove(port);
        } else {
            wired.put(port, value);
        }
    }

    /** The value the endpoint's component last gave on an output. */
    @Nullable
    public SignalValue output(EndpointId id, String port) {
        Registered registered = endpoints.get(id);
        return registered == null ? null : registered.outputs().get(port);
    }

    public void tick(long gameTick) {
        EvalContext context = new EvalContext(gameTick);
        for (Registered registered : List.copyOf(endpoints.values())) {
            if (registered.type() == null) {
                continue;
            }
            Map<String, SignalValue> wired = inputs.getOrDefault(registered.endpoint().id(), Map.of());
            SignalReader in = port -> wired.get(port.name());
            SignalWriter out = (port, value) -> registered.outputs().put(port.name(), value);
            registered.type().evaluate(context, registered.definition().config(), registered.memory(), in, out);
            registered.type().step(context, registered.definition().config(), registered.memory(), in, out);
        }
    }

    private record Registered(CimulinkEndpoint endpoint, EndpointDefinition definition, @Nullable ComponentType type,
                              @Nullable ComponentMemory memory, Map<String, SignalValue> outputs) {
    }
}
