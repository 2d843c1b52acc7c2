/*
 * Exposes a virtual COMS board to CC: Tweaked computers as a dynamic peripheral. Lua calls reach
 * callMethod as an index into the method-name array. Each call goes either to the board (ports,
 * COM id, status) or to the shared VirtualComsServer singleton (connection state, address, last
 * error). Bad port, type or direction names are turned into LuaExceptions for the Lua caller by
 * requirePort, requireType and requireDirection. The peripheral also tracks attached computers so
 * queueInputEvent can push input-port events to each of them.
 */
package com.wellalio.content;

import com.wellalio.net.VirtualComsServer;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.AttachedComputerSet;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The CC: Tweaked peripheral of a virtual COMS board:
 *
 * <pre>{@code
 * local com = peripheral.find("cc_virtual_coms") -- legacy: virtual_coms
 * print(com.readPort("temperature"))
 * com.writePort("tank_level", 0.73)
 * local ports = com.listPorts()
 * }</pre>
 */
public final class VirtualComsPeripheral implements IDynamicPeripheral {

    /**
     * Primary type name; peripheral.find matches either this or the additional legacy type.
     */
    public static final String TYPE = "cc_virtual_coms";

    /**
     * Additional peripheral type ("virtual_coms").
     */
    public static final String LEGACY_TYPE = "virtual_coms";

    /**
     * Name of the event queued for an input port; the first argument is the
     * port name and the second its value in Lua form. Programs can react with
     * {@code local event, port, value = os.pullEvent("cc_virtual_coms")}.
     */
    public static final String EVENT_INPUT = "cc_virtual_coms";

    /**
     * callMethod dispatches on the position in this array, so "readPort" is 0 and
     * "getDirectionLegend" is 16. Inserting or reordering a name shifts every case in the switch
     * and must be mirrored there.
     */
    private static final String[] METHODS = {
            "readPort",
            "writePort",
            "listPorts",
            "isConnected",
            "getComPort",
            "setComPort",
            "addPort",
            "removePort",
            "setPortType",
            "setPortDirection",
            "clearPorts",
            "getPortInfo",
            "getStatus",
            "getConnectionCount",
            "getServerAddress",
            "getLastError",
            "getDirectionLegend"
    };

    private final VirtualComsBlockEntity board;
    /**
     * Filled by attach and emptied by detach; queueInputEvent sends its events to whatever
     * computers it holds at that moment.
     */
    private final AttachedComputerSet computers = new AttachedComputerSet();

