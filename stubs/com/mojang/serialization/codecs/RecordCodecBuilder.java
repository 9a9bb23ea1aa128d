// Stand-in de l'hôte : remplace com.mojang.serialization.codecs.RecordCodecBuilder de DataFixerUpper (voir README).
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Champ d'un enregistrement (codec + accesseur) ; {@code Instance.group(...).apply(instance, ctor)} assemble les
 * champs en un MapCodec de l'enregistrement entier.
 */
public final class RecordCodecBuilder<O, F> {

    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> whole = builder.apply(new Instance<>());
        return whole.codec;
    }

    /** Lit un champ ; l'erreur d'un champ interrompt la lecture. */
    private static <O, F, T> F read(RecordCodecBuilder<O, F> b, DynamicOps<T> ops, Map<String, T> in) {
        DataResult<F> r = b.codec.decode(ops, in);
        // A field error is thrown as FieldError and caught in build, so decoding stops at the
        // first failing field in argument order: with fields a and b both absent, only a's message
        // comes back. DataFixerUpper instead decodes every field and joins all their messages with
        // "; ".
        if (r instanceof DataResult.Error<F> e) throw new FieldError(e.message());
        return r.getOrThrow();
    }

    private static <O, F, T> void write(RecordCodecBuilder<O, F> b, O value, DynamicOps<T> ops, Map<String, T> out) {
        DataResult<Map<String, T>> r = b.codec.encode(b.getter.apply(value), ops, out);
        // Encoding likewise stops at the first failing field, and the fields already put into out
        // stay there even though an error is returned; DataFixerUpper keeps encoding the remaining
        // fields and merges their errors.
        if (r instanceof DataResult.Error<Map<String, T>> e) throw new FieldError(e.message());
    }

    /** Erreur de champ transportée jusqu'au DataResult du codec. */
    private static final class FieldError extends RuntimeException {
        FieldError(String message) {
            super(message, null, false, false);
        }
    }

    private interface Decode<O> {
        <T> O decode(DynamicOps<T> ops, Map<String, T> in);
    }

    private interface Encode<O> {
        <T> void encode(O value, DynamicOps<T> ops, Map<String, T> out);
    }

    private static <O> RecordCodecBuilder<O, O> build(Decode<O> decoder, Encode<O> encoder) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                try {
                    return DataResult.success(decoder.decode(ops, input));
                } catch (FieldError e) {
                    return DataResult.error(e::getMessage);
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Construction impossible : " + e);
                }
            }
            @Override public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> out) {
                try {
                    encoder.encode(value, ops, out);
                    return DataResult.success(out);
                } catch (FieldError e) {
                    return DataResult.error(e::getMessage);
                }
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    /** Point d'entrée des lambdas {@code create(instance -> ...)}. */
    public static final class Instance<O> {

        /**
         * Only group and the product apply methods are offered here, while DataFixerUpper's
         * Instance also has point, stable and the ap and map operations.
         */
        Instance() {}

        /**
         * Only the arities 2, 3, 4, 7, 8 and 15 exist in this stub, whereas DataFixerUpper's
         * Instance has group overloads for one to sixteen fields, each with a matching product
         * class.
         */
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            return new P3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(f1, f2, f3, f4);
        }

        public <F1, F2, F3, F4, F5, F6, F7> P7<O, F1, F2, F3, F4, F5, F6, F7> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7) {
            return new P7<>(f1, f2, f3, f4, f5, f6, f7);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8> P8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8) {
            return new P8<>(f1, f2, f3, f4, f5, f6, f7, f8);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> P15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12, RecordCodecBuilder<O, F13> f13, RecordCodecBuilder<O, F14> f14, RecordCodecBuilder<O, F15> f15) {
            return new P15<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15);
        }
    }

    public static final class P2<O, F1, F2> {
        private final RecordCodecBuilder<O, F1> f1;
        private final RecordCodecBuilder<O, F2> f2;

        P2(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            this.f1 = f1;
            this.f2 = f2;
        }

        /**
         * The instance argument is ignored here and in each product class below, while
         * DataFixerUpper's apply hands the combination to that instance.
         */
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> ctor) {
            return build(new Decode<>() {
                @Override public <T> O decode(DynamicOps<T> ops, Map<String, T> in) {
                    return ctor.apply(read(f1, ops, in), read(f2, ops, in));
                }
            }, new Encode<>() {
                @Override public <T> void encode(O v, DynamicOps<T> ops, Map<String, T> out) {
                    write(f1, v, ops, out); write(f2, v, ops, out);
                }
            });
        }
    }

    public static final class P3<O, F1, F2, F3> {
        private final RecordCodecBuilder<O, F1> f1;
        private final RecordCodecBuilder<O, F2> f2;
        private final RecordCodecBuilder<O, F3> f3;

        P3(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> ctor) {
            return build(new Decode<>() {
                @Override public <T> O decode(DynamicOps<T> ops, Map<String, T> in) {
                    return ctor.apply(read(f1, ops, in), read(f2, ops, in), read(f3, ops, in));
                }
            }, new Encode<>() {
                @Override public <T> void encode(O v, DynamicOps<T> ops, Map<String, T> out) {
                    write(f1, v, ops, out); write(f2, v, ops, out); write(f3, v, ops, out);
                }
            });
        }
    }

    public static final class P4<O, F1, F2, F3, F4> {
        private final RecordCodecBuilder<O, F1> f1;
        private final RecordCodecBuilder<O, F2> f2;
        private final RecordCodecBuilder<O, F3> f3;
        private final RecordCodecBuilder<O, F4> f4;

        P4(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> ctor) {
            return build(new Decode<>() {
                @Override public <T> O decode(DynamicOps<T> ops, Map<String, T> in) {
                    return ctor.apply(read(f1, ops, in), read(f2, ops, in), read(f3, ops, in), read(f4, ops, in));
                }
            }, new Encode<>() {
                @Override public <T> void encode(O v, DynamicOps<T> ops, Map<String, T> out) {
                    write(f1, v, ops, out); write(f2, v, ops, out); write(f3, v, ops, out); write(f4, v, ops, out);
                }
            });
        }
    }

    public static final class P7<O, F1, F2, F3, F4, F5, F6, F7> {
        private final RecordCodecBuilder<O, F1> f1;
        private final RecordCodecBuilder<O, F2> f2;
        private final RecordCodecBuilder<O, F3> f3;
        private final RecordCodecBuilder<O, F4> f4;
        private final RecordCodecBuilder<O, F5> f5;
        private final RecordCodecBuilder<O, F6> f6;
        private final RecordCodecBuilder<O, F7> f7;

        P7(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function7<F1, F2, F3, F4, F5, F6, F7, O> ctor) {
            return build(new Decode<>() {
                @Override public <T> O decode(DynamicOps<T> ops, Map<String, T> in) {
                    return ctor.apply(read(f1, ops, in), read(f2, ops, in), read(f3, ops, in), read(f4, ops, in), read(f5, ops, in), read(f6, ops, in), read(f7, ops, in));
                }
            }, new Encode<>() {
                @Override public <T> void encode(O v, DynamicOps<T> ops, Map<String, T> out) {
                    write(f1, v, ops, out); write(f2, v, ops, out); write(f3, v, ops, out); write(f4, v, ops, out); write(f5, v, ops, out); write(f6, v, ops, out); write(f7, v, ops, out);
                }
            });
        }
    }

    public static final class P8<O, F1, F2, F3, F4, F5, F6, F7, F8> {
        private final RecordCodecBuilder<O, F1> f1;
        private final RecordCodecBuilder<O, F2> f2;
        private final RecordCodecBuilder<O, F3> f3;
        private final RecordCodecBuilder<O, F4> f4;
        private final RecordCodecBuilder<O, F5> f5;
        private final RecordCodecBuilder<O, F6> f6;
        private final RecordCodecBuilder<O, F7> f7;
        private final RecordCodecBuilder<O, F8> f8;

        P8(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
            this.f8 = f8;
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function8<F1, F2, F3, F4, F5, F6, F7, F8, O> ctor) {
            return build(new Decode<>() {
                @Override public <T> O decode(DynamicOps<T> ops, Map<String, T> in) {
                    return ctor.apply(read(f1, ops, in), read(f2, ops, in), read(f3, ops, in), read(f4, ops, in), read(f5, ops, in), read(f6, ops, in), read(f7, ops, in), read(f8, ops, in));
                }
            }, new Encode<>() {
                @Override public <T> void encode(O v, DynamicOps<T> ops, Map<String, T> out) {
                    write(f1, v, ops, out); write(f2, v, ops, out); write(f3, v, ops, out); write(f4, v, ops, out); write(f5, v, ops, out); write(f6, v, ops, out); write(f7, v, ops, out); write(f8, v, ops, out);
                }
            });
        }
    }

    public static final class P15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> {
        private final RecordCodecBuilder<O, F1> f1;
        private final RecordCodecBuilder<O, F2> f2;
        private final RecordCodecBuilder<O, F3> f3;
        private final RecordCodecBuilder<O, F4> f4;
        private final RecordCodecBuilder<O, F5> f5;
        private final RecordCodecBuilder<O, F6> f6;
        private final RecordCodecBuilder<O, F7> f7;
        private final RecordCodecBuilder<O, F8> f8;
        private final RecordCodecBuilder<O, F9> f9;
        private final RecordCodecBuilder<O, F10> f10;
        private final RecordCodecBuilder<O, F11> f11;
        private final RecordCodecBuilder<O, F12> f12;
        private final RecordCodecBuilder<O, F13> f13;
        private final RecordCodecBuilder<O, F14> f14;
        private final RecordCodecBuilder<O, F15> f15;

        P15(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12, RecordCodecBuilder<O, F13> f13, RecordCodecBuilder<O, F14> f14, RecordCodecBuilder<O, F15> f15) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
            this.f5 = f5;
            this.f6 = f6;
            this.f7 = f7;
            this.f8 = f8;
            this.f9 = f9;
            this.f10 = f10;
            this.f11 = f11;
            this.f12 = f12;
            this.f13 = f13;
            this.f14 = f14;
            this.f15 = f15;
        }

        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function15<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, O> ctor) {
            return build(new Decode<>() {
                @Override public <T> O decode(DynamicOps<T> ops, Map<String, T> in) {
                    return ctor.apply(read(f1, ops, in), read(f2, ops, in), read(f3, ops, in), read(f4, ops, in), read(f5, ops, in), read(f6, ops, in), read(f7, ops, in), read(f8, ops, in), read(f9, ops, in), read(f10, ops, in), read(f11, ops, in), read(f12, ops, in), read(f13, ops, in), read(f14, ops, in), read(f15, ops, in));
                }
            }, new Encode<>() {
                @Override public <T> void encode(O v, DynamicOps<T> ops, Map<String, T> out) {
                    write(f1, v, ops, out); write(f2, v, ops, out); write(f3, v, ops, out); write(f4, v, ops, out); write(f5, v, ops, out); write(f6, v, ops, out); write(f7, v, ops, out); write(f8, v, ops, out); write(f9, v, ops, out); write(f10, v, ops, out); write(f11, v, ops, out); write(f12, v, ops, out); write(f13, v, ops, out); write(f14, v, ops, out); write(f15, v, ops, out);
                }
            });
        }
    }

    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    @FunctionalInterface
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }

    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    @FunctionalInterface
    public interface Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14, T15 t15);
    }
}
