package com.wellalio.net;

import com.wellalio.content.SerialPort;
import com.google.gson.JsonObject;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game's end of the virtual COM ports: a TCP listener that external (Python) programs connect to.
 *
 * <p>Clients push values into boards with {@code DATA_PUSH}; every value a computer or the circuit
 * writes is sent to all clients as {@code DATA_WRITE}. Frames follow {@link Protocol}, payloads are
 * {@link PortMessage} JSON documents. Boards are only written on the server thread, through
 * {@link #submitGameTask(Runnable)} and {@link #drainGameTasks()}.
 */
public final class VirtualComsServer {

    private static final Logger LOGGER = LoggerFactory.getLogger("WellaLio/Server");

    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 25570;

    private static final String HOST_PROPERTY = "cc_virtual_coms.host";
    private static final String PORT_PROPERTY = "cc_virtual_coms.port";

    private static final VirtualComsServer INSTANCE = new VirtualComsServer();

    private final Set<VirtualComsDevice> devices = new CopyOnWriteArraySet<>();
    private final Set<Connection> connections = new CopyOnWriteArraySet<>();
    private final Queue<Runnable> gameTasks = new ConcurrentLinkedQueue<>();

    private volatile boolean running;
    private volatile String host = DEFAULT_HOST;
    private volatile int port = DEFAULT_PORT;
    private volatile @Nullable String lastError;

    private VirtualComsServer() {
    }

    /** The single server instance. */
    public static VirtualComsServer get() {
        return INSTANCE;
    }

    /** Host from the system property {@code cc_virtual_coms.host}, or {@link #DEFAULT_HOST}. */
    public static String configuredHost() {
        return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }

    /** Port from the system property {@code cc_virtual_coms.port}, or {@link #DEFAULT_PORT}. */
    public static int configuredPort() {
        String value = System.getProperty(PORT_PROPERTY);
        try {
            return value == null ? DEFAULT_PORT : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            LOGGER.warn("Ignoring invalid {}='{}'; using port {}", PORT_PROPERTY, value, DEFAULT_PORT);
            return DEFAULT_PORT;
        }
    }

    /**
     * Binds to {@code host:port} and accepts connections in the background.
     *
     * @return {@code true} when listening (also when already running), {@code false} when the bind failed;
     *         the reason is then kept in {@link #lastError()}
     */
    public synchronized boolean start(String host, int port) {
        if (running) {
            return true;
        }
        this.host = host;
        this.port = port;
        ServerSocket socket;
        try {
            socket = new ServerSocket();
            try {
                socket.bind(new InetSocketAddress(host, port));
            } catch (IOException ex) {
                socket.close();
                throw ex;
            }
        } catch (IOException | IllegalArgumentException ex) {
            lastError = "Cannot listen on " + host + ":" + port + ": " + ex.getMessage();
            LOGGER.error("{}", lastError);
            return false;
        }
        this.port = socket.getLocalPort();
        lastError = null;
        running = true;
        daemon(() -> acceptLoop(socket), "WellaLio-VirtualComs-Accept");
        LOGGER.info("Virtual coms listening on {}:{}", host, this.port);
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    /** Why the last start failed; {@code null} when it did not. */
    public @Nullable String lastError() {
        return lastError;
    }

    public String host() {
        return host;
    }

    /** The bound port while running (the real one when started with port 0), otherwise the one asked for. */
    public int port() {
        return port;
    }

    public int connectionCount() {
        return connections.size();
    }

    public boolean hasConnections() {
        return !connections.isEmpty();
    }

    /** One line: the listening address, connections and boards, or why it is not listening. */
    public String describeState() {
        String listener = running
                ? "listening on " + host + ":" + port + ", " + connections.size() + " connection(s)"
                : "not listening (" + (lastError == null ? "not started" : lastError) + ")";
        return listener + ", " + devices.size() + " board(s)";
    }

    public void register(VirtualComsDevice device) {
        devices.add(device);
    }

    public void unregister(VirtualComsDevice device) {
        devices.remove(device);
    }

    /** Calls {@link VirtualComsDevice#serverTick()} on every board; server thread only. */
    public void tickDevices() {
        devices.forEach(VirtualComsDevice::serverTick);
    }

    /** Queues work for the server thread; callable from any thread. */
    public void submitGameTask(Runnable task) {
        gameTasks.add(task);
    }

    /** Runs the queued work; server thread only. */
    public void drainGameTasks() {
        for (Runnable task = gameTasks.poll(); task != null; task = gameTasks.poll()) {
            task.run();
        }
    }

    /** Sends one written value to every client as {@code DATA_WRITE}. */
    public void publish(VirtualComsDevice device, SerialPort port, SignalValue value) {
        for (Connection connection : connections) {
            connection.send(Protocol.MSG_DATA_WRITE, dataWrite(device, port, value));
        }
    }

    /** Sends every port of a board with its current value to every client. */
    public void announcePorts(VirtualComsDevice device) {
        connections.forEach(connection -> announceTo(device, connection));
    }

    private static void announceTo(VirtualComsDevice device, Connection connection) {
        for (SerialPort port : device.ports()) {
            connection.send(Protocol.MSG_DATA_WRITE, dataWrite(device, port, device.readValue(port.name())));
        }
    }

    private static String dataWrite(VirtualComsDevice device, SerialPort port, SignalValue value) {
        return new PortMessage(device.comId(), port.name(), port.type(), port.direction(), value).toJson();
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Connection connection = new Connection(socket.accept());
                connections.add(connection);
                LOGGER.info("Virtual coms client {} connected", connection.remote);
                // The announcement reads the boards, so it runs on the server thread.
                submitGameTask(() -> devices.forEach(device -> announceTo(device, connection)));
                daemon(connection::readLoop, "WellaLio-VirtualComs-" + connection.remote);
            } catch (IOException ex) {
                LOGGER.warn("Accepting a virtual coms client failed: {}", ex.getMessage());
            }
        }
    }

    private void handleFrame(Connection connection, Protocol.Frame frame) {
        switch (frame.messageType()) {
            case Protocol.MSG_DATA_PUSH -> {
                try {
                    PortMessage message = PortMessage.fromJson(frame.json());
                    submitGameTask(() -> applyPush(connection, message));
                } catch (Protocol.ProtocolException ex) {
                    connection.sendError(ex.getMessage());
                }
            }
            case Protocol.MSG_HEARTBEAT -> connection.send(Protocol.MSG_HEARTBEAT, frame.json());
            case Protocol.MSG_ERROR -> LOGGER.warn("Virtual coms client {} reported: {}", connection.remote, frame.json());
            default -> connection.sendError("Unsupported message type " + Protocol.messageTypeName(frame.messageType()));
        }
    }

    /** Writes a pushed value into the named board, or into every board with that port; server thread only. */
    private void applyPush(Connection connection, PortMessage message) {
        String com = message.com() == null ? null : message.com().toLowerCase(Locale.ROOT);
        List<String> failures = new ArrayList<>();
        boolean found = false;
        for (VirtualComsDevice device : devices) {
            if (com != null && !com.equals(device.comId().toLowerCase(Locale.ROOT))) {
                continue;
            }
            SerialPort port = device.ports().stream()
                    .filter(candidate -> candidate.name().equals(message.port())).findFirst().orElse(null);
            if (port == null) {
                continue;
            }
            found = true;
            if (!device.isActive() || !device.writeValue(port.name(), message.value(), "python")) {
                failures.add("port '" + port.name() + "' of board '" + device.comId() + "' ("
                        + port.type().serializedName() + ") refused the value");
            }
        }
        if (!found) {
            connection.sendError("No board " + (com == null ? "" : "'" + message.com() + "' ")
                    + "has a port '" + message.port() + "'");
        } else if (!failures.isEmpty()) {
            connection.sendError(String.join("; ", failures));
        }
    }

    private static void daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** One client; its reader thread parses frames, and writes are synchronized so frames never interleave. */
    private final class Connection {
        private final Socket socket;
        private final String remote;

        Connection(Socket socket) {
            this.socket = socket;
            this.remote = String.valueOf(socket.getRemoteSocketAddress());
        }

        synchronized void send(int messageType, String json) {
            try {
                OutputStream out = socket.getOutputStream();
                Protocol.writeJson(out, messageType, json);
            } catch (IOException ex) {
                close();
            }
        }

        void sendError(String message) {
            JsonObject error = new JsonObject();
            error.addProperty("error", message);
            send(Protocol.MSG_ERROR, error.toString());
        }

        void readLoop() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (!socket.isClosed()) {
                    handleFrame(this, Protocol.read(in));
                }
            } catch (Protocol.ProtocolException ex) {
                LOGGER.warn("Virtual coms client {} sent a broken stream: {}", remote, ex.getMessage());
                sendError(ex.getMessage());
            } catch (EOFException ex) {
                // The client left.
            } catch (IOException ex) {
                LOGGER.debug("Virtual coms client {} read failed: {}", remote, ex.toString());
            }
            close();
        }

        void close() {
            if (connections.remove(this)) {
                LOGGER.info("Virtual coms client {} disconnected", remote);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already gone.
            }
        }
    }
}
