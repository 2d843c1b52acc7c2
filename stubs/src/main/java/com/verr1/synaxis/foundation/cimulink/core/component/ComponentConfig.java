// Stand-in for Synaxis's ComponentConfig: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

public interface ComponentConfig {
}
