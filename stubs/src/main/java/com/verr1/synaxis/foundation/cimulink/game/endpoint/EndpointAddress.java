// Stand-in for Synaxis's EndpointAddress: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

// body: the physics body the position is on, or null when it is on none.
public record EndpointAddress(ResourceKey<Level> dimension, BlockPos pos, @Nullable UUID body) {

    public static EndpointAddress of(ResourceKey<Level> dimension, BlockPos pos) {
        return new EndpointAddress(dimension, pos, null);
    }

    public static EndpointAddress of(Level level, BlockPos pos) {
        return of(level.dimension(), pos);
    }

    public EndpointAddress withBody(@Nullable UUID body) {
        return new EndpointAddress(dimension, pos, body);
    }
}
