/*
 * Tests the board as an endpoint of the level's Cimulink runtime. OUT ports show up as runtime
 * outputs. IN ports take values the runtime sets, and each change is queued to attached computers
 * as an event. Removing the block drops the endpoint. A second test reaches the board through the
 * plant-port provider.
 */
package com.wellalio;

import com.wellalio.content.PortDirection;
import com.wellalio.content.PortType;
import com.wellalio.content.SerialPort;
import com.wellalio.content.VirtualComsBlockEntity;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.verr1.synaxis.foundation.cimulink.game.body.PlantPortProviders;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;

import dan200.computercraft.api.peripheral.IDynamicPeripheral;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import static com.wellalio.TestGame.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class CircuitTest {
    private static final BlockPos POS = new BlockPos(4, 70, 0);
    private static final SignalValue.Real FIVE = new SignalValue.Real(5.0);
    private static final SignalValue.Real ZERO = new SignalValue.Real(0.0);

    @Test
    void boardIsACircuitEndpoint() throws Exception {
        VirtualComsBlockEntity board = TestGame.place(POS);
        IDynamicPeripheral com = TestGame.peripheral(POS);
        TestGame.Computer computer = new TestGame.Computer();
        com.attach(computer);
        // applyConfiguration gives null on success; the fourth argument marks held as a port that
        // keeps its last value when its input is withdrawn, as later asserts show.
        assertNull(board.applyConfiguration("COM4", List.of(
            new SerialPort("rpm", PortType.REAL, PortDirection.OUT),
            new SerialPort("setpoint", PortType.REAL, PortDirection.IN),
            new SerialPort("held", PortType.REAL, PortDirection.IN, true))));
        call(com, "writePort", "rpm", 120.0);
        // The written value is checked after two ticks, when the runtime must report it as the rpm
        // output.
        TestGame.tick(2);
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(TestGame.level());
        assertSame(board, runtime.endpoint(board.id()));
        assertEquals(new SignalValue.Real(120.0), runtime.output(board.id(), "rpm"));

        runtime.setInput(board.id(), "setpoint", FIVE);
        runtime.setInput(board.id(), "held", FIVE);
        TestGame.tick(1);
        assertEquals(FIVE, board.readValue("setpoint"));
        // Each event holds the event name, the port name and the value as Lua sees it, in the
        // order the inputs were set.
        assertEquals(List.of(List.of("cc_virtual_coms", "setpoint", 5.0), List.of("cc_virtual_coms", "held", 5.0)),
            computer.events());

        runtime.setInput(board.id(), "setpoint", null);
        runtime.setInput(board.id(), "held", null);
        TestGame.tick(1);
        // Setting null resets setpoint to 0.0 but leaves held at 5.0; only the reset is checked,
        // as the third event.
        assertEquals(ZERO, board.readValue("setpoint"));
        assertEquals(FIVE, board.readValue("held"));
        assertEquals(List.of("cc_virtual_coms", "setpoint", 0.0), computer.events().get(2));

        TestGame.level().removeBlock(POS, false);
        assertNull(runtime.endpoint(board.id()));
    }

    @Test
    void plantPortReadsOutputsAndAppliesInputs() throws Exception {
        VirtualComsBlockEntity board = TestGame.place(POS);
        call(TestGame.peripheral(POS), "addPort", "rpm", "real", "out");
        call(TestGame.peripheral(POS), "addPort", "setpoint", "real", "in");
        call(TestGame.peripheral(POS), "writePort", "rpm", 5.0);
        GameThreadPlantPort port = PlantPortProviders.find(board, board.id(), null).orElseThrow();
        // A fresh board's com id is COM1, which gives this device name.
        assertEquals("Virtual Coms COM1", port.deviceName());
        assertEquals(FIVE, port.readOutput("rpm"));
        port.applyInput("setpoint", FIVE);
        // applyInput takes effect at once, with no tick before the read.
        assertEquals(FIVE, board.readValue("setpoint"));
    }
}
