// Stand-in for NeoForge's PacketDistributor: one client and one server player. A payload is written through
// its registered STREAM_CODEC into a netty buffer, read back, and handed to the other side's handler.
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.util.concurrent.CompletableFuture;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        deliver(payload, true, Minecraft.getInstance().player);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(payload, false, player);
    }

    private static void deliver(CustomPacketPayload payload, boolean toServer, Player player) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(payload.type());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go "
                    + (toServer ? "to the server" : "to the client"));
        }
        handle(registration, payload, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(PayloadRegistrar.Registration<T> registration,
                                                               CustomPacketPayload payload, Player player) {
        // Encodes, decodes and handles the payload in the caller's thread before returning, where
        // NeoForge sends it over the connection to be handled later.
        ByteBuf buffer = Unpooled.buffer();
        registration.codec().encode(buffer, (T) payload);
        T received = registration.codec().decode(buffer);
        registration.handler().handle(received, new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // Runs the task at once on the calling thread; NeoForge hands it to the main game
                // thread.
                return CompletableFuture.runAsync(task, Runnable::run);
            }
        });
    }
}
