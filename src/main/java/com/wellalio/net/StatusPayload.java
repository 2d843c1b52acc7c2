/*
 * Carries a board's status from server to client as a NeoForge custom payload. sendTo builds one
 * and sends it to a single player. On the client, handle uses enqueueWork to defer
 * VirtualComsClientHooks.onStatus, so the status is applied on the main thread rather than the
 * network thread.
 */
package com.wellalio.net;

import com.wellalio.client.VirtualComsClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client message carrying the authoritative status of a board.
 */
public record StatusPayload(BlockPos pos, String status, int revision,
                            boolean listenerRunning, int connectionCount) implements CustomPacketPayload {

    public static final Type<StatusPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cc_virtual_coms", "status"));

    /**
     * Field order here is the wire order, with both integers as variable-length ints. Reordering
     * changes the byte layout, and the reading side must use the same codec.
     */
    public static final StreamCodec<ByteBuf, StatusPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StatusPayload::pos,
            ByteBufCodecs.STRING_UTF8, StatusPayload::status,
            ByteBufCodecs.VAR_INT, StatusPayload::revision,
            ByteBufCodecs.BOOL, StatusPayload::listenerRunning,
            ByteBufCodecs.VAR_INT, StatusPayload::connectionCount,
            StatusPayload::new
    );

    public StatusPayload {
        // A null status is normalised to an empty string, so the UTF-8 string codec always has a
        // value to write.
        status = status == null ? "" : status;
    }

    /** Sends this status to a single player. */
    public static void sendTo(ServerPlayer player, BlockPos pos, String status, int revision,
                              boolean listenerRunning, int connectionCount) {
        PacketDistributor.sendToPlayer(player,
                new StatusPayload(pos, status, revision, listenerRunning, connectionCount));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> VirtualComsClientHooks.onStatus(this));
    }

    /** Whether the player is within 8 blocks of the board's centre. */
    public boolean isNear(Player player) {
        // Squared distance to the block centre (each coordinate plus 0.5) is compared with 64,
        // which is 8 squared, avoiding a square root. A player exactly 8 blocks away is not near.
        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) < 64.0D;
    }
}
