// Stand-in de l'hôte : remplace net.minecraft.nbt.ByteArrayTag de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Tableau de byte. */
public final class ByteArrayTag implements Tag {

    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() { return data; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    /**
     * Prints as [B;1,2], without the B suffix the game's SNBT puts on each element ([B;1B,2B]).
     */
    @Override public String toString() { return "[B;" + Arrays.toString(data).replaceAll("[\\[\\] ]", "") + "]"; }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
