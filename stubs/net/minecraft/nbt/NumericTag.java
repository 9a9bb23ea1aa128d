// Stand-in de l'hôte : remplace net.minecraft.nbt.NumericTag de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

/** Tag numérique. */
public abstract class NumericTag implements Tag {

    public abstract Number getAsNumber();

    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }

    /**
     * Unlike Minecraft's ==, NaN equals itself and -0.0 differs from 0.0.
     */
    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override public int hashCode() { return getAsNumber().hashCode(); }

    @Override public NumericTag copy() { return this; }
}
