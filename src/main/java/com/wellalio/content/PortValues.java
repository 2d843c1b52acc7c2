package com.wellalio.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;

import dan200.computercraft.api.lua.LuaException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.IntFunction;

import net.minecraft.nbt.CompoundTag;

/**
 * Converts port values between synaxis {@link SignalValue}s and their Lua, JSON and NBT forms.
 *
 * <p>A real is a number, a boolean a boolean, and vec3 and quad values are {@code {x, y, z}} and
 * {@code {x, y, z, w}} in every form. Every number read must be finite.
 */
public final class PortValues {

    private static final String[] AXES = {"x", "y", "z", "w"};
    private static final String TYPE_TAG = "Type";
    private static final String VALUE_TAG = "Value";

    private PortValues() {
    }

    /** A Double, a Boolean, or a table with keys x, y, z (and w). */
    public static Object toLua(SignalValue value) {
        if (value instanceof SignalValue.Real real) {
            return real.value();
        }
        if (value instanceof SignalValue.Bool bool) {
            return bool.value();
        }
        Map<String, Object> table = new LinkedHashMap<>();
        double[] components = components(value);
        for (int i = 0; i < components.length; i++) {
            table.put(AXES[i], components[i]);
        }
        return table;
    }

    /** Reads a Lua argument: a number, a boolean, or a table keyed x, y, z (, w) or 1..n. */
    public static SignalValue fromLua(PortType type, Object value) throws LuaException {
        try {
            return read(type, value, value instanceof Map<?, ?> table
                    ? i -> table.containsKey(AXES[i]) ? table.get(AXES[i]) : table.get((double) (i + 1))
                    : null);
        } catch (IllegalArgumentException ex) {
            throw new LuaException(ex.getMessage());
        }
    }

    /** A number, a boolean, or an object with x, y, z (and w). */
    public static JsonElement toJson(SignalValue value) {
        if (value instanceof SignalValue.Real real) {
            return new JsonPrimitive(real.value());
        }
        if (value instanceof SignalValue.Bool bool) {
            return new JsonPrimitive(bool.value());
        }
        JsonObject object = new JsonObject();
        double[] components = components(value);
        for (int i = 0; i < components.length; i++) {
            object.addProperty(AXES[i], components[i]);
        }
        return object;
    }

    /**
     * Reads a JSON value: a number, a boolean, or an object with x, y, z (and w).
     *
     * @throws IllegalArgumentException with a short reason when the value does not fit the type
     */
    public static SignalValue fromJson(PortType type, JsonElement element) {
        return read(type, jsonScalar(element), element != null && element.isJsonObject()
                ? i -> jsonScalar(element.getAsJsonObject().get(AXES[i]))
                : null);
    }

    private static Object jsonScalar(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        return primitive.isNumber() ? primitive.getAsDouble() : primitive.isBoolean() ? primitive.getAsBoolean() : null;
    }

    /** Records the type of the value and its numbers. */
    public static CompoundTag toTag(SignalValue value) {
        CompoundTag tag = new CompoundTag();
        for (PortType type : PortType.values()) {
            if (type.signalType().accepts(value)) {
                tag.putString(TYPE_TAG, type.serializedName());
            }
        }
        if (value instanceof SignalValue.Real real) {
            tag.putDouble(VALUE_TAG, real.value());
        } else if (value instanceof SignalValue.Bool bool) {
            tag.putBoolean(VALUE_TAG, bool.value());
        }
        double[] components = components(value);
        for (int i = 0; i < components.length; i++) {
            tag.putDouble(AXES[i], components[i]);
        }
        return tag;
    }

    /** Reads a value written by {@link #toTag(SignalValue)}; null when the tag can't be read. */
    public static SignalValue fromTag(CompoundTag tag) {
        PortType type = PortType.byName(tag.getString(TYPE_TAG));
        if (type == null) {
            return null;
        }
        Object value = !tag.contains(VALUE_TAG) ? null
                : type == PortType.BOOLEAN ? (Object) tag.getBoolean(VALUE_TAG) : tag.getDouble(VALUE_TAG);
        try {
            return read(type, value, i -> tag.contains(AXES[i]) ? tag.getDouble(AXES[i]) : null);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Short text for the config screen, e.g. {@code 1.5}, {@code true}, {@code (1, 2, 3)}; "-" for null. */
    public static String describe(SignalValue value) {
        if (value == null) {
            return "-";
        }
        if (value instanceof SignalValue.Real real) {
            return format(real.value());
        }
        if (value instanceof SignalValue.Bool bool) {
            return Boolean.toString(bool.value());
        }
        StringJoiner joiner = new StringJoiner(", ", "(", ")");
        for (double component : components(value)) {
            joiner.add(format(component));
        }
        return joiner.toString();
    }

    private static String format(double value) {
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * The value of a type from a scalar (a real's number or a boolean) or, for vec3 and quad, from the
     * components by index.
     */
    private static SignalValue read(PortType type, Object scalar, IntFunction<Object> components) {
        switch (type) {
            case REAL:
                return new SignalValue.Real(finite(scalar, "a real value"));
            case BOOLEAN:
                if (scalar instanceof Boolean bool) {
                    return new SignalValue.Bool(bool);
                }
                throw new IllegalArgumentException("Expected a boolean value");
            default:
                int count = type == PortType.QUAD ? 4 : 3;
                if (components == null) {
                    throw new IllegalArgumentException("Expected a " + type.serializedName() + " value with "
                            + String.join(", ", Arrays.copyOf(AXES, count)));
                }
                double[] c = new double[count];
                for (int i = 0; i < count; i++) {
                    c[i] = finite(components.apply(i), "component '" + AXES[i] + "'");
                }
                return count == 4
                        ? new SignalValue.Quaternion(c[0], c[1], c[2], c[3])
                        : new SignalValue.Vec3(c[0], c[1], c[2]);
        }
    }

    private static double finite(Object value, String what) {
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            throw new IllegalArgumentException("Expected a finite number for " + what);
        }
        return number.doubleValue();
    }

    /** The components of a vec3 or quaternion; none for any other value. */
    private static double[] components(SignalValue value) {
        if (value instanceof SignalValue.Vec3 vec) {
            return new double[] {vec.x(), vec.y(), vec.z()};
        }
        if (value instanceof SignalValue.Quaternion quat) {
            return new double[] {quat.x(), quat.y(), quat.z(), quat.w()};
        }
        return new double[0];
    }
}
