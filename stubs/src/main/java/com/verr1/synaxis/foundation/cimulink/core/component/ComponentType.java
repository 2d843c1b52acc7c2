// Stand-in for Synaxis's ComponentType: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

import com.verr1.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalWriter;

public interface ComponentType {
    ComponentTypeId id();

    ComponentSchema schema(ComponentConfig config);

    ComponentConfig defaultConfig();

    ComponentMemory createMemory(ComponentConfig config);

    ComponentSemantics semantics(ComponentConfig config);

    void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out);

    void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out);
}
