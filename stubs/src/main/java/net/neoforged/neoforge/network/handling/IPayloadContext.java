// Stand-in for NeoForge's IPayloadContext: who sent a payload, and the receiving side's work queue.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
