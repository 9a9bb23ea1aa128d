// Stand-in de l'hôte : remplace net.minecraft.nbt.ListTag de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Liste homogène de tags (un seul type d'élément, comme le format binaire l'exige). */
public final class ListTag extends AbstractList<Tag> implements Tag {

    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    /** Type des éléments ({@link Tag#TAG_END} si vide). */
    public byte getElementType() { return type; }

    @Override public byte getId() { return TAG_LIST; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    private void check(Tag t) {
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("EndTag interdit dans une liste");
        if (type == TAG_END || list.isEmpty()) type = t.getId();
        else if (type != t.getId())
            throw new UnsupportedOperationException("Type " + t.getId() + " dans une liste de type " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }

    @Override public Tag set(int i, Tag t) {
        check(t);
        return list.set(i, t);
    }

    @Override public void add(int i, Tag t) {
        check(t);
        list.add(i, t);
    }

    /**
     * Removing never resets the element type, so a list emptied this way still reports its old
     * type from getElementType, while the game's ListTag resets it to TAG_END.
     */
    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public ListTag copy() {
        List<Tag> c = new ArrayList<>(list.size());
        for (Tag t : list) c.add(t.copy());
        return new ListTag(c, type);
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) b.append(',');
            b.append(list.get(i));
        }
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
