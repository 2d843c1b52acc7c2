// Stand-in for Minecraft's BlockHitResult: the block a player aims at.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public final class BlockHitResult {
    private final BlockPos blockPos;

    public BlockHitResult(BlockPos blockPos) {
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
