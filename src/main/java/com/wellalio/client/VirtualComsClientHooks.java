/*
 * Keeps track of the single config screen opened on the client so that server status updates can
 * reach it. openConfigScreen records the screen before showing it. onStatus forwards a payload
 * only when that screen matches the payload's position, and forget clears it only if it is still
 * the given screen.
 */
package com.wellalio.client;

import com.wellalio.content.VirtualComsBlockEntity;
import com.wellalio.net.StatusPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public final class VirtualComsClientHooks {
    @Nullable
    private static VirtualComsConfigScreen openScreen;

    private VirtualComsClientHooks() {
    }

    public static void openConfigScreen(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // If there is no board at pos, nothing opens and the previously tracked screen stays.
        if (minecraft.level.getBlockEntity(pos) instanceof VirtualComsBlockEntity board) {
            VirtualComsConfigScreen screen = new VirtualComsConfigScreen(pos, board);
            openScreen = screen;
            minecraft.setScreen(screen);
        }
    }

    public static void onStatus(StatusPayload payload) {
        VirtualComsConfigScreen screen = openScreen;
        if (screen != null && screen.matches(payload.pos())) {
            screen.applyStatus(payload);
        }
    }

    static void forget(VirtualComsConfigScreen screen) {
        // The identity check stops an older screen from clearing the record of a newer one.
        if (openScreen == screen) {
            openScreen = null;
        }
    }
}
