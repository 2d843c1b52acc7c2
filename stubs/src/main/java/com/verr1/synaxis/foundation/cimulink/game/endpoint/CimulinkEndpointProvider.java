// Stand-in for Synaxis's CimulinkEndpointProvider: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

public interface CimulinkEndpointProvider {
    CimulinkEndpoint endpoint();
}
