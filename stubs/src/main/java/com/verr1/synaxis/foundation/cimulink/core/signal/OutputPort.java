// Stand-in for Synaxis's OutputPort: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public record OutputPort(String name) {
}
