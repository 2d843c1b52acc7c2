package com.wellalio;

import com.wellalio.content.VirtualComsBlockEntity;
import com.wellalio.content.WellaLioRegistry;
import com.wellalio.example.GameStart;

import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

import static org.junit.jupiter.api.Assertions.fail;

/** The mod started once, as the game starts it, and what the tests do in that game. */
final class TestGame {
    /**
     * Started once per JVM on class load; every test class shares this game and its level.
     */
    static final GameStart.Game GAME = GameStart.start();

    private TestGame() {
    }

    static ServerLevel level() {
        return GAME.level();
    }

    /** Places a Virtual Coms block and gives it its first tick. */
    static VirtualComsBlockEntity place(BlockPos pos) {
        level().setBlock(pos, WellaLioRegistry.VIRTUAL_COMS_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        tick(1);
        return (VirtualComsBlockEntity) level().getBlockEntity(pos);
    }

    static IDynamicPeripheral peripheral(BlockPos pos) {
        // Looked up without a side (null).
        return (IDynamicPeripheral) level().getCapability(PeripheralCapability.get(), pos, null);
    }

    /** Calls a peripheral method by name, as a computer's Lua program does. */
    static Object[] call(IDynamicPeripheral peripheral, String method, Object... arguments) throws LuaException {
        // An unknown name gives -1, which is passed to callMethod unchanged.
        int index = Arrays.asList(peripheral.getMethodNames()).indexOf(method);
        // Each call uses a fresh Computer, so events queued during the call are not kept; tests
        // that check events attach their own.
        return peripheral.callMethod(new Computer(), new ILuaContext() {
        }, index, new ObjectArguments(arguments)).getResult();
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameStart.tick(level());
        }
    }

    /** Ticks the server until the condition holds, for at most five seconds. */
    static void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 10 ms sleep make about five seconds; the sleep gives the socket side
        // time between ticks.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            tick(1);
            Thread.sleep(10);
        }
        // Checked again after the loop, because the condition may have been met on the last tick.
        if (!condition.getAsBoolean()) {
            fail("condition not reached");
        }
    }

    /** A computer attached to a peripheral; it keeps the events queued on it. */
    record Computer(List<List<Object>> events) implements IComputerAccess {
        Computer() {
            this(new CopyOnWriteArrayList<>());
        }

        @Override
        public void queueEvent(String event, Object... arguments) {
            // Stored as the event name followed by its arguments, e.g. ["cc_virtual_coms",
            // "setpoint", 5.0].
            List<Object> queued = new ArrayList<>(List.of(event));
            queued.addAll(Arrays.asList(arguments));
            events.add(queued);
        }
    }
}
