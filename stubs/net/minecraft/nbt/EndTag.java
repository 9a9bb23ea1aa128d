// Stand-in de l'hôte : remplace net.minecraft.nbt.EndTag de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

import java.io.DataOutput;

/** Marqueur de fin de compound / type d'une liste vide. */
public final class EndTag implements Tag {

    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override public byte getId() { return TAG_END; }
    @Override public void write(DataOutput out) {}
    @Override public EndTag copy() { return this; }
    @Override public String toString() { return "END"; }
}
