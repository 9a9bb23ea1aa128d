// Stand-in de l'hôte : remplace net.minecraft.nbt.ByteTag de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Tag byte. */
public final class ByteTag extends NumericTag {

    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    /**
     * Allocates a new tag on every call, unlike Minecraft, which returns one cached tag per byte
     * value.
     */
    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    public static ByteTag valueOf(boolean data) {
        return data ? ONE : ZERO;
    }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "b"; }
}
