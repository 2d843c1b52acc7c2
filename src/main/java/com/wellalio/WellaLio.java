/*
 * Connects the mod to NeoForge by registering blocks, items, block entity types and creative tabs
 * on the mod bus, then adding setup, capability, payload and server-lifecycle listeners. Common
 * setup registers the Cimulink component and a plant port provider for the virtual coms block
 * entity, then tries to start the listener. Every handler works on the one VirtualComsServer
 * instance returned by get(), so state set during setup is what the tick and lifecycle handlers
 * see. On each server tick, game tasks are drained before devices are ticked.
 */
package com.wellalio;

import com.wellalio.content.WellaLioRegistry;
import com.wellalio.content.VirtualComsBlockEntity;
import com.wellalio.net.ConfigPayload;
import com.wellalio.net.StatusPayload;
import com.wellalio.net.VirtualComsServer;
import com.wellalio.synaxis.VirtualComsComponent;
import com.verr1.synaxis.foundation.cimulink.game.body.PlantPortProviders;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("cc_virtual_coms")
public final class WellaLio {
    public static final String MOD_ID = "cc_virtual_coms";
    public static final Logger LOGGER = LoggerFactory.getLogger("WellaLio");

    public WellaLio(IEventBus modEventBus, ModContainer modContainer) {
        WellaLioRegistry.BLOCKS.register(modEventBus);
        WellaLioRegistry.ITEMS.register(modEventBus);
        WellaLioRegistry.BLOCK_ENTITY_TYPES.register(modEventBus);
        WellaLioRegistry.CREATIVE_TABS.register(modEventBus);

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::registerCapabilities);
        modEventBus.addListener(this::registerPayloads);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
        LOGGER.info("CC Synaxis Virtual Coms is loading");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // NeoForge runs enqueueWork bodies on the main thread after parallel mod setup, so these
        // registrations into shared registries happen one after another.
        event.enqueueWork(() -> {
            CimulinkWorldRuntimes.componentRegistry().register(VirtualComsComponent.INSTANCE);
            LOGGER.info("Registered Cimulink component type {}", VirtualComsComponent.ID);
            // The provider returns Optional.empty() for any block entity that is not a
            // VirtualComsBlockEntity, so only boards supply a plant port for the requested
            // endpoint and name.
            PlantPortProviders.register(
                WellaLioRegistry.VIRTUAL_COMS_BE.get(),
                (blockEntity, endpointId, requestedName) ->
                    blockEntity instanceof VirtualComsBlockEntity board
                        ? Optional.of(board.createPlantPort(endpointId, requestedName))
                        : Optional.empty());

            // Start listening on the configured host/port. A failure is reported
            // here; the start is tried again on server start.
            VirtualComsServer server = VirtualComsServer.get();
            // start reports failure by returning false rather than throwing, so setup carries on
            // and only a warning with lastError() is logged.
            if (!server.start(VirtualComsServer.configuredHost(), VirtualComsServer.configuredPort())) {
                LOGGER.warn("Virtual coms listener is unavailable; the Python bridge will not work. {}",
                    server.lastError());
            }
        });
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The side argument is ignored, so every face of the block exposes the same peripheral
        // object.
        event.registerBlockEntity(
            PeripheralCapability.get(),
            WellaLioRegistry.VIRTUAL_COMS_BE.get(),
            (blockEntity, side) -> blockEntity.peripheral());
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads below are registered under the version string "1".
        PayloadRegistrar registrar = event.registrar("1");
        // ConfigPayload travels client to server and StatusPayload server to client; each handler
        // hands the context to the payload's own handle method.
        registrar.playToServer(
            ConfigPayload.TYPE,
            ConfigPayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context));
        registrar.playToClient(
            StatusPayload.TYPE,
            StatusPayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context));
    }

    /**
     * Uses the Post phase, so this work follows the server's own tick on the server thread.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        VirtualComsServer listener = VirtualComsServer.get();
        listener.drainGameTasks();
        listener.tickDevices();
    }

    private void onServerStarted(ServerStartedEvent event) {
        VirtualComsServer listener = VirtualComsServer.get();
        // The isRunning check prevents a second start when the setup attempt succeeded; the
        // retry's result is not checked here, and describeState reports the outcome instead.
        if (!listener.isRunning()) {
            listener.start(VirtualComsServer.configuredHost(), VirtualComsServer.configuredPort());
        }
        LOGGER.info("Virtual coms ready: {}", listener.describeState());
    }

    /**
     * Only logs the listener's state; nothing here stops or resets it.
     */
    private void onServerStopped(ServerStoppedEvent event) {
        LOGGER.info("Virtual coms server stopped; final state: {}",
            VirtualComsServer.get().describeState());
    }
}
