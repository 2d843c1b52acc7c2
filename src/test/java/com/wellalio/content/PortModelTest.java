/*
 * Tests the port model without a running game. It covers name rules, lookup of types and
 * directions by name, and the type checks and defaults of SerialPort. It also covers PortValues
 * conversions to and from Lua values, JSON and NBT tags. A sample of each type is round-tripped
 * through each form, and values of the wrong shape must be refused.
 */
package com.wellalio.content;

import com.google.gson.JsonParser;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;

import dan200.computercraft.api.lua.LuaException;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PortModelTest {
    /**
     * One sample for each of four types; the quaternion puts w last, as the identity default (0,
     * 0, 0, 1) shows.
     */
    private static final Map<PortType, SignalValue> SAMPLES = Map.of(
        PortType.REAL, new SignalValue.Real(-2.5),
        PortType.BOOLEAN, new SignalValue.Bool(true),
        PortType.VEC3, new SignalValue.Vec3(1, 2, 3),
        PortType.QUAD, new SignalValue.Quaternion(0, 0.5, 0, 1));

    @Test
    void namesAreChecked() {
        assertTrue(SerialPort.isValidName("a.b-c_1"));
        // 48 characters is the longest name allowed, and 49 is refused; dot, dash, underscore and
        // digits are allowed, while spaces and é are not.
        assertTrue(SerialPort.isValidName("n".repeat(48)));
        for (String bad : new String[] {null, "", "has space", "n".repeat(49), "é"}) {
            assertFalse(SerialPort.isValidName(bad), bad);
        }
        assertEquals("rpm", SerialPort.normalizeName("  rpm "));
        assertThrows(IllegalArgumentException.class, () -> SerialPort.normalizeName("   "));
        assertThrows(IllegalArgumentException.class, () -> SerialPort.normalizeName(null));
        assertThrows(IllegalArgumentException.class, () -> new SerialPort("a b", PortType.REAL, PortDirection.IN));
        // Lookups by name trim spaces and ignore case, and give null instead of throwing for an
        // unknown name.
        assertEquals(PortType.QUAD, PortType.byName(" QUAD "));
        assertNull(PortType.byName("string"));
        assertEquals(PortDirection.OUT, PortDirection.byName("Out"));
        assertNull(PortDirection.byName("both"));
    }

    @Test
    void portsCheckTypesAndRoundTripAsTags() {
        SerialPort port = new SerialPort("speed", PortType.VEC3, PortDirection.IN, true);
        assertTrue(port.accepts(new SignalValue.Vec3(0, 0, 0)));
        assertFalse(port.accepts(new SignalValue.Real(0)));
        assertEquals(new SignalValue.Vec3(0, 0, 0), port.defaultValue());
        assertEquals(new SignalValue.Quaternion(0, 0, 0, 1), port.withType(PortType.QUAD).defaultValue());
        assertEquals(port, SerialPort.fromTag(port.toTag()));
        // A tag with no port data gives null, not an exception.
        assertNull(SerialPort.fromTag(new CompoundTag()));
    }

    @Test
    void valuesRoundTripInEachForm() throws LuaException {
        for (Map.Entry<PortType, SignalValue> sample : SAMPLES.entrySet()) {
            SignalValue value = sample.getValue();
            assertEquals(value, PortValues.fromLua(sample.getKey(), PortValues.toLua(value)));
            assertEquals(value, PortValues.fromJson(sample.getKey(), PortValues.toJson(value)));
            assertEquals(value, PortValues.fromTag(PortValues.toTag(value)));
        }
        // A Lua list of three numbers is read as x, y and z.
        assertEquals(new SignalValue.Vec3(1, 2, 3), PortValues.fromLua(PortType.VEC3, Map.of(1.0, 1.0, 2.0, 2.0, 3.0, 3.0)));
        assertEquals("-2.5", PortValues.describe(SAMPLES.get(PortType.REAL)));
        // Whole numbers are shown without a decimal part.
        assertEquals("(0, 0.5, 0, 1)", PortValues.describe(SAMPLES.get(PortType.QUAD)));
    }

    @Test
    void valuesThatDoNotFitAreRefused() {
        for (Object bad : List.of(true, "1", Double.NaN, Double.POSITIVE_INFINITY)) {
            // A real port refuses booleans, numeric strings and non-finite numbers.
            assertThrows(LuaException.class, () -> PortValues.fromLua(PortType.REAL, bad));
        }
        assertThrows(LuaException.class, () -> PortValues.fromLua(PortType.BOOLEAN, 1.0));
        assertThrows(LuaException.class, () -> PortValues.fromLua(PortType.VEC3, Map.of("x", 1.0, "y", 2.0)));
        assertThrows(LuaException.class, () -> PortValues.fromLua(PortType.QUAD, 1.0));
        for (String bad : List.of("true", "1e999", "{\"x\":1,\"y\":2,\"z\":3}", "null")) {
            // 1e999 overflows to infinity as a double and is refused like the rest; the JSON path
            // raises IllegalArgumentException, not LuaException.
            assertThrows(IllegalArgumentException.class, () -> PortValues.fromJson(PortType.REAL, JsonParser.parseString(bad)));
        }
        assertThrows(IllegalArgumentException.class,
            () -> PortValues.fromJson(PortType.QUAD, JsonParser.parseString("{\"x\":1,\"y\":2,\"z\":3}")));
        CompoundTag unknown = new CompoundTag();
        unknown.putString("Type", "string");
        // An unknown stored type gives null rather than throwing.
        assertNull(PortValues.fromTag(unknown));
    }
}
