/*
 * Tests the TCP bridge end to end through a socket on the loopback address, with the game ticked
 * by hand. next() does one server tick and then one short read, over and over, so frames sent
 * during a tick are picked up without another thread. The tests check three things: values written
 * by a computer or by the circuit runtime reach the client as data-write frames, a client push
 * reaches the board, and bad pushes get error frames while a broken header closes the connection.
 */
package com.wellalio;

import com.wellalio.content.VirtualComsBlockEntity;
import com.wellalio.net.Protocol;
import com.wellalio.net.VirtualComsServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;

import dan200.computercraft.api.peripheral.IDynamicPeripheral;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import static com.wellalio.TestGame.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class BridgeTest {
    private static final BlockPos POS = new BlockPos(3, 70, 0);

    /** A Python client of the bridge, on this machine. */
    private static Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", VirtualComsServer.get().port());
        // The 20 ms timeout makes each read in next() give up quickly when no frame is waiting, so
        // the loop can tick again; 250 tries of 20 ms make up the five seconds.
        socket.setSoTimeout(20);
        return socket;
    }

    /** Ticks the server until a wanted frame of the type arrives, for at most five seconds; it gives its JSON. */
    private static JsonObject next(Socket socket, int messageType, Predicate<JsonObject> wanted) throws Exception {
        InputStream in = socket.getInputStream();
        // Frames of another type, or that fail the predicate, are read and dropped.
        for (int i = 0; i < 250; i++) {
            TestGame.tick(1);
            try {
                Protocol.Frame frame = Protocol.read(in);
                JsonObject json = JsonParser.parseString(frame.json()).getAsJsonObject();
                if (frame.messageType() == messageType && wanted.test(json)) {
                    return json;
                }
            } catch (SocketTimeoutException ex) {
                // Nothing yet.
            }
        }
        // fail throws, so nothing is returned; its generic return type only lets the method end
        // with a return.
        return fail("no " + Protocol.messageTypeName(messageType) + " frame");
    }

    private static Predicate<JsonObject> rpm(double value) {
        return written("rpm", value);
    }

    private static Predicate<JsonObject> written(String port, double value) {
        // The value is compared exactly, which works for the whole numbers these tests send.
        return json -> json.get("port").getAsString().equals(port) && json.get("value").getAsDouble() == value;
    }

    private static void push(Socket socket, String json) throws IOException {
        Protocol.writeJson(socket.getOutputStream(), Protocol.MSG_DATA_PUSH, json);
    }

    @Test
    void clientAndComputerExchangeValues() throws Exception {
        TestGame.place(POS);
        IDynamicPeripheral com = TestGame.peripheral(POS);
        call(com, "setComPort", "BRIDGE1");
        call(com, "addPort", "setpoint", "vec3", "in");
        call(com, "addPort", "rpm", "real", "out");
        // rpm is written before any client connects, so the test expects the current value to be
        // sent to a client that joins later.
        call(com, "writePort", "rpm", 7.0);
        try (Socket client = connect()) {
            assertEquals(7.0, next(client, Protocol.MSG_DATA_WRITE, rpm(7.0)).get("value").getAsDouble());
            assertArrayEquals(new Object[] {true}, call(com, "isConnected"));
            assertTrue((Integer) call(com, "getConnectionCount")[0] >= 1);
            assertEquals("127.0.0.1:" + VirtualComsServer.get().port(), call(com, "getServerAddress")[0]);

            // The push names the board bridge1 while it was set to BRIDGE1, so the lookup is
            // expected to ignore case; the vec3 value is a JSON object with x, y and z.
            push(client, "{\"com\":\"bridge1\",\"port\":\"setpoint\",\"type\":\"vec3\",\"value\":{\"x\":1,\"y\":2,\"z\":3}}");
            VirtualComsBlockEntity board = (VirtualComsBlockEntity) TestGame.level().getBlockEntity(POS);
            // The push is handled on a later tick, so the test waits until python is recorded as
            // the last writer of setpoint.
            TestGame.tickUntil(() -> "python".equals(board.portInfo(board.port("setpoint").get()).get("lastWriter")));
            assertEquals(Map.of("x", 1.0, "y", 2.0, "z", 3.0), call(com, "readPort", "setpoint")[0]);

            call(com, "writePort", "rpm", 120.0);
            JsonObject written = next(client, Protocol.MSG_DATA_WRITE, rpm(120.0));
            // The frame carries the board's own spelling of its id, not the client's.
            assertEquals("BRIDGE1", written.get("com").getAsString());
        }
    }

    @Test
    void circuitWithdrawalIsSentToClients() throws Exception {
        VirtualComsBlockEntity board = TestGame.place(POS);
        call(TestGame.peripheral(POS), "addPort", "withdrawn", "real", "in");
        CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(TestGame.level());
        try (Socket client = connect()) {
            runtime.setInput(board.id(), "withdrawn", new SignalValue.Real(5.0));
            next(client, Protocol.MSG_DATA_WRITE, written("withdrawn", 5.0));
            // Withdrawing the input by setting null is expected to reach the client as 0.0.
            runtime.setInput(board.id(), "withdrawn", null);
            next(client, Protocol.MSG_DATA_WRITE, written("withdrawn", 0.0));
        }
    }

    @Test
    void badPushesAreAnsweredAndBrokenStreamsClosed() throws Exception {
        TestGame.place(POS);
        call(TestGame.peripheral(POS), "addPort", "level", "real", "in");
        try (Socket client = connect()) {
            // This push has no com field and a boolean value for a real port; the error must name
            // the port.
            push(client, "{\"port\":\"level\",\"type\":\"real\",\"value\":true}");
            assertTrue(next(client, Protocol.MSG_ERROR, json -> true).get("error").getAsString().contains("level"));
            push(client, "{\"com\":\"nowhere\",\"port\":\"level\",\"type\":\"real\",\"value\":1}");
            assertTrue(next(client, Protocol.MSG_ERROR, json -> true).get("error").getAsString().contains("nowhere"));
            push(client, "not json");
            next(client, Protocol.MSG_ERROR, json -> true);
            Protocol.writeJson(client.getOutputStream(), Protocol.MSG_HEARTBEAT, "{}");
            next(client, Protocol.MSG_HEARTBEAT, json -> true);

            OutputStream out = client.getOutputStream();
            // ISO-8859-1 turns each char into exactly one byte, so these bytes go out as a frame
            // header the server refuses.
            out.write("XXXX\0\1\0\3\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1));
            next(client, Protocol.MSG_ERROR, json -> true);
            // A longer timeout lets the read wait for the server to close the socket; -1 means end
            // of stream.
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
        }
    }
}
