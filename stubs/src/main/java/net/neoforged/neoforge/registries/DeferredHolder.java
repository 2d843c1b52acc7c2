// Stand-in for NeoForge's DeferredHolder: gives its entry once the registry has made it.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;

import java.util.function.Supplier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private final Supplier<? extends T> factory;
    private T value;

    DeferredHolder(ResourceKey<R> key, Supplier<? extends T> factory) {
        this.key = key;
        this.factory = factory;
    }

    void bind() {
        value = factory.get();
    }

    @Override
    public T get() {
        if (value == null) {
            // Throws IllegalStateException; NeoForge's holder throws NullPointerException when
            // unbound.
            throw new IllegalStateException("Registry object not present: " + key.location());
        }
        return value;
    }
}
