/*
 * Checks what starting the mod sets up, and that server ticks run queued work and keep track of
 * boards. The first test looks up each registration: the Cimulink component, the running bridge
 * server, the peripheral types, both payloads and the creative tab. The second checks two things:
 * a submitted task runs on the next tick, and the server's state description changes when a board
 * is placed and returns to exactly its old text when the board is removed.
 */
package com.wellalio;

import com.wellalio.content.VirtualComsBlockEntity;
import com.wellalio.content.WellaLioRegistry;
import com.wellalio.net.ConfigPayload;
import com.wellalio.net.StatusPayload;
import com.wellalio.net.VirtualComsServer;
import com.wellalio.synaxis.VirtualComsComponent;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModStartTest {

    @Test
    void commonSetupJoinsTheModToItsHosts() {
        // Touching TestGame runs its static initializer, which starts the game, so everything
        // below is registered before it is checked.
        TestGame.level();
        assertSame(VirtualComsComponent.INSTANCE, CimulinkWorldRuntimes.componentRegistry().get(VirtualComsComponent.ID));
        assertTrue(VirtualComsServer.get().isRunning());
        assertTrue(VirtualComsServer.get().port() > 0);
        assertEquals("cc_virtual_coms", TestGame.GAME.peripheral().getType());
        assertTrue(TestGame.GAME.peripheral().getAdditionalTypes().contains("virtual_coms"));
        assertNotNull(PayloadRegistrar.registration(ConfigPayload.TYPE));
        assertNotNull(PayloadRegistrar.registration(StatusPayload.TYPE));
        CreativeModeTab tab = WellaLioRegistry.VIRTUAL_COMS_TAB.get();
        assertEquals("CC Synaxis Virtual Coms", tab.getDisplayName().getString());
        assertEquals(List.of(WellaLioRegistry.VIRTUAL_COMS_ITEM.get()), tab.getDisplayItems());
    }

    @Test
    void serverTickDrainsGameTasksAndBoardsComeAndGo() {
        AtomicBoolean ran = new AtomicBoolean();
        VirtualComsServer.get().submitGameTask(() -> ran.set(true));
        TestGame.tick(1);
        assertTrue(ran.get());

        BlockPos pos = new BlockPos(1, 70, 0);
        // The state is compared with a snapshot rather than fixed text, because boards placed by
        // other tests may still be present.
        String before = VirtualComsServer.get().describeState();
        VirtualComsBlockEntity board = TestGame.place(pos);
        assertTrue(board.isActive());
        assertFalse(before.equals(VirtualComsServer.get().describeState()));
        TestGame.level().removeBlock(pos, false);
        assertFalse(board.isActive());
        assertEquals(before, VirtualComsServer.get().describeState());
    }
}
