// Stand-in de l'hôte : remplace com.mojang.serialization.Codec de DataFixerUpper (voir README).
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** Encode une valeur {@code A} vers un format {@code T} et la relit. */
public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    // ── Primitifs ───────────────────────────────────────────────────────────

    Codec<Boolean> BOOL = primitive("bool", DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = numeric("int", DynamicOps::createInt, Number::intValue);
    Codec<Float> FLOAT = numeric("float", DynamicOps::createFloat, Number::floatValue);
    Codec<Double> DOUBLE = numeric("double", DynamicOps::createDouble, Number::doubleValue);
    Codec<String> STRING = primitive("string", DynamicOps::createString, DynamicOps::getStringValue);

    private static <A> Codec<A> primitive(String name, PrimitiveCreate<A> create, PrimitiveRead<A> read) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return DataResult.success(create.create(ops, value));
            }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return read.read(ops, input);
            }
            @Override public String toString() { return name; }
        };
    }

    private static <A extends Number> Codec<A> numeric(String name, PrimitiveCreate<A> create, Function<Number, A> conv) {
        return primitive(name, create, new PrimitiveRead<>() {
            @Override public <T> DataResult<A> read(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(conv);
            }
        });
    }

    /** Création d'un primitif (référence de méthode de DynamicOps). */
    interface PrimitiveCreate<A> {
        <T> T create(DynamicOps<T> ops, A value);
    }

    interface PrimitiveRead<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    // ── Combinateurs ────────────────────────────────────────────────────────

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return ((DataResult<A>) from.apply(value)).flatMap(a -> self.encodeStart(ops, a));
            }
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }
            @Override public String toString() { return self.toString(); }
        };
    }

    /** Codec « par type » : {@code typeKey} désigne le MapCodec qui lit le reste de la carte. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return partialDispatch(typeKey, e -> DataResult.success(type.apply(e)), a -> DataResult.success(codec.apply(a)));
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    @SuppressWarnings("unchecked")
    default <E> Codec<E> partialDispatch(String typeKey,
                                         Function<? super E, ? extends DataResult<? extends A>> type,
                                         Function<? super A, ? extends DataResult<? extends MapCodec<? extends E>>> codec) {
        Codec<A> keyCodec = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E value) {
                return ((DataResult<A>) type.apply(value)).flatMap(key ->
                    ((DataResult<MapCodec<E>>) codec.apply(key)).flatMap(mc ->
                        keyCodec.encodeStart(ops, key).flatMap(keyTag -> {
                            Map<String, T> out = new LinkedHashMap<>();
                            out.put(typeKey, keyTag);
                            return mc.encode(value, ops, out).map(ops::createMap);
                        })));
            }
            @Override public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(map -> {
                    T keyTag = map.get(typeKey);
                    if (keyTag == null) return DataResult.error(() -> "Clé de type « " + typeKey + " » absente : " + input);
                    return keyCodec.parse(ops, keyTag).flatMap(key ->
                        ((DataResult<MapCodec<E>>) codec.apply(key)).flatMap(mc -> mc.decode(ops, map)));
                });
            }
            @Override public String toString() { return "Dispatch[" + keyCodec + "]"; }
        };
    }

    // ── Fabriques ───────────────────────────────────────────────────────────

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>(value.size());
                for (A a : value) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    // Encoding stops at the first failing element, unlike DataFixerUpper, which
                    // encodes the rest and gathers every error.
                    if (r.isError()) return r.map(t -> t);
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
            @Override public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) s::iterator) {
                        DataResult<A> r = element.parse(ops, t);
                        // Decoding ends at the first bad element with an error and no partial
                        // list. DataFixerUpper keeps decoding and returns the readable elements as
                        // a partial result alongside the errors.
                        if (r instanceof DataResult.Error<A> e) {
                            return DataResult.error(() -> "Élément de liste : " + e.message());
                        }
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
            @Override public String toString() { return "List[" + element + "]"; }
        };
    }

    /** Codec résolu au premier usage (codecs récursifs). */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private volatile Codec<A> codec;
            private Codec<A> get() {
                Codec<A> c = codec;
                if (c == null) codec = c = supplier.get();
                return c;
            }
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return get().encodeStart(ops, value); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return get().parse(ops, input); }
        };
    }

    /** Essaie {@code primary}, puis {@code alternative} au décodage ; encode avec {@code primary}. */
    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return primary.encodeStart(ops, value); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                DataResult<A> r = primary.parse(ops, input);
                if (r.isSuccess()) return r;
                DataResult<A> alt = alternative.parse(ops, input).map(a -> a);
                if (alt.isSuccess()) return alt;
                String m1 = r.error().get().message();
                String m2 = alt.error().get().message();
                return DataResult.error(() -> m1 + " ; alternative : " + m2);
            }
        };
    }

}
