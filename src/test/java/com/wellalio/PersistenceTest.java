/*
 * Saves a board that has a custom com id and a quad and a real port, both holding written values.
 * It then loads the tag into a new block entity at the same position and checks that every saved
 * field comes back equal, including revision and circuit id.
 */
package com.wellalio;

import com.wellalio.content.VirtualComsBlockEntity;

import dan200.computercraft.api.peripheral.IDynamicPeripheral;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

import static com.wellalio.TestGame.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PersistenceTest {
    private static final BlockPos POS = new BlockPos(6, 70, 0);

    @Test
    void boardSurvivesSaveAndLoad() throws Exception {
        VirtualComsBlockEntity board = TestGame.place(POS);
        IDynamicPeripheral com = TestGame.peripheral(POS);
        call(com, "setComPort", "COM9");
        call(com, "addPort", "attitude", "quad", "in");
        call(com, "addPort", "rpm", "real", "out");
        call(com, "writePort", "attitude", Map.of("x", 0.0, "y", 1.0, "z", 0.0, "w", 0.0));
        call(com, "writePort", "rpm", 42.0);

        CompoundTag saved = board.saveWithoutMetadata(TestGame.level().registryAccess());
        VirtualComsBlockEntity loaded = new VirtualComsBlockEntity(POS, board.getBlockState());
        // The loaded entity is never added to the level; only its loaded fields are compared.
        loaded.loadWithComponents(saved, TestGame.level().registryAccess());

        assertEquals("COM9", loaded.comId());
        assertEquals(board.ports(), loaded.ports());
        assertEquals(board.portInfoList(), loaded.portInfoList());
        assertEquals(board.status(), loaded.status());
        assertEquals(board.revision(), loaded.revision());
        assertEquals(board.id(), loaded.id());
    }
}
