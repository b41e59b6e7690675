package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

/**
 * Stand-in for NeoForge's {@code FMLCommonSetupEvent}, posted on the mod bus at common setup
 * (the loader is not served here). Enqueued work runs at once on the posting thread.
 */
public class FMLCommonSetupEvent extends Event {
    /**
     * Runs the work at once; NeoForge instead defers enqueued work until parallel setup ends.
     */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return CompletableFuture.runAsync(work, Runnable::run);
    }
}
