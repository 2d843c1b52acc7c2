package com.wellalio.net;

import com.wellalio.content.SerialPort;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;

/**
 * Capability the TCP server needs to talk to a virtual COM device, regardless of which backend hosts it.
 */
public interface VirtualComsDevice {

    /** The {@code ComID} identifying the device to TCP clients. */
    String comId();

    /** Whether external writes may reach the logic right now. */
    boolean isActive();

    /** Snapshot of all declared ports. */
    List<SerialPort> ports();

    /** Reads the value a port should push to external clients. */
    SignalValue readValue(String portName);

    /**
     * Pushes a value received from an external client into the logic.
     *
     * @return {@code true} when the value was accepted
     */
    boolean writeValue(String portName, SignalValue value, String origin);

    /** Called once per server tick; does nothing by default. */
    default void serverTick() {
    }
}
