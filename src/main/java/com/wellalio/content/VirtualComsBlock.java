/*
 * Gives the board block its behaviour: placing it creates a VirtualComsBlockEntity, and an
 * empty-hand use takes a different path on each side. The client opens the screen, while the
 * server gathers the board's and the shared listener's state for that player.
 */
package com.wellalio.content;

import com.wellalio.client.VirtualComsClientHooks;
import com.wellalio.net.StatusPayload;
import com.wellalio.net.VirtualComsServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Virtual Coms block. It holds a {@link VirtualComsBlockEntity}; used with an empty hand it opens the
 * configuration screen on the client, and the server sends that player the board's status.
 */
public final class VirtualComsBlock extends Block implements EntityBlock {

    public VirtualComsBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VirtualComsBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The client branch reads no board data; the status it shows comes from the server branch
        // below.
        if (level.isClientSide()) {
            VirtualComsClientHooks.openConfigScreen(pos);
        } else if (player instanceof ServerPlayer serverPlayer
            && level.getBlockEntity(pos) instanceof VirtualComsBlockEntity board) {
            // The shared listener's running flag and connection count go with the board's own
            // status and revision, all in one message to this player.
            VirtualComsServer listener = VirtualComsServer.get();
            StatusPayload.sendTo(serverPlayer, pos, board.status(), board.revision(),
                listener.isRunning(), listener.connectionCount());
        }
        // Returns SUCCESS on the client and CONSUME on the server, so the click counts as handled
        // on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
