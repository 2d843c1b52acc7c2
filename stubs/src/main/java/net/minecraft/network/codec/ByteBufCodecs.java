// Stand-in for Minecraft's ByteBufCodecs: the codecs the mod's payloads use, in the game's wire forms.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buffer, value) -> {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            buffer.writeByte((rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        buffer.writeByte(rest);
    }, buffer -> {
        int value = 0;
        int shift = 0;
        byte read;
        do {
            read = buffer.readByte();
            value |= (read & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalArgumentException("VarInt too big");
            }
        } while ((read & 0x80) != 0);
        return value;
    });

    /**
     * No length limit in this stub; Minecraft's STRING_UTF8 throws on strings over 32767
     * characters.
     */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buffer, value) -> {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        VAR_INT.encode(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }, buffer -> {
        byte[] bytes = new byte[VAR_INT.decode(buffer)];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    });

    private ByteBufCodecs() {
    }
}
