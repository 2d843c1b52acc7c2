/*
 * Carries a client's request to replace a board's ComID and its port list, and applies it on the
 * server. STREAM_CODEC rebuilds the record through the compact constructor, so every decoded
 * instance is already deduplicated and capped at MAX_PORTS. handle defers its work to the game
 * thread. There it drops requests from non-server players, from players more than 64 blocks from
 * the block centre, or aimed at a block that is not a VirtualComsBlockEntity. Otherwise it applies
 * the change and always replies with a StatusPayload, whether or not the board accepted it.
 */
package com.wellalio.net;

import com.wellalio.content.PortDirection;
import com.wellalio.content.PortType;
import com.wellalio.content.SerialPort;
import com.wellalio.content.VirtualComsBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client to server request to replace the whole port list and the {@code ComID} of a board.
 * The server re applies its own validation regardless of what the client claims.
 */
public record ConfigPayload(BlockPos pos, String comId, List<SerialPort> ports) implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger("WellaLio/Config");

    public static final int MAX_PORTS = 256;
    /**
     * Kept squared so it can be compared straight against distanceToSqr without a square root. A
     * player exactly 64 blocks away gives 4096, which is not greater than 4096, so the request is
     * still accepted.
     */
    private static final double MAX_EDIT_DISTANCE_SQ = 64.0 * 64.0;

    public static final Type<ConfigPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cc_virtual_coms", "config"));

    public static final StreamCodec<ByteBuf, ConfigPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ConfigPayload::pos,
            ByteBufCodecs.STRING_UTF8, ConfigPayload::comId,
            SerialPortCodec.LIST, ConfigPayload::ports,
            ConfigPayload::new
    );

    /**
     * Runs for both decoded and locally built instances. A null ComID becomes the board default,
     * and ports are cleaned by sanitize before the record stores them.
     */
    public ConfigPayload {
        ports = sanitize(ports);
        comId = comId == null ? VirtualComsBlockEntity.DEFAULT_COM_ID : comId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Distance is measured to the centre of the block, hence the 0.5 offsets.
            if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > MAX_EDIT_DISTANCE_SQ) {
                LOGGER.debug("Ignoring configuration from {} - out of range", player.getGameProfile().getName());
                return;
            }
            ServerLevel level = player.serverLevel();
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!(blockEntity instanceof VirtualComsBlockEntity board)) {
                return;
            }
            // A non-null return is the board's rejection reason; it is only logged, and the status
            // reply below still goes out.
            String error = board.applyConfiguration(comId, ports);
            if (error != null) {
                LOGGER.debug("Rejected configuration from {}: {}", player.getGameProfile().getName(), error);
            }
            // Echo the authoritative state back so the client converges on it.
            StatusPayload.sendTo(player, pos, board.status(), board.revision(),
                    VirtualComsServer.get().isRunning(), VirtualComsServer.get().connectionCount());
        });
    }

    /**
     * A null list yields an empty list. Null entries are skipped, only the first port of each name
     * is kept, and nothing is added past MAX_PORTS. For example, names a, b, a, c give a, b, c.
     */
    private static List<SerialPort> sanitize(List<SerialPort> ports) {
        if (ports == null) {
            return List.of();
        }
        List<SerialPort> result = new ArrayList<>(Math.min(ports.size(), MAX_PORTS));
        Set<String> seen = new LinkedHashSet<>();
        for (SerialPort port : ports) {
            if (port == null || result.size() >= MAX_PORTS || !seen.add(port.name())) {
                continue;
            }
            result.add(port);
        }
        return result;
    }

    private static final class SerialPortCodec {

        private static final StreamCodec<ByteBuf, SerialPort> INSTANCE =
                StreamCodec.of(SerialPortCodec::encode, SerialPortCodec::decode);

        private static final StreamCodec<ByteBuf, List<SerialPort>> LIST = new StreamCodec<>() {
            @Override
            public List<SerialPort> decode(ByteBuf buffer) {
                // The declared count is clamped, so at most MAX_PORTS entries are decoded and
                // allocated.
                int size = Math.min(ByteBufCodecs.VAR_INT.decode(buffer), MAX_PORTS);
                List<SerialPort> result = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    result.add(INSTANCE.decode(buffer));
                }
                return result;
            }

            @Override
            public void encode(ByteBuf buffer, List<SerialPort> value) {
                List<SerialPort> safe = value == null ? List.of() : value;
                // Encoding applies the same cap, so a list longer than 256 is sent cut to its
                // first 256 entries.
                int size = Math.min(safe.size(), MAX_PORTS);
                ByteBufCodecs.VAR_INT.encode(buffer, size);
                for (int i = 0; i < size; i++) {
                    INSTANCE.encode(buffer, safe.get(i));
                }
            }
        };

        private static void encode(ByteBuf buffer, SerialPort port) {
            ByteBufCodecs.STRING_UTF8.encode(buffer, port.name());
            // Enums travel as ordinals, so both sides need the constants in the same order.
            ByteBufCodecs.VAR_INT.encode(buffer, port.type().ordinal());
            ByteBufCodecs.VAR_INT.encode(buffer, port.direction().ordinal());
            buffer.writeBoolean(port.saveLastValue());
        }

        private static SerialPort decode(ByteBuf buffer) {
            String name = ByteBufCodecs.STRING_UTF8.decode(buffer);
            // An ordinal outside the enum's range decodes to REAL for the type and OUT for the
            // direction instead of failing.
            PortType type = ordinal(PortType.values(), ByteBufCodecs.VAR_INT.decode(buffer), PortType.REAL);
            PortDirection direction = ordinal(PortDirection.values(), ByteBufCodecs.VAR_INT.decode(buffer), PortDirection.OUT);
            boolean save = buffer.readBoolean();
            // If SerialPort rejects the decoded name, the port is rebuilt under a name made from
            // the name's hash in hex. A hash of 255 gives "port_ff", and a null name gives
            // "port_0".
            try {
                return new SerialPort(name, type, direction, save);
            } catch (IllegalArgumentException ex) {
                return new SerialPort("port_" + Integer.toHexString(name == null ? 0 : name.hashCode()), type, direction, save);
            }
        }

        /**
         * Returns the fallback for negative indexes or indexes at or past the array length.
         */
        private static <E> E ordinal(E[] values, int index, E fallback) {
            return index >= 0 && index < values.length ? values[index] : fallback;
        }
    }
}
