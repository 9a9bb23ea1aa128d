// Stand-in de l'hôte : remplace net.minecraft.network.FriendlyByteBuf de Minecraft 1.21.1 (voir README).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;

/** Tampon netty enrichi des formats de Minecraft (VarInt, chaînes UTF-8, UUID, identifiants). */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {

    private static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        ByteBufCodecs.writeVarInt(this, value);
        return this;
    }

    public int readVarInt() {
        return ByteBufCodecs.readVarInt(this);
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    /**
     * Throws IllegalArgumentException and counts only characters, while the game throws
     * EncoderException and also caps the encoded bytes at three per allowed character.
     */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength)
            throw new IllegalArgumentException("Chaîne trop longue (" + s.length() + " > " + maxLength + ")");
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int len = readVarInt();
        // Throws IllegalStateException where the game throws netty's DecoderException.
        if (len < 0 || len > maxLength * 3)
            throw new IllegalStateException("Chaîne trop longue (" + len + " octets, max " + maxLength + ")");
        byte[] b = new byte[len];
        readBytes(b);
        String s = new String(b, StandardCharsets.UTF_8);
        if (s.length() > maxLength)
            throw new IllegalStateException("Chaîne trop longue (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public FriendlyByteBuf writeByteArray(byte[] data) {
        writeVarInt(data.length);
        writeBytes(data);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int len = readVarInt();
        // Also rejects negative lengths and lengths past the readable bytes, and throws
        // IllegalStateException rather than the game's DecoderException.
        if (len < 0 || len > maxLength || len > readableBytes())
            throw new IllegalStateException("Tableau d'octets hors bornes : " + len);
        byte[] b = new byte[len];
        readBytes(b);
        return b;
    }
}
