// Stand-in de l'hôte : remplace net.minecraft.nbt.DoubleTag de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Tag double. */
public final class DoubleTag extends NumericTag {

    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    /**
     * Always allocates; Minecraft returns a shared ZERO tag for 0.0.
     */
    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "d"; }
}
