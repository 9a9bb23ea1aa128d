// Stand-in de l'hôte : remplace net.minecraft.nbt.NbtAccounter de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

/** Compte les octets et la profondeur lus, pour refuser un NBT démesuré. */
public class NbtAccounter {

    private static final int MAX_DEPTH = 512;

    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        if (usage + bytes > quota)
            throw new IllegalStateException("NBT trop gros : " + (usage + bytes) + " octets, quota " + quota);
        usage += bytes;
    }

    public void pushDepth() {
        if (++depth > maxDepth) throw new IllegalStateException("NBT trop profond (> " + maxDepth + ")");
    }

    public void popDepth() {
        depth--;
    }

}
