// Stand-in for Synaxis's SynaxisPhysics: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.physics;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class SynaxisPhysics {

    private SynaxisPhysics() {
    }

    // The id of the physics body at the position; the stand-in has no physics, so always null (no body).
    @Nullable
    public static UUID bodyAt(Level level, BlockPos pos) {
        return null;
    }
}
