/*
 * Keeps one block's com id and its ordered set of typed, directed terminals with their current
 * values. Computer, circuit and device-interface callers all read and write these values through
 * shared maps. Computer calls throw LuaException on bad input, circuit calls silently drop it, and
 * device-interface calls return false. Every accepted write goes through store, which records the
 * writer and game tick, publishes to VirtualComsServer unless python wrote it, and queues a
 * throttled client block update. Configuration edits bump the revision and mark the endpoint
 * dirty; serverTick then registers or refreshes it with the level's Cimulink runtime and announces
 * the ports. The whole state is saved to NBT, and the same NBT is sent to clients as the update
 * tag.
 */
package com.wellalio.content;

import com.wellalio.net.ConfigPayload;
import com.wellalio.net.VirtualComsDevice;
import com.wellalio.net.VirtualComsServer;
import com.wellalio.synaxis.VirtualComsComponent;
import com.wellalio.synaxis.VirtualComsPlantPort;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.signal.PortDef;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointUiHints;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.verr1.synaxis.foundation.physics.SynaxisPhysics;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the persistent state of a Virtual Coms block: a serial port id and the set of named terminals
 * along with their current values.
 *
 * <p>Every terminal is simultaneously a ComputerCraft peripheral port and a synaxis endpoint terminal;
 * both sides read and write the same shared value map, so either side's write is observable from the other.
 *
 * <p>Value changes mark the block entity dirty and send a block update to clients.
 */
public class VirtualComsBlockEntity extends BlockEntity implements CimulinkEndpoint, CimulinkEndpointProvider, VirtualComsDevice {

    /**
     * NBT keys written by saveAdditional and read back by loadAdditional; renaming one makes saved
     * blocks load with defaults for that field.
     */
    private static final String COM_ID_TAG = "ComId";
    private static final String ENDPOINT_ID_TAG = "EndpointId";
    private static final String PORTS_TAG = "Ports";
    private static final String VALUES_TAG = "Values";
    private static final String LAST_WRITE_TICKS_TAG = "LastWriteTicks";
    private static final String LAST_WRITERS_TAG = "LastWriters";
    private static final String STATUS_TAG = "Status";
    private static final String REVISION_TAG = "Revision";

    /**
     * Writer tags kept in lastWriters; SOURCE_SYNAXIS drives the circuit ownership checks and
     * SOURCE_PYTHON suppresses publishing back in store.
     */
    public static final String SOURCE_SYNAXIS = "synaxis";
    public static final String SOURCE_PYTHON = "python";
    public static final String SOURCE_COMPUTER = "cc";
    public static final String SOURCE_DEFAULT = "default";

    /**
     * Minimum gap in game ticks between value-driven block updates sent by syncValueToClient.
     */
    private static final long CLIENT_VALUE_SYNC_INTERVAL = 2L;
    private static final EndpointRuntimeBinding BINDING = EndpointRuntimeBinding.allowing();
    /**
     * Com id rule: 1 to 32 letters, digits, underscores, dots, colons or hyphens, matched after
     * trimming, so " COM3 " passes and is stored as "COM3".
     */
    private static final Pattern VALID_COM_ID = Pattern.compile("[A-Za-z0-9_.:-]{1,32}");

    public static final String DEFAULT_COM_ID = "COM1";

    /**
     * Insertion order here fixes the order of the schema, labels, info lists, saved tags and
     * signature; reads and writes of this map are guarded by the entity's monitor.
     */
    private final LinkedHashMap<String, SerialPort> ports = new LinkedHashMap<>();
    /**
     * Value, tick and writer maps are keyed by port name and are concurrent so the unsynchronized
     * write paths can update them while synchronized methods read.
     */
    private final ConcurrentMap<String, SignalValue> values = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Long> lastWriteTicks = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, String> lastWriters = new ConcurrentHashMap<>();
    private final VirtualComsPeripheral peripheral = new VirtualComsPeripheral(this);

