// Stand-in for Synaxis's EndpointUiHints: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record EndpointUiHints(Map<String, String> portLabels) {

    public EndpointUiHints {
        portLabels = Collections.unmodifiableMap(new LinkedHashMap<>(portLabels));
    }
}
