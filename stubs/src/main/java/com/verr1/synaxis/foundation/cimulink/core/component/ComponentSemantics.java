// Stand-in for Synaxis's ComponentSemantics: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

import java.util.Map;
import java.util.Set;

// outputDependencies: for each output, the inputs it reads within the same tick.
public record ComponentSemantics(
        boolean stateful,
        boolean sideEffects,
        boolean gameThreadOnly,
        Set<ExecutionDomain> domains,
        Map<String, Set<String>> outputDependencies
) {
}
