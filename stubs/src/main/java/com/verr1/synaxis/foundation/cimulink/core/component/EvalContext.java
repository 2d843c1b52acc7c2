// Stand-in for Synaxis's EvalContext: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

public record EvalContext(long tick) {
}
