// Stand-in for Synaxis's ComponentTypeId: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.core.component;

import java.util.Objects;

public record ComponentTypeId(String value) {

    public ComponentTypeId {
        Objects.requireNonNull(value, "value");
    }

    public static ComponentTypeId of(String value) {
        return new ComponentTypeId(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