    private String comId = DEFAULT_COM_ID;
    private String status = "Ready";
    private int revision;
    /**
     * Random until loadAdditional restores a saved id, so the circuit endpoint keeps its identity
     * across reloads.
     */
    private EndpointId endpointId = EndpointId.random();
    private boolean endpointRegistered;
    /**
     * Starts true so the first serverTick treats the endpoint as needing registration data; set
     * again by every configuration change and by loading.
     */
    private boolean endpointDirty = true;
    /**
     * Long.MIN_VALUE means no value update has been sent yet, so the first one always goes out at
     * once.
     */
    private long lastClientValueSyncTick = Long.MIN_VALUE;
    /**
     * Set when a value update fell inside the throttle window; serverTick consumes it and retries.
     */
    private boolean clientValueSyncDeferred;
    private boolean portsAnnounced;
    /**
     * Coalesces client sync requests: while true, further writes do not queue another game task.
     */
    private final AtomicBoolean clientSyncPending = new AtomicBoolean();

    public VirtualComsBlockEntity(BlockPos pos, BlockState state) {
        super(WellaLioRegistry.VIRTUAL_COMS_BE.get(), pos, state);
    }

    public IPeripheral peripheral() {
        return peripheral;
    }

    @Override
    public String comId() {
        return comId;
    }

    @Override
    public boolean isActive() {
        // Active only while attached to a level and not removed.
        return !isRemoved() && level != null;
    }

    @Override
    public synchronized List<SerialPort> ports() {
        return List.copyOf(ports.values());
    }

    @Override
    public SignalValue readValue(String portName) {
        // Looks the name up exactly, with no normalization; unknown or null names give null rather
        // than an exception.
        SerialPort port = portName == null ? null : ports.get(portName);
        return port == null ? null : valueOrDefault(port);
    }

    @Override
    public boolean writeValue(String portName, SignalValue value, String source) {
        SerialPort port = portName == null ? null : ports.get(portName);
        if (port == null || value == null || !port.accepts(value)) {
            return false;
        }
        store(port, value, source);
        return true;
    }

    public String status() {
        return status;
    }

    public int revision() {
        return revision;
    }

    // ---- Com id management -------------------------------------------------------------------

    /**
     * Changes the serial port id. Valid form is enforced by {@link #isValidComId(String)}.
     * Returns false if the id is null or invalid; true otherwise, including when it matches the existing id.
     */
    public boolean setComId(String requested) {
        // Null is rejected without a status message; an invalid id sets a status naming the raw
        // input.
        if (requested == null) {
            return false;
        }
        String trimmed = requested.trim();
        if (!VALID_COM_ID.matcher(trimmed).matches()) {
            setStatus("Invalid com id '" + requested + "'");
            return false;
        }
        // Reapplying the current id succeeds without bumping the revision or notifying anyone.
        if (trimmed.equals(this.comId)) {
            return true;
        }
        this.comId = trimmed;
        setStatus("Com id set to " + trimmed);
        markConfigurationChanged();
        return true;
    }

    /**
     * Same trimmed check as setComId, usable before any block entity exists.
     */
    public static boolean isValidComId(String value) {
        return value != null && VALID_COM_ID.matcher(value.trim()).matches();
    }

    // ---- Port management ----------------------------------------------------------------------

    public synchronized Optional<SerialPort> port(String name) {
        // Exact-name lookup, unlike addPort and the computer paths, which normalize first.
        return Optional.ofNullable(name == null ? null : ports.get(name));
    }

    public synchronized SerialPort addPort(String name, PortType type, PortDirection direction)
            throws LuaException {
        // normalizeName failures surface as LuaException, and the new port's value is seeded with
        // its default so readers never see it missing.
        String normalized = requirePortName(name);
        if (ports.containsKey(normalized)) {
            throw new LuaException("Port '" + normalized + "' already exists");
        }
        SerialPort port = new SerialPort(normalized, type, direction);
        ports.put(normalized, port);
        values.put(normalized, port.defaultValue());
        setStatus("Added " + normalized);
        markConfigurationChanged();
        return port;
    }

