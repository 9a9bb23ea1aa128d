// Stand-in de l'hôte : remplace net.minecraft.network.codec.ByteBufCodecs de Minecraft 1.21.1 (voir README).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** Codecs de base sur un {@link ByteBuf} netty (VarInt à 7 bits par octet). */
public final class ByteBufCodecs {

    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);

    public static final StreamCodec<ByteBuf, Integer> VAR_INT =
        StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
        (buf, s) -> {
            // Neither side checks a length here, whereas Minecraft's STRING_UTF8 rejects strings
            // longer than 32767 characters when writing or reading.
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, b.length);
            buf.writeBytes(b);
        },
        buf -> {
            byte[] b = new byte[readVarInt(buf)];
            buf.readBytes(b);
            return new String(b, StandardCharsets.UTF_8);
        });

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt trop long");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
