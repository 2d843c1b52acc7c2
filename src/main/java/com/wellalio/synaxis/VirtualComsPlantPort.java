/*
 * Adapts a virtual serial board to the game-thread plant port interface, forwarding each input
 * write and output read straight to the board by port name. Address and schema are fetched from
 * the board on every call, while the endpoint id and device name are fixed at construction. It
 * reports the serial board component type and accepts the game tick domain only.
 */
package com.wellalio.synaxis;

import com.wellalio.content.VirtualComsBlockEntity;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.verr1.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.verr1.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public final class VirtualComsPlantPort implements GameThreadPlantPort {
    private final VirtualComsBlockEntity board;
    private final EndpointId endpointId;
    private final String deviceName;

    public VirtualComsPlantPort(VirtualComsBlockEntity board, EndpointId endpointId, String deviceName) {
        this.board = board;
        this.endpointId = endpointId;
        this.deviceName = deviceName;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        return board.address();
    }

    @Override
    public String deviceName() {
        return deviceName;
    }

    @Override
    public ComponentTypeId componentType() {
        return VirtualComsComponent.ID;
    }

    @Override
    public ComponentSchema schema() {
        return board.schema();
    }

    @Override
    public boolean supportsDomain(ExecutionDomain domain) {
        return domain == ExecutionDomain.GAME_TICK;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // Unlike the component's step, this forwards the value without first looking up a serial
        // port of that name or checking it for null.
        board.writeFromSynaxis(port, value);
    }

    @Override
    public SignalValue readOutput(String port) {
        return board.readForSynaxis(port);
    }
}
