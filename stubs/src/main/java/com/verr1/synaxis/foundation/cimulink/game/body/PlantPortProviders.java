// Stand-in for Synaxis's PlantPortProviders: only what CC Synaxis Virtual Coms calls.
package com.verr1.synaxis.foundation.cimulink.game.body;

import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class PlantPortProviders {
    private static final Map<BlockEntityType<?>, Provider> PROVIDERS = new ConcurrentHashMap<>();

    private PlantPortProviders() {
    }

    public static <T extends BlockEntity> void register(BlockEntityType<T> type, Provider provider) {
        PROVIDERS.put(type, provider);
    }

    public static Optional<GameThreadPlantPort> find(BlockEntity blockEntity, EndpointId endpointId, String requestedName) {
        Provider provider = PROVIDERS.get(blockEntity.getType());
        return provider == null ? Optional.empty() : provider.create(blockEntity, endpointId, requestedName);
    }

    @FunctionalInterface
    public interface Provider {
        Optional<GameThreadPlantPort> create(BlockEntity blockEntity, EndpointId endpointId, String requestedName);
    }
}