    VirtualComsPeripheral(VirtualComsBlockEntity board) {
        this.board = board;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Set<String> getAdditionalTypes() {
        return Set.of(LEGACY_TYPE);
    }

    @Override
    public String[] getMethodNames() {
        return METHODS;
    }

    @Override
    public MethodResult callMethod(IComputerAccess computer, ILuaContext context, int method, IArguments arguments)
            throws LuaException {
        return switch (method) {
            case 0 -> readPort(arguments);
            case 1 -> writePort(arguments);
            // listPorts wraps the board's port-info list as a 1-based map so Lua receives an
            // array-like table; three ports become keys 1, 2 and 3.
            case 2 -> MethodResult.of(luaArray(board.portInfoList()));
            case 3 -> MethodResult.of(VirtualComsServer.get().hasConnections());
            case 4 -> MethodResult.of(board.comId());
            case 5 -> MethodResult.of(board.setComId(arguments.getString(0)));
            case 6 -> addPort(arguments);
            case 7 -> MethodResult.of(board.removePort(arguments.getString(0)));
            case 8 -> setPortType(arguments);
            case 9 -> setPortDirection(arguments);
            case 10 -> {
                board.clearPorts();
                yield MethodResult.of(true);
            }
            case 11 -> MethodResult.of(board.portInfo(requirePort(arguments.getString(0))));
            case 12 -> MethodResult.of(board.status());
            case 13 -> MethodResult.of(VirtualComsServer.get().connectionCount());
            // getServerAddress joins host and port with a colon, querying the server singleton
            // twice.
            case 14 -> MethodResult.of(VirtualComsServer.get().host() + ":" + VirtualComsServer.get().port());
            case 15 -> {
                String error = VirtualComsServer.get().lastError();
                // A null last error is returned as an empty string, so Lua always receives a
                // string.
                yield MethodResult.of(error == null ? "" : error);
            }
            case 16 -> MethodResult.of("in = produced outside the game, readable with readPort; "
                    + "out = produced inside the game, writable with writePort");
            // Reached only for an index outside 0 to 16.
            default -> throw new LuaException("Unknown method");
        };
    }

    /** returns value, typeName */
    private MethodResult readPort(IArguments arguments) throws LuaException {
        String name = arguments.getString(0);
        // The lookup runs before reading, so an unknown name raises a LuaException instead of
        // reading. The port's type name is returned as a second Lua value next to the converted
        // reading.
        SerialPort port = requirePort(name);
        SignalValue value = board.readForComputer(name);
        return MethodResult.of(PortValues.toLua(value), port.type().serializedName());
    }

    /** writePort(port, value) */
    private MethodResult writePort(IArguments arguments) throws LuaException {
        String name = arguments.getString(0);
        // Checked before the port lookup, so a missing value is reported even when the port name
        // is also unknown.
        if (arguments.count() < 2) {
            throw new LuaException("writePort requires a value");
        }
        SerialPort port = requirePort(name);
        // The Lua value is converted using the port's declared type before the board receives it;
        // a conversion failure leaves the board unwritten.
        SignalValue value = PortValues.fromLua(port.type(), arguments.get(1));
        board.writeFromComputer(name, value);
        return MethodResult.of(true);
    }

    private MethodResult addPort(IArguments arguments) throws LuaException {
        String name;
        String typeName;
        String directionName;
        // Two call forms are accepted. With three or more arguments the first is the name and any
        // extras are ignored. With exactly two, for example addPort("real", "in"), the name is
        // null and only type and direction are read.
        if (arguments.count() >= 3) {
            name = arguments.getString(0);
            typeName = arguments.getString(1);
            directionName = arguments.getString(2);
        } else if (arguments.count() == 2) {
            name = null;
            typeName = arguments.getString(0);
            directionName = arguments.getString(1);
        } else {
            throw new LuaException("Expected addPort([name], type, direction)");
        }
        // Type and direction are validated before any board call, so an invalid name leaves the
        // ports untouched.
        PortType type = requireType(typeName);
        PortDirection direction = requireDirection(directionName);
        SerialPort port = board.addPortOrGenerate(name, type, direction);
        return MethodResult.of(board.portInfo(port));
    }

    private MethodResult setPortType(IArguments arguments) throws LuaException {
        String name = arguments.getString(0);
        PortType type = requireType(arguments.getString(1));
        // Passes null in the direction slot; setPortDirection mirrors this with null in the type
        // slot. The board's result is returned to Lua as is.
        return MethodResult.of(board.updatePort(name, type, null));
    }

    private MethodResult setPortDirection(IArguments arguments) throws LuaException {
        String name = arguments.getString(0);
        PortDirection direction = requireDirection(arguments.getString(1));
        return MethodResult.of(board.updatePort(name, null, direction));
    }

    private SerialPort requirePort(String name) throws LuaException {
        // An empty Optional from the board becomes a LuaException naming the requested port.
        return board.port(name)
                .orElseThrow(() -> new LuaException("Unknown port '" + name + "'"));
    }

    private PortType requireType(String name) throws LuaException {
        // A null result means the name was not recognised; the error lists the accepted type
        // names.
        PortType type = PortType.byName(name);
        if (type == null) {
            throw new LuaException("Unknown port type '" + name + "'; expected real, boolean, vec3 or quad");
        }
        return type;
    }

    private PortDirection requireDirection(String name) throws LuaException {
        PortDirection direction = PortDirection.byName(name);
        if (direction == null) {
            throw new LuaException("Unknown port direction '" + name + "'; expected in or out");
        }
        return direction;
    }

    @Override
    public void attach(IComputerAccess computer) {
        computers.add(computer);
    }

    @Override
    public void detach(IComputerAccess computer) {
        computers.remove(computer);
    }

    @Override
    public Object getTarget() {
        return board;
    }

    @Override
    public boolean equals(IPeripheral other) {
        // Equality is a reference comparison of the wrapped board, so two peripheral objects
        // around the same block entity compare equal.
        return other instanceof VirtualComsPeripheral peripheral && peripheral.board == board;
    }

    /**
     * Queues an {@link #EVENT_INPUT} event on every attached computer.
     */
    void queueInputEvent(String portName, SignalValue value) {
        // The value is converted with PortValues.toLua, and the event carries port name then
        // value. Computers not attached at this moment receive nothing.
        computers.queueEvent(EVENT_INPUT, new Object[] { portName, PortValues.toLua(value) });
    }

    /**
     * LinkedHashMap keeps the list order while the keys count up from 1; an empty list yields an
     * empty map.
     */
    private static Map<Integer, Object> luaArray(List<Map<String, Object>> entries) {
        Map<Integer, Object> result = new LinkedHashMap<>();
        int index = 1;
        for (Map<String, Object> entry : entries) {
            result.put(index++, entry);
        }
        return result;
    }
}
