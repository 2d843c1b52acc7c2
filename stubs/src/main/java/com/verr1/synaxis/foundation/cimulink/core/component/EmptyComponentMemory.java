// Stand-in for Synaxis's EmptyComponentMemory: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

public enum EmptyComponentMemory implements ComponentMemory {
    INSTANCE
}
