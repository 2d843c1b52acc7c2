// Stand-in for Synaxis's ExecutionDomain: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

public enum ExecutionDomain {
    GAME_TICK
}
