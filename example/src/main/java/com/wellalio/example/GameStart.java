package com.wellalio.example;

import com.wellalio.WellaLio;
import com.wellalio.content.WellaLioRegistry;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;

import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays the game's part, and no more: starts the mod as NeoForge does, runs a server level with one
 * Virtual Coms block at {@link #BOARD_POS}, ticking twenty times a second, and stands in for one CC
 * computer attached to that board. Each line of standard input, such as {@code addPort rpm real out}
 * or {@code writePort rpm 120}, is called on the peripheral; numbers and true/false are passed as such.
 */
public final class GameStart {
    public static final BlockPos BOARD_POS = new BlockPos(0, 64, 0);

    /** The started game: the server level and the placed board's peripheral. */
    public record Game(ServerLevel level, IDynamicPeripheral peripheral) {
    }

    private GameStart() {
    }

    public static Game start() {
        IEventBus modBus = BusBuilder.builder().build();
        new WellaLio(modBus, new ModContainer());
        for (var registry : List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE,
            Registries.CREATIVE_MODE_TAB)) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());

        ServerLevel level = new ServerLevel();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        level.setBlock(BOARD_POS, WellaLioRegistry.VIRTUAL_COMS_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        return new Game(level,
            (IDynamicPeripheral) level.getCapability(PeripheralCapability.get(), BOARD_POS, null));
    }

    /** One server tick: the game time moves on, the level's circuits run, then the tick event is posted. */
    public static void tick(ServerLevel level) {
        level.tick(() -> true);
        CimulinkWorldRuntimes.forLevel(level).tick(level.getGameTime());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    /** Calls a peripheral method from one typed line; returns what comes back, or the Lua error. */
    private static String call(IDynamicPeripheral peripheral, IComputerAccess computer, String line) {
        String[] words = line.trim().split("\\s+");
        int method = Arrays.asList(peripheral.getMethodNames()).indexOf(words[0]);
        if (method < 0) {
            return "error: no such method '" + words[0] + "'";
        }
        Object[] arguments = Arrays.stream(words).skip(1).map(GameStart::luaValue).toArray();
        try {
            return Arrays.toString(peripheral.callMethod(computer, new ILuaContext() {
            }, method, new ObjectArguments(arguments)).getResult());
        } catch (LuaException ex) {
            return "error: " + ex.getMessage();
        }
    }

    private static Object luaValue(String word) {
        if (word.equals("true") || word.equals("false")) {
            return Boolean.parseBoolean(word);
        }
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException ex) {
            return word;
        }
    }

    public static void main(String[] args) throws Exception {
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
        Game game = serverThread.submit(GameStart::start).get();
        serverThread.scheduleAtFixedRate(() -> tick(game.level()), 50, 50, TimeUnit.MILLISECONDS);

        IComputerAccess computer = (event, arguments) ->
            System.out.println("event " + event + " " + Arrays.toString(arguments));
        serverThread.submit(() -> game.peripheral().attach(computer)).get();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                String typed = line;
                System.out.println(serverThread.submit(() -> call(game.peripheral(), computer, typed)).get());
            }
        }
        serverThread.submit(() -> NeoForge.EVENT_BUS.post(new ServerStoppedEvent())).get();
        serverThread.shutdown();
    }
}
