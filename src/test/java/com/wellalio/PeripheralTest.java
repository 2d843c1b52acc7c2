/*
 * Calls the board's Lua peripheral methods by name, as a computer would, and checks their results
 * and errors. One test follows ports from start to end: adding with and without a name, writing
 * and reading, changing type and direction, removing, clearing and setting the com id. The other
 * checks that bad arguments raise LuaException.
 */
package com.wellalio;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;

import java.util.Map;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import static com.wellalio.TestGame.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PeripheralTest {
    private static final BlockPos POS = new BlockPos(2, 70, 0);

    @Test
    void portsAreManagedAndValuesRoundTripThroughLua() throws LuaException {
        TestGame.place(POS);
        IDynamicPeripheral com = TestGame.peripheral(POS);
        assertEquals(17, com.getMethodNames().length);

        assertEquals("rpm", ((Map<?, ?>) call(com, "addPort", "rpm", "real", "out")[0]).get("name"));
        // With the name left out, the port gets the generated name port_1.
        assertEquals("port_1", ((Map<?, ?>) call(com, "addPort", "vec3", "in")[0]).get("name"));
        assertArrayEquals(new Object[] {true}, call(com, "writePort", "rpm", 120.0));
        assertArrayEquals(new Object[] {120.0, "real"}, call(com, "readPort", "rpm"));
        // A Lua list arrives as a map with double keys 1, 2 and 3, which a vec3 port reads as x, y
        // and z.
        call(com, "writePort", "port_1", Map.of(1.0, 1.0, 2.0, 2.0, 3.0, 3.0));
        assertEquals(Map.of("x", 1.0, "y", 2.0, "z", 3.0), call(com, "readPort", "port_1")[0]);
        assertEquals("cc", ((Map<?, ?>) call(com, "getPortInfo", "rpm")[0]).get("lastWriter"));

        assertArrayEquals(new Object[] {true}, call(com, "setPortType", "rpm", "boolean"));
        // Changing the type resets the value to the new type's default, false for boolean, rather
        // than converting 120.
        assertArrayEquals(new Object[] {false, "boolean"}, call(com, "readPort", "rpm"));
        assertArrayEquals(new Object[] {true}, call(com, "setPortDirection", "rpm", "in"));
        assertEquals("input", ((Map<?, ?>) call(com, "getPortInfo", "rpm")[0]).get("cimulinkPort"));
        assertEquals(2, ((Map<?, ?>) call(com, "listPorts")[0]).size());
        assertArrayEquals(new Object[] {true}, call(com, "removePort", "port_1"));
        assertArrayEquals(new Object[] {false}, call(com, "removePort", "port_1"));
        assertArrayEquals(new Object[] {true}, call(com, "clearPorts"));
        assertEquals(Map.of(), call(com, "listPorts")[0]);

        assertArrayEquals(new Object[] {true}, call(com, "setComPort", "COM5"));
        // A bad com id gives false instead of an error; the board keeps COM5 and the status
        // records the reason.
        assertArrayEquals(new Object[] {false}, call(com, "setComPort", "bad id!"));
        assertArrayEquals(new Object[] {"COM5"}, call(com, "getComPort"));
        assertEquals("Invalid com id 'bad id!'", call(com, "getStatus")[0]);
    }

    @Test
    void badCallsRaiseLuaErrors() throws LuaException {
        TestGame.place(POS);
        IDynamicPeripheral com = TestGame.peripheral(POS);
        call(com, "addPort", "flag", "boolean", "out");
        assertEquals("Unknown port 'nope'", assertThrows(LuaException.class, () -> call(com, "readPort", "nope")).getMessage());
        assertThrows(LuaException.class, () -> call(com, "addPort", "x", "string", "out"));
        assertThrows(LuaException.class, () -> call(com, "addPort", "x", "real", "sideways"));
        assertThrows(LuaException.class, () -> call(com, "addPort", "flag", "real", "out"));
        assertThrows(LuaException.class, () -> call(com, "addPort", "bad name", "real", "out"));
        // Writing a number to a boolean port, or writing with no value, is refused.
        assertThrows(LuaException.class, () -> call(com, "writePort", "flag", 1.0));
        assertThrows(LuaException.class, () -> call(com, "writePort", "flag"));
    }
}
