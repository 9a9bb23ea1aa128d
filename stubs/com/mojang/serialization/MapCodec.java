// Stand-in de l'hôte : remplace com.mojang.serialization.MapCodec de DataFixerUpper (voir README).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Codec d'une valeur écrite sous forme de champs dans une carte. */
public abstract class MapCodec<A> {

    /** Lit la valeur depuis les champs de la carte. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Ajoute les champs de la valeur à {@code out} et le renvoie. */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    /** Codec complet : la valeur devient une carte. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                // Fields collect in a fresh LinkedHashMap that becomes one map value, whereas
                // DataFixerUpper's MapCodec writes through a RecordBuilder and reads through a
                // MapLike view instead of plain Java maps.
                return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(m -> self.decode(ops, m));
            }
            @Override public String toString() { return self.toString(); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }
            @Override public <T> DataResult<Map<String, T>> encode(S value, DynamicOps<T> ops, Map<String, T> out) {
                return ((DataResult<A>) from.apply(value)).flatMap(a -> self.encode(a, ops, out));
            }
            @Override public String toString() { return self.toString(); }
        };
    }

    // ── Fabriques ───────────────────────────────────────────────────────────

    /** Un champ obligatoire {@code name} lu par {@code codec}. */
    public static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T v = input.get(name);
                if (v == null) return DataResult.error(() -> "Champ absent : " + name);
                // Decode and encode errors gain a field-name prefix here, while DataFixerUpper's
                // field decoder and encoder pass the element codec's message on unchanged.
                return codec.parse(ops, v).mapError(m -> name + " : " + m);
            }
            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encodeStart(ops, value).mapError(m -> name + " : " + m).map(t -> {
                    out.put(name, t);
                    return out;
                });
            }
            @Override public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }
}
