package com.wellalio.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Binary framing for the CC Virtual COMS TCP protocol.
 *
 * Every message on the wire is a fixed 12 byte header immediately followed by a
 * UTF-8 JSON payload:
 *
 * <pre>
 *  offset  size  field
 *  0       4     magic            = "CCVC" (0x43 0x43 0x56 0x43)
 *  4       2     version          = 1 (uint16, big endian)
 *  6       2     message type     (uint16, big endian)
 *  8       4     payload length   (uint32, big endian, <= {@link #MAX_PAYLOAD_SIZE})
 *  12      N     payload          (N bytes, UTF-8 JSON document)
 * </pre>
 *
 * The payload may be empty. A frame whose header does not start with the
 * magic value is rejected.
 */
public final class Protocol {

    /** Frame magic bytes: ASCII "CCVC". */
    public static final byte[] MAGIC = {0x43, 0x43, 0x56, 0x43};

    /** The only protocol version this build speaks. */
    public static final int VERSION = 1;

    /** Size of the fixed header preceding every payload. */
    public static final int HEADER_SIZE = 12;

    /** Hard cap on a single payload to bound memory use against bad peers. */
    public static final int MAX_PAYLOAD_SIZE = 8 * 1024 * 1024;

    /** External -> game: write values into virtual input ports. */
    public static final int MSG_DATA_PUSH = 0x0001;

    /** Game -> external: virtual output port updates. */
    public static final int MSG_DATA_WRITE = 0x0002;

    /** Keep-alive message. */
    public static final int MSG_HEARTBEAT = 0x0003;

    /** Error report. */
    public static final int MSG_ERROR = 0x0004;

    private Protocol() {
    }

    /** Human readable name for a message type, for logging/diagnostics. */
    public static String messageTypeName(int type) {
        return switch (type) {
            case MSG_DATA_PUSH -> "DATA_PUSH";
            case MSG_DATA_WRITE -> "DATA_WRITE";
            case MSG_HEARTBEAT -> "HEARTBEAT";
            case MSG_ERROR -> "ERROR";
            default -> "UNKNOWN(0x" + Integer.toHexString(type) + ")";
        };
    }

    /** A parsed protocol frame. */
    public record Frame(int messageType, byte[] payload) {

        /** The payload decoded as UTF-8 text (the raw JSON document). */
        public String json() {
            return payload.length == 0 ? "" : new String(payload, StandardCharsets.UTF_8);
        }

        public boolean isEmpty() {
            return payload.length == 0;
        }
    }

    // ---------------------------------------------------------------- encoding

    /**
     * Encodes a frame as {@code header + payload}.
     */
    public static byte[] encode(int messageType, byte[] payload) {
        byte[] body = payload == null ? new byte[0] : payload;
        if (body.length > MAX_PAYLOAD_SIZE) {
            throw new IllegalArgumentException("Payload of " + body.length + " bytes exceeds the protocol limit");
        }
        byte[] frame = new byte[HEADER_SIZE + body.length];
        frame[0] = MAGIC[0];
        frame[1] = MAGIC[1];
        frame[2] = MAGIC[2];
        frame[3] = MAGIC[3];
        writeUInt16(frame, 4, VERSION);
        writeUInt16(frame, 6, messageType);
        writeUInt32(frame, 8, body.length);
        System.arraycopy(body, 0, frame, HEADER_SIZE, body.length);
        return frame;
    }

    /** Convenience overload encoding the provided JSON string as a frame payload. */
    public static byte[] encodeJson(int messageType, String json) {
        return encode(messageType, json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a single frame to the provided stream. */
    public static void write(OutputStream out, int messageType, byte[] payload) throws IOException {
        out.write(encode(messageType, payload));
        out.flush();
    }

    /** Writes a single frame whose payload is the given JSON document. */
    public static void writeJson(OutputStream out, int messageType, String json) throws IOException {
        write(out, messageType, json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- decoding

    /**
     * Reads the next frame from the stream.
     *
     * @throws EOFException if the peer closed the connection
     * @throws ProtocolException if the stream is not a valid frame sequence
     */
    public static Frame read(InputStream in) throws IOException {
        byte[] header = readFully(in, HEADER_SIZE);
        if (header[0] != MAGIC[0] || header[1] != MAGIC[1]
                || header[2] != MAGIC[2] || header[3] != MAGIC[3]) {
            throw new ProtocolException("Bad frame magic: expected 'CCVC' but the stream is out of sync");
        }
        int version = readUInt16(header, 4);
        if (version != VERSION) {
            throw new ProtocolException("Unsupported protocol version " + version
                    + ", this build speaks version " + VERSION);
        }
        int messageType = readUInt16(header, 6);
        long length = readUInt32(header, 8);
        if (length > MAX_PAYLOAD_SIZE) {
            throw new ProtocolException("Declared payload of " + length + " bytes exceeds the protocol limit");
        }
        byte[] payload = readFully(in, (int) length);
        return new Frame(messageType, payload);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = in.read(buffer, offset, length - offset);
            if (read < 0) {
                throw new EOFException("Connection closed after " + offset + " of " + length + " bytes");
            }
            offset += read;
        }
        return buffer;
    }

    // DataInputStream/DataOutputStream overloads.
    public static Frame read(DataInputStream in) throws IOException {
        return read((InputStream) in);
    }

    public static void write(DataOutputStream out, int messageType, byte[] payload) throws IOException {
        write((OutputStream) out, messageType, payload);
    }

    private static void writeUInt16(byte[] target, int offset, int value) {
        target[offset] = (byte) ((value >>> 8) & 0xFF);
        target[offset + 1] = (byte) (value & 0xFF);
    }

    private static void writeUInt32(byte[] target, int offset, long value) {
        target[offset] = (byte) ((value >>> 24) & 0xFF);
        target[offset + 1] = (byte) ((value >>> 16) & 0xFF);
        target[offset + 2] = (byte) ((value >>> 8) & 0xFF);
        target[offset + 3] = (byte) (value & 0xFF);
    }

    private static int readUInt16(byte[] source, int offset) {
        return ((source[offset] & 0xFF) << 8) | (source[offset + 1] & 0xFF);
    }

    private static long readUInt32(byte[] source, int offset) {
        return ((long) (source[offset] & 0xFF) << 24)
                | ((long) (source[offset + 1] & 0xFF) << 16)
                | ((long) (source[offset + 2] & 0xFF) << 8)
                | (long) (source[offset + 3] & 0xFF);
    }

    /** Thrown when the wire stream is malformed or speaks an unknown version. */
    public static class ProtocolException extends IOException {
        public ProtocolException(String message) {
            super(message);
        }
    }
}