    public synchronized SerialPort addPortOrGenerate(String requestedName, PortType type, PortDirection direction) throws LuaException {
        // A null or blank name gets the first free generated name; any other name still goes
        // through addPort's normalization and duplicate check.
        String name = (requestedName == null || requestedName.isBlank()) ? generatePortName() : requestedName;
        return addPort(name, type, direction);
    }

    public synchronized boolean removePort(String name) throws LuaException {
        // Drops the value, tick and writer entries too, so a later port with the same name starts
        // fresh.
        String normalized = requirePortName(name);
        if (ports.remove(normalized) == null) {
            return false;
        }
        values.remove(normalized);
        lastWriteTicks.remove(normalized);
        lastWriters.remove(normalized);
        setStatus("Removed " + normalized);
        markConfigurationChanged();
        return true;
    }

    /**
     * Retypes and/or changes the direction of an existing port. Passing null for newType/newDirection
     * leaves that field untouched. Returns false if the port does not exist.
     */
    public synchronized boolean updatePort(String name, @Nullable PortType newType, @Nullable PortDirection newDirection) throws LuaException {
        // Each non-null argument is applied through the port's with-methods; both null leaves the
        // port equal and returns early.
        String normalized = requirePortName(name);
        SerialPort existing = ports.get(normalized);
        if (existing == null) {
            return false;
        }
        SerialPort updated = existing;
        if (newType != null) {
            updated = updated.withType(newType);
        }
        if (newDirection != null) {
            updated = updated.withDirection(newDirection);
        }
        // No real change means no revision bump, no value reset and no block update.
        if (updated.equals(existing)) {
            return true;
        }
        ports.put(normalized, updated);
        // Any change resets the stored value to the updated port's default.
        values.put(normalized, updated.defaultValue());
        setStatus("Updated " + normalized);
        markConfigurationChanged();
        return true;
    }

    public synchronized void clearPorts() {
        // Counts as a configuration change even when there were no ports.
        ports.clear();
        values.clear();
        lastWriteTicks.clear();
        lastWriters.clear();
        setStatus("All ports cleared");
        markConfigurationChanged();
    }

    /**
     * Replaces the com id and the whole port list. Stored values are kept where the new port still
     * accepts them and reset to the port's default otherwise. Returns an error message, or null on success.
     */
    public String applyConfiguration(@Nullable String newComId, List<SerialPort> newPorts) {
        // All validation runs before anything is modified, so a rejected configuration leaves the
        // com id and ports untouched.
        if (!isValidComId(newComId)) {
            return "Invalid serial port id '" + newComId + "'";
        }
        List<SerialPort> safePorts = newPorts == null ? List.of() : newPorts;
        if (safePorts.size() > ConfigPayload.MAX_PORTS) {
            return "Too many terminals (limit 256)";
        }
        Set<String> seen = new LinkedHashSet<>();
        for (SerialPort port : safePorts) {
            // Null entries are skipped here and again when installing, so they neither fail
            // validation nor become ports.
            if (port == null) continue;
            if (!SerialPort.isValidName(port.name())) {
                return "Invalid terminal name '" + port.name() + "'";
            }
            if (!seen.add(port.name())) {
                return "Duplicate terminal name '" + port.name() + "'";
            }
        }
        this.comId = newComId.trim();
        synchronized (this) {
            ports.clear();
            for (SerialPort port : safePorts) {
                if (port != null) ports.put(port.name(), port);
            }
            // Entries for ports absent from the new list are pruned from all three maps.
            values.keySet().retainAll(ports.keySet());
            lastWriteTicks.keySet().retainAll(ports.keySet());
            lastWriters.keySet().retainAll(ports.keySet());
            // A value survives only if the new port still accepts it; for example, a value kept on
            // a port that was retyped to an incompatible type is replaced by the default and its
            // writer is cleared, while its last write tick stays.
            for (SerialPort port : ports.values()) {
                SignalValue existing = values.get(port.name());
                if (existing != null && port.accepts(existing)) {
                    continue;
                }
                values.put(port.name(), port.defaultValue());
                lastWriters.remove(port.name());
            }
        }
        setStatus("Configuration applied");
        markConfigurationChanged();
        return null;
    }

