// Stand-in for Synaxis's CimulinkEndpoint: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

public interface CimulinkEndpoint {
    EndpointId id();

    EndpointAddress address();

    String displayName();

    EndpointDefinition definition();

    EndpointRuntimeBinding binding();
}
