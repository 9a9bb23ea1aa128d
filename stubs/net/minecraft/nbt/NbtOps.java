// Stand-in de l'hôte : remplace net.minecraft.nbt.NbtOps de Minecraft 1.21.1 (voir README).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Format NBT pour les codecs. Une liste hétérogène est écrite en compounds {"": valeur}. */
public class NbtOps implements DynamicOps<Tag> {

    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override public Tag createNumeric(Number v) {
        if (v instanceof Byte b) return ByteTag.valueOf(b);
        if (v instanceof Short s) return ShortTag.valueOf(s);
        if (v instanceof Integer i) return IntTag.valueOf(i);
        if (v instanceof Long l) return LongTag.valueOf(l);
        if (v instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(v.doubleValue());
    }

    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createString(String v) { return StringTag.valueOf(v); }

    /**
     * Always builds a ListTag, while the game's NbtOps turns all-byte, all-int or all-long streams
     * into a ByteArrayTag, IntArrayTag or LongArrayTag.
     */
    @Override public Tag createList(Stream<Tag> values) {
        List<Tag> l = values.toList();
        byte type = l.isEmpty() ? Tag.TAG_END : l.get(0).getId();
        boolean mixed = l.stream().anyMatch(t -> t.getId() != type);
        ListTag out = new ListTag();
        for (Tag t : l) {
            // Every element of a mixed list is wrapped as {"": value}, compounds included, while
            // the game's NbtOps leaves a compound unwrapped unless it already looks like such a
            // wrapper.
            if (mixed) {
                CompoundTag w = new CompoundTag();
                w.put("", t);
                out.add(w);
            } else {
                out.add(t);
            }
        }
        return out;
    }

    @Override public Tag createMap(Map<String, Tag> values) {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> {
            if (v.getId() != Tag.TAG_END) c.put(k, v);
        });
        return c;
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber())
            : DataResult.error(() -> "Pas un nombre : " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString())
            : DataResult.error(() -> "Pas une chaîne : " + input);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            List<Tag> out = new ArrayList<>(l.size());
            for (Tag t : l) {
                if (t instanceof CompoundTag c && c.size() == 1 && c.contains("")) out.add(c.get(""));
                else out.add(t);
            }
            return DataResult.success(out.stream());
        }
        if (input instanceof ByteArrayTag a) {
            byte[] b = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, b.length).mapToObj(i -> ByteTag.valueOf(b[i])));
        }
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        return DataResult.error(() -> "Pas une liste : " + input);
    }

    @Override public DataResult<Map<String, Tag>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Pas un compound : " + input);
        Map<String, Tag> m = new LinkedHashMap<>();
        for (String k : c.getAllKeys()) m.put(k, c.get(k));
        return DataResult.success(m);
    }

    @Override public String toString() { return "NBT"; }
}
