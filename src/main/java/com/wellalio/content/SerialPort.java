package com.wellalio.content;

import com.verr1.synaxis.foundation.cimulink.core.signal.PortDef;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Objects;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

/**
 * A named, typed terminal of a virtual COMS board.
 *
 * @param saveLastValue whether an {@code in} port keeps its last value when the circuit stops driving it
 */
public record SerialPort(String name, PortType type, PortDirection direction, boolean saveLastValue) {

    private static final int MAX_NAME_LENGTH = 48;

    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_.-]{1," + MAX_NAME_LENGTH + "}");

    private static final String NAME_TAG = "Name";
    private static final String TYPE_TAG = "Type";
    private static final String DIRECTION_TAG = "Direction";
    private static final String SAVE_LAST_VALUE_TAG = "SaveLastValue";

    public SerialPort {
        if (!isValidName(name)) {
            throw new IllegalArgumentException(invalidNameMessage(name));
        }
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(direction, "direction");
    }

    public SerialPort(String name, PortType type, PortDirection direction) {
        this(name, type, direction, false);
    }

    /** Whether the name is 1 to 48 letters, digits, {@code _}, {@code -} or {@code .}. */
    public static boolean isValidName(String name) {
        return name != null && VALID_NAME.matcher(name).matches();
    }

    /**
     * Trims a requested name and checks it.
     *
     * @throws IllegalArgumentException with a message fit for a Lua error when the name is null, blank or invalid
     */
    public static String normalizeName(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Port name must not be empty");
        }
        String trimmed = name.trim();
        if (!isValidName(trimmed)) {
            throw new IllegalArgumentException(invalidNameMessage(trimmed));
        }
        return trimmed;
    }

    private static String invalidNameMessage(String name) {
        return "Invalid port name '" + name + "'; use 1-" + MAX_NAME_LENGTH + " letters, digits, '_', '-' or '.'";
    }

    /** Whether the value is of this port's type. */
    public boolean accepts(SignalValue value) {
        return value != null && type.signalType().accepts(value);
    }

    /** The value of this port before anything writes it. */
    public SignalValue defaultValue() {
        return type.signalType().defaultValue();
    }

    public SerialPort withType(PortType newType) {
        return new SerialPort(name, newType, direction, saveLastValue);
    }

    public SerialPort withDirection(PortDirection newDirection) {
        return new SerialPort(name, type, newDirection, saveLastValue);
    }

    public SerialPort withSaveLastValue(boolean newSaveLastValue) {
        return new SerialPort(name, type, direction, newSaveLastValue);
    }

    /** The Cimulink port of this terminal: an input for {@code in}, an output for {@code out}. */
    public PortDef portDef() {
        return direction == PortDirection.IN
                ? PortDef.input(name, type.signalType())
                : PortDef.output(name, type.signalType());
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString(NAME_TAG, name);
        tag.putString(TYPE_TAG, type.serializedName());
        tag.putString(DIRECTION_TAG, direction.serializedName());
        tag.putBoolean(SAVE_LAST_VALUE_TAG, saveLastValue);
        return tag;
    }

    /** Reads a port written by {@link #toTag()}; null when the tag can't be read. */
    public static SerialPort fromTag(CompoundTag tag) {
        String name = tag.getString(NAME_TAG);
        PortType type = PortType.byName(tag.getString(TYPE_TAG));
        PortDirection direction = PortDirection.byName(tag.getString(DIRECTION_TAG));
        return isValidName(name) && type != null && direction != null
                ? new SerialPort(name, type, direction, tag.getBoolean(SAVE_LAST_VALUE_TAG))
                : null;
    }
}