    private synchronized String generatePortName() {
        // Picks the smallest free index, e.g. with port_1 and port_3 present it returns port_2.
        int index = 1;
        while (ports.containsKey("port_" + index)) {
            index++;
        }
        return "port_" + index;
    }

    /**
     * Converts normalization errors into LuaException so computer callers get a script error with
     * the same message.
     */
    private static String requirePortName(String name) throws LuaException {
        try {
            return SerialPort.normalizeName(name);
        } catch (IllegalArgumentException ex) {
            throw new LuaException(ex.getMessage());
        }
    }

    // ---- Value IO -----------------------------------------------------------------------------

    public SignalValue readForComputer(String name) throws LuaException {
        // Unknown names throw; known ports never yield null thanks to the default fallback.
        return valueOrDefault(requirePort(name));
    }

    /**
     * Type is checked but direction is not, so a computer may write IN and OUT ports alike.
     */
    public void writeFromComputer(String name, SignalValue value) throws LuaException {
        SerialPort port = requirePort(name);
        if (!port.accepts(value)) {
            throw new LuaException("Value does not match port type '" + port.type().serializedName() + "'");
        }
        store(port, value, SOURCE_COMPUTER);
    }

    public long lastWriteTick(String name) throws LuaException {
        // Returns -1 for a port that has no recorded write, and also when the write happened with
        // no level attached.
        return lastWriteTicks.getOrDefault(requirePort(name).name(), -1L);
    }

    private SerialPort requirePort(String name) throws LuaException {
        String normalized = requirePortName(name);
        SerialPort port = ports.get(normalized);
        if (port == null) {
            throw new LuaException("Unknown port '" + normalized + "'");
        }
        return port;
    }

    /**
     * Circuit reads use exact names and return null for unknown ports instead of throwing.
     */
    public SignalValue readForSynaxis(String name) {
        SerialPort port = ports.get(name);
        if (port == null) {
            return null;
        }
        return valueOrDefault(port);
    }

    public void writeFromSynaxis(String name, SignalValue value) {
        SerialPort port = ports.get(name);
        if (port == null || value == null || !port.accepts(value)) {
            return;
        }
        // OUT ports are fed from the computer side; circuit writes to them are dropped.
        if (port.direction() == PortDirection.OUT) {
            return;
        }
        // Until the circuit has written a port, an incoming value equal to the default is ignored,
        // so an idle circuit does not overwrite a value set by another writer; once the circuit is
        // the last writer, defaults pass through.
        boolean circuitOwns = SOURCE_SYNAXIS.equals(lastWriters.get(name));
        if (!circuitOwns && Objects.equals(value, port.defaultValue())) {
            return;
        }
        store(port, value, SOURCE_SYNAXIS);
        // The peripheral event is queued after store, so a handler that reads the port sees the
        // new value.
        peripheral.queueInputEvent(port.name(), value);
    }

    /**
     * Called when a circuit input no longer supplies a value; it reverts only values the circuit
     * itself wrote, and never for OUT ports or ports set to keep their last value.
     */
    public void clearMissingSynaxisInput(String name) {
        SerialPort port = ports.get(name);
        if (port == null || port.direction() == PortDirection.OUT || port.saveLastValue()) {
            return;
        }
        if (!SOURCE_SYNAXIS.equals(lastWriters.get(name))) {
            return;
        }

        SignalValue current = values.get(name);
        SignalValue fallback = port.defaultValue();
        if (Objects.equals(current, fallback)) {
            return;
        }

        // Mirrors store's effects by hand, still tagging the circuit as writer, but with a
        // withdrawal status; publish is unconditional because the source is never python here.
        values.put(name, fallback);
        lastWriters.put(name, SOURCE_SYNAXIS);
        Level level = getLevel();
        lastWriteTicks.put(name, level == null ? -1L : level.getGameTime());
        setStatus("synaxis withdrew " + name);
        VirtualComsServer.get().publish(this, port, fallback);
        requestClientSync();
        peripheral.queueInputEvent(port.name(), fallback);
    }

