// Stand-in de l'hôte : remplace net.minecraft.nbt.LongTag de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Tag long. */
public final class LongTag extends NumericTag {

    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    /**
     * New tag per call; Minecraft caches -128 to 1024.
     */
    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override public byte getId() { return TAG_LONG; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "L"; }
}
