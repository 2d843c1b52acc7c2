// Stand-in for Synaxis's InputPort: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public record InputPort(String name) {
}