    /**
     * IN ports become schema inputs and every other direction becomes an output, in port order.
     */
    public synchronized ComponentSchema schema() {
        List<PortDef> inputs = new ArrayList<>();
        List<PortDef> outputs = new ArrayList<>();
        for (SerialPort port : ports.values()) {
            if (port.direction() == PortDirection.IN) {
                inputs.add(port.portDef());
            } else {
                outputs.add(port.portDef());
            }
        }
        return ComponentSchema.of(inputs, outputs);
    }

    /**
     * Label is the port name followed by the bracketed direction and the type, using their
     * serialized names.
     */
    public synchronized Map<String, String> portLabels() {
        Map<String, String> labels = new LinkedHashMap<>();
        for (SerialPort port : ports.values()) {
            labels.put(port.name(), port.name() + " [" + port.direction().serializedName() + "] " + port.type().serializedName());
        }
        return labels;
    }

    /**
     * Builds the table returned to computers; lastWriter is an empty string and lastWriteTick is
     * -1 when the port has no recorded write.
     */
    public synchronized Map<String, Object> portInfo(SerialPort port) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", port.name());
        info.put("type", port.type().serializedName());
        info.put("direction", port.direction().serializedName());
        info.put("saveLastValue", port.saveLastValue());
        info.put("cimulinkPort", port.direction().cimulinkPort());
        info.put("value", PortValues.toLua(valueOrDefault(port)));
        info.put("lastWriteTick", lastWriteTicks.getOrDefault(port.name(), -1L));
        info.put("lastWriter", lastWriters.getOrDefault(port.name(), ""));
        return info;
    }

    public synchronized List<Map<String, Object>> portInfoList() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (SerialPort port : ports.values()) {
            result.add(portInfo(port));
        }
        return result;
    }

    /**
     * A null or blank name falls back to the same text as displayName.
     */
    public VirtualComsPlantPort createPlantPort(EndpointId id, String requestedName) {
        String name = requestedName == null || requestedName.isBlank() ? "Virtual Coms " + comId : requestedName;
        return new VirtualComsPlantPort(this, id, name);
    }

    // ---- CimulinkEndpoint / CimulinkEndpointProvider ------------------------------------------

    @Override
    public CimulinkEndpoint endpoint() {
        return this;
    }

    @Override
    public EndpointId id() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        Level current = getLevel();
        return current == null
            ? EndpointAddress.of(Level.OVERWORLD, getBlockPos())
            : EndpointAddress.of(current, getBlockPos()).withBody(SynaxisPhysics.bodyAt(current, getBlockPos()));
    }

    @Override
    public String displayName() {
        return "Virtual Coms " + comId;
    }

    @Override
    public EndpointDefinition definition() {
        ComponentSchema schema = schema();
        return new EndpointDefinition(
            VirtualComsComponent.ID,
            new VirtualComsComponent.Config(this, schema),
            schema,
            new EndpointUiHints(portLabels())
        );
    }

    @Override
    public EndpointRuntimeBinding binding() {
        return BINDING;
    }

    @Override
    public void serverTick() {
        if (level == null || level.isClientSide()) {
            return;
        }
        // Announces once per level attachment or load, and only after at least one port exists;
        // later configuration changes announce from markConfigurationChanged.
        if (!portsAnnounced && !ports.isEmpty()) {
            portsAnnounced = true;
            VirtualComsServer.get().announcePorts(this);
        }
        if (clientValueSyncDeferred) {
            clientValueSyncDeferred = false;
            syncValueToClient(level);
        }
        if (level instanceof ServerLevel serverLevel) {
            CimulinkLevelRuntime runtime = CimulinkWorldRuntimes.forLevel(serverLevel);
            // First registration already carries the current configuration, so a pending dirty
            // flag is cleared rather than causing a refresh.
            if (!endpointRegistered) {
                runtime.registerEndpoint(this);
                endpointRegistered = true;
                endpointDirty = false;
            } else if (endpointDirty) {
                runtime.refreshEndpoint(this);
                endpointDirty = false;
            }
        }
    }

    // ---- Lifecycle ----------------------------------------------------------------------------

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Ports are announced again on the next server tick.
        portsAnnounced = false;
        if (level != null && !level.isClientSide()) {
            VirtualComsServer.get().register(this);
        }
    }

    @Override
    public void setRemoved() {
        unregisterEndpoint();
        VirtualComsServer.get().unregister(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        unregisterEndpoint();
        VirtualComsServer.get().unregister(this);
        super.onChunkUnloaded();
    }

    /**
     * The flag is cleared even without a server level, so the next serverTick registers the
     * endpoint again.
     */
    private void unregisterEndpoint() {
        if (endpointRegistered && level instanceof ServerLevel serverLevel) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterEndpoint(endpointId);
        }
        endpointRegistered = false;
    }

    // ---- Helpers ------------------------------------------------------------------------------

    private SignalValue valueOrDefault(SerialPort port) {
        // Fills the gap when a port has no stored value, so reads of existing ports never return
        // null.
        SignalValue value = values.get(port.name());
        return value == null ? port.defaultValue() : value;
    }

    /**
     * Performs no type or direction check; every caller verifies acceptance first. The tick is -1
     * when no level is attached.
     */
    private void store(SerialPort port, SignalValue value, String source) {
        values.put(port.name(), value);
        lastWriters.put(port.name(), source);
        Level current = getLevel();
        lastWriteTicks.put(port.name(), current == null ? -1L : current.getGameTime());
        setStatus(source + " wrote " + port.name());
        // Values written by the python side are not published back to it.
        if (!SOURCE_PYTHON.equals(source)) {
            VirtualComsServer.get().publish(this, port, value);
        }
        requestClientSync();
    }

    private void requestClientSync() {
        // Only the first request while none is pending submits a game task, so a burst of writes
        // before the task runs causes one flush.
        if (clientSyncPending.compareAndSet(false, true)) {
            VirtualComsServer.get().submitGameTask(this::flushClientSync);
        }
    }

    private void flushClientSync() {
        // The flag is cleared before flushing, so a write made during or after the flush schedules
        // a new one.
        clientSyncPending.set(false);
        if (isRemoved()) {
            return;
        }
        // Marks the entity for saving once per flush instead of once per write.
        setChanged();
        syncValueToClient(getLevel());
    }

    private void setStatus(String newStatus) {
        this.status = newStatus;
    }

    private void markConfigurationChanged() {
        // Configuration changes send a full block update right away, bypassing the value throttle,
        // and re-announce the ports.
        revision++;
        endpointDirty = true;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
            VirtualComsServer.get().announcePorts(this);
        }
    }

    private void syncValueToClient(@Nullable Level current) {
        if (current == null || current.isClientSide()) {
            return;
        }
        long now = current.getGameTime();
        // With a gap of 2, a sync at tick 100 followed by one at tick 101 sees 1 < 2 and is
        // deferred; a later serverTick at tick 102 sees 2 and sends the update.
        if (lastClientValueSyncTick == Long.MIN_VALUE || now - lastClientValueSyncTick >= CLIENT_VALUE_SYNC_INTERVAL) {
            lastClientValueSyncTick = now;
            current.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        } else {
            // Sent on a later tick, so the last value reaches the client.
            clientValueSyncDeferred = true;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(COM_ID_TAG, comId);
        tag.putString(STATUS_TAG, status);
        tag.putInt(REVISION_TAG, revision);
        tag.putUUID(ENDPOINT_ID_TAG, endpointId.value());

        ListTag portTags = new ListTag();
        synchronized (this) {
            for (SerialPort port : ports.values()) {
                portTags.add(port.toTag());
            }
        }
        tag.put(PORTS_TAG, portTags);

        CompoundTag valueTags = new CompoundTag();
        values.forEach((name, value) -> valueTags.put(name, PortValues.toTag(value)));
        tag.put(VALUES_TAG, valueTags);

        CompoundTag tickTags = new CompoundTag();
        lastWriteTicks.forEach(tickTags::putLong);
        tag.put(LAST_WRITE_TICKS_TAG, tickTags);

        CompoundTag writerTags = new CompoundTag();
        lastWriters.forEach(writerTags::putString);
        tag.put(LAST_WRITERS_TAG, writerTags);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        comId = tag.contains(COM_ID_TAG) ? tag.getString(COM_ID_TAG) : DEFAULT_COM_ID;
        status = tag.contains(STATUS_TAG) ? tag.getString(STATUS_TAG) : "Ready";
        // A missing revision reads as 0.
        revision = tag.getInt(REVISION_TAG);
        if (tag.hasUUID(ENDPOINT_ID_TAG)) {
            endpointId = EndpointId.of(tag.getUUID(ENDPOINT_ID_TAG));
        }

        synchronized (this) {
            ports.clear();
            Set<String> seen = new LinkedHashSet<>();
            ListTag portTags = tag.getList(PORTS_TAG, Tag.TAG_COMPOUND);
            for (Tag entry : portTags) {
                if (!(entry instanceof CompoundTag portTag)) continue;
                SerialPort port = SerialPort.fromTag(portTag);
                if (port == null) continue;
                if (seen.add(port.name())) {
                    ports.put(port.name(), port);
                }
            }
        }

        values.clear();
        CompoundTag valueTags = tag.getCompound(VALUES_TAG);
        for (String name : valueTags.getAllKeys()) {
            SerialPort port = ports.get(name);
            if (port == null) {
                continue;
            }
            SignalValue value = PortValues.fromTag(valueTags.getCompound(name));
            if (value != null && port.accepts(value)) {
                values.put(name, value);
            }
        }
        for (SerialPort port : ports.values()) {
            values.putIfAbsent(port.name(), port.defaultValue());
        }

        lastWriteTicks.clear();
        // Ticks and writers are restored as saved, without filtering by the loaded port names.
        CompoundTag tickTags = tag.getCompound(LAST_WRITE_TICKS_TAG);
        for (String name : tickTags.getAllKeys()) {
            lastWriteTicks.put(name, tickTags.getLong(name));
        }
        lastWriters.clear();
        CompoundTag writerTags = tag.getCompound(LAST_WRITERS_TAG);
        for (String name : writerTags.getAllKeys()) {
            lastWriters.put(name, writerTags.getString(name));
        }

        // Forces a refresh and a new announcement on the next server tick so the runtime sees the
        // loaded configuration.
        endpointDirty = true;
        portsAnnounced = false;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Covers the com id and each port's name, type, direction and save flag in order, but no
     * values, so only configuration changes alter it.
     */
    public synchronized String configurationSignature() {
        StringBuilder builder = new StringBuilder(comId).append('|');
        for (SerialPort port : ports.values()) {
            builder.append(port.name())
                .append(',')
                .append(port.type().serializedName())
                .append(',')
                .append(port.direction().serializedName())
                .append(',')
                .append(port.saveLastValue())
                .append(';');
        }
        return builder.toString();
    }

    public synchronized Map<String, String> valueSummary() {
        Map<String, String> summary = new LinkedHashMap<>();
        for (SerialPort port : ports.values()) {
            // Each entry is the described value followed by the last writer in brackets, or "[-]"
            // when no writer is recorded.
            String value = PortValues.describe(valueOrDefault(port));
            String writer = lastWriters.get(port.name());
            summary.put(port.name(), writer == null ? value + "  [-]" : value + "  [" + writer + "]");
        }
        return summary;
    }

    /**
     * Snapshot of names in creation order.
     */
    public synchronized Collection<String> portNames() {
        return List.copyOf(ports.keySet());
    }

    /**
     * Lowercased with the root locale so comparisons do not depend on the system language, e.g.
     * "COM1" becomes "com1".
     */
    public String normalizedComId() {
        return comId.toLowerCase(Locale.ROOT);
    }
}
