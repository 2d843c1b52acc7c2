// Stand-in for Synaxis's EndpointRuntimeBinding: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

public record EndpointRuntimeBinding(boolean allowed) {

    public static EndpointRuntimeBinding allowing() {
        return new EndpointRuntimeBinding(true);
    }
}
