// Stand-in for Synaxis's ComponentTypeId: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

public record ComponentTypeId(String value) {
    public static ComponentTypeId of(String value) {
        return new ComponentTypeId(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
