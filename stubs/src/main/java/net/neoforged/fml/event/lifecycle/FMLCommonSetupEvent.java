// Stand-in for NeoForge's FMLCommonSetupEvent: work enqueued here runs at once, on the posting thread.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

import java.util.concurrent.CompletableFuture;

public class FMLCommonSetupEvent extends Event {
    /**
     * NeoForge instead runs this work later, on the main thread.
     */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return CompletableFuture.runAsync(work, Runnable::run);
    }
}
