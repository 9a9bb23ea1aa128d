// Stand-in de l'hôte : remplace net.minecraft.nbt.ShortTag de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Tag short. */
public final class ShortTag extends NumericTag {

    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    /**
     * New tag per call; Minecraft caches -128 to 1024.
     */
    public static ShortTag valueOf(short data) {
        return new ShortTag(data);
    }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "s"; }
}
