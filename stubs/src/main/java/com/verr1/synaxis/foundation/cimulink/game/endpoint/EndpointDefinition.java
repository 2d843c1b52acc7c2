// Stand-in for Synaxis's EndpointDefinition: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

import com.verr1.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentTypeId;

public record EndpointDefinition(
        ComponentTypeId type,
        ComponentConfig config,
        ComponentSchema schema,
        EndpointUiHints uiHints
) {
}
