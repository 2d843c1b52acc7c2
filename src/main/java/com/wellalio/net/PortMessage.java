/*
 * Converts a single port update to and from the JSON object carried inside protocol frames.
 * toJsonObject always writes port, type and value, and adds com and direction only when they are
 * non-null. fromJson parses text back and reports every rejection as a Protocol.ProtocolException.
 * Value encoding in both directions is delegated to PortValues, keyed by the message type.
 */
package com.wellalio.net;

import com.wellalio.content.PortDirection;
import com.wellalio.content.PortType;
import com.wellalio.content.PortValues;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;

/**
 * Wire representation of a single port update exchanged with external TCP hosts.
 * Serialized to JSON inside a protocol frame.
 *
 * Example:
 * {@code {"com":"C1","port":"rpm","type":"real","direction":"out","value":120.0}}
 */
public record PortMessage(String comId, String port, PortType type, PortDirection direction, SignalValue value) {

    private static final String COM = "com";
    private static final String PORT = "port";
    private static final String TYPE = "type";
    private static final String DIRECTION = "direction";
    private static final String VALUE = "value";

    /** Serializes this message to a compact JSON string. */
    public String toJson() {
        return toJsonObject().toString();
    }

    /** Serializes this message to a JSON object. */
    public JsonObject toJsonObject() {
        JsonObject object = new JsonObject();
        if (comId != null) {
            object.addProperty(COM, comId);
        }
        object.addProperty(PORT, port);
        // A null type is written as REAL's name, so the "type" field is always present, which
        // fromJson requires.
        object.addProperty(TYPE, type == null ? PortType.REAL.serializedName() : type.serializedName());
        if (direction != null) {
            object.addProperty(DIRECTION, direction.serializedName());
        }
        object.add(VALUE, PortValues.toJson(value));
        return object;
    }

    /** Parses a message from a JSON string. Throws on malformed input. */
    public static PortMessage fromJson(String json) throws Protocol.ProtocolException {
        if (json == null || json.isBlank()) {
            throw new Protocol.ProtocolException("Empty port message payload");
        }
        JsonObject object;
        try {
            // A parse failure is wrapped below. Valid JSON that is not an object, such as an
            // array, is rejected inside the try. That ProtocolException is not a
            // JsonSyntaxException, so it passes through the catch unchanged.
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                throw new Protocol.ProtocolException("Port message payload must be a JSON object");
            }
            object = parsed.getAsJsonObject();
        } catch (JsonSyntaxException ex) {
            throw new Protocol.ProtocolException("Malformed JSON payload: " + ex.getMessage());
        }
        // The port field is mandatory; a JSON null counts as missing.
        if (!object.has(PORT) || object.get(PORT).isJsonNull()) {
            throw new Protocol.ProtocolException("Port message is missing the 'port' field");
        }
        String port = object.get(PORT).getAsString();
        // Optional field; null when absent.
        String com = (object.has(COM) && !object.get(COM).isJsonNull()) ? object.get(COM).getAsString() : null;
        // A missing or null field passes null to byName; any null result, including one for an
        // unrecognised name, is rejected just below.
        PortType type = PortType.byName(object.has(TYPE) && !object.get(TYPE).isJsonNull()
                ? object.get(TYPE).getAsString() : null);
        if (type == null) {
            throw new Protocol.ProtocolException("Port message has an unknown 'type' value");
        }
        // Unlike type, direction is optional: an absent or null field yields a null direction
        // without an error.
        PortDirection direction = (object.has(DIRECTION) && !object.get(DIRECTION).isJsonNull())
                ? PortDirection.byName(object.get(DIRECTION).getAsString()) : null;
        SignalValue value;
        try {
            // The value element may be null when the field is absent; PortValues decides how to
            // treat it. Its IllegalArgumentException is rethrown with the port name attached.
            value = PortValues.fromJson(type, object.get(VALUE));
        } catch (IllegalArgumentException ex) {
            throw new Protocol.ProtocolException("Invalid value for port '" + port + "': " + ex.getMessage());
        }
        return new PortMessage(com, port, type, direction, value);
    }

    /**
     * Second accessor returning the same value as comId().
     */
    public String com() {
        return comId;
    }
}
