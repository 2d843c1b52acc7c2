/*
 * Uses a board's configuration screen as a player would: typing into edit boxes, pressing buttons
 * and rendering to collect the drawn text. Each press must change the board, and the screen must
 * show the result. It must also refuse an invalid com id or a duplicate port name, and after tick
 * it must list ports added elsewhere.
 */
package com.wellalio;

import com.wellalio.client.VirtualComsConfigScreen;
import com.wellalio.content.SerialPort;
import com.wellalio.content.VirtualComsBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigScreenTest {
    private static final BlockPos POS = new BlockPos(5, 70, 0);
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    private static List<AbstractWidget> widgets() {
        return MINECRAFT.screen.children();
    }

    private static EditBox box(int index) {
        // Edit boxes are picked by their order among the screen's children: index 0 holds the com
        // id and index 1 the port name, as the test uses them.
        return (EditBox) widgets().stream().filter(EditBox.class::isInstance).toList().get(index);
    }

    private static void press(String label) {
        // Presses the first child whose label matches exactly; that child must be a Button.
        widgets().stream().filter(widget -> widget.getMessage().getString().equals(label))
            .map(Button.class::cast).findFirst().orElseThrow().onPress();
    }

    private static List<String> shown() {
        GuiGraphics graphics = new GuiGraphics();
        MINECRAFT.screen.render(graphics, 0, 0, 0.0F);
        return graphics.drawnText();
    }

    @Test
    void screenEditsTheBoardThroughPayloads() throws Exception {
        ServerPlayer player = new ServerPlayer(TestGame.level(), new GameProfile(UUID.randomUUID(), "Dev"));
        player.setPos(POS.getX(), POS.getY() + 1, POS.getZ());
        MINECRAFT.player = player;
        MINECRAFT.level = new Level(true);
        VirtualComsBlockEntity board = TestGame.place(POS);
        BlockState state = board.getBlockState();
        // The block is used on a client-side level and then on the server level, and after both
        // the screen is expected to be open.
        state.useWithoutItem(MINECRAFT.level, player, new BlockHitResult(POS));
        state.useWithoutItem(TestGame.level(), player, new BlockHitResult(POS));
        VirtualComsConfigScreen screen = assertInstanceOf(VirtualComsConfigScreen.class, MINECRAFT.screen);
        assertTrue(shown().contains("Python bridge: no client"));

        box(1).setValue("rpm");
        press("Add port");
        // The second press, with no name typed again, adds a port with the generated name port_1.
        press("Add port");
        assertEquals(List.of("rpm", "port_1"), board.ports().stream().map(SerialPort::name).toList());
        assertTrue(shown().contains("Configuration applied"));

        box(0).setValue("COM8");
        press("Apply");
        assertEquals("COM8", board.comId());
        // A port added through the peripheral rather than the screen must also appear after
        // screen.tick().
        TestGame.call(TestGame.peripheral(POS), "addPort", "extra", "real", "out");
        // An id with a space is refused, so the board keeps COM8.
        box(0).setValue("bad id!");
        press("Apply");
        assertEquals("COM8", board.comId());
        box(1).setValue("rpm");
        press("Add port");
        assertEquals(3, board.ports().size());
        assertTrue(shown().contains("Terminal 'rpm' already exists"));

        screen.tick();
        List<String> text = shown();
        assertTrue(text.containsAll(List.of("Virtual Coms", "rpm", "port_1", "extra", "Ports  Page 1/1", "Add port")), text.toString());
        // No drawn line may contain a raw cc_virtual_coms. key, so every label must show as
        // translated text.
        assertFalse(text.stream().anyMatch(line -> line.contains("cc_virtual_coms.")), text.toString());
    }
}
