// Stand-in for Synaxis's EndpointId: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

import java.util.UUID;

public record EndpointId(UUID value) {
    public static EndpointId random() {
        return new EndpointId(UUID.randomUUID());
    }

    public static EndpointId of(UUID value) {
        return new EndpointId(value);
    }
}
