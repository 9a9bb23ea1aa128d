// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.DensityFunctions de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Les nœuds de fonctions de densité du stand-in et leurs codecs, inscrits dans DENSITY_FUNCTION_TYPE. */
public final class DensityFunctions {
    /**
     * Only six node types are registered, and unlike the game's DIRECT_CODEC a bare number is not
     * read as a constant; a constant is always written as an object with an argument field.
     */
    public static final Codec<DensityFunction> DIRECT_CODEC = Codec.lazyInitialized(() -> {
        bootstrap();
        return BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec().dispatch(DensityFunction::codec, Function.identity());
    });

    private static volatile boolean registered;

    /** Inscrit les types de nœuds (une seule fois). */
    public static synchronized void bootstrap() {
        if (registered) return;
        registered = true;
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, "minecraft:constant", Constant.CODEC);
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, "minecraft:noise", Noise.CODEC);
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, "minecraft:add", Add.CODEC);
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, "minecraft:mul", Mul.CODEC);
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, "minecraft:min", Min.CODEC);
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, "minecraft:y_clamped_gradient", YClampedGradient.CODEC);
    }

    // ── Fabriques ────────────────────────────────────────────────────────────

    public static DensityFunction zero() {
        return new Constant(0.0);
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction noise(Holder<NormalNoise.NoiseParameters> noise, double xzScale, double yScale) {
        return new Noise(new DensityFunction.NoiseHolder(noise), xzScale, yScale);
    }

    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return new Add(a, b);
    }

    public static DensityFunction mul(DensityFunction a, DensityFunction b) {
        return new Mul(a, b);
    }

    public static DensityFunction min(DensityFunction a, DensityFunction b) {
        return new Min(a, b);
    }

    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    /**
     * Arguments are read only as inline node objects, whereas the game's argument codec also
     * accepts the registry id of a density function.
     */
    private static final Codec<DensityFunction> ARG = Codec.lazyInitialized(() -> DIRECT_CODEC);

    // ── Nœuds ────────────────────────────────────────────────────────────────

    public record Constant(double value) implements DensityFunction {
        /**
         * The value has no range check here; the game limits constants to between -1000000 and
         * 1000000.
         */
        static final MapCodec<Constant> CODEC = Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value);

        @Override public double compute(FunctionContext c) { return value; }
        @Override public double minValue() { return value; }
        @Override public double maxValue() { return value; }
        @Override public DensityFunction mapAll(Visitor v) { return v.apply(this); }
        @Override public MapCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    public record Noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) implements DensityFunction {
        static final MapCodec<Noise> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.NoiseHolder.CODEC.fieldOf("noise").forGetter(Noise::noise),
            Codec.DOUBLE.fieldOf("xz_scale").forGetter(Noise::xzScale),
            Codec.DOUBLE.fieldOf("y_scale").forGetter(Noise::yScale)
        ).apply(i, Noise::new));

        @Override public double compute(FunctionContext c) {
            return noise.getValue(c.blockX() * xzScale, c.blockY() * yScale, c.blockZ() * xzScale);
        }
        /**
         * Fixed bounds of -1 and 1, whereas the game takes them from the maximum value of the
         * wrapped noise.
         */
        @Override public double minValue() { return -1.0; }
        @Override public double maxValue() { return 1.0; }
        @Override public DensityFunction mapAll(Visitor v) {
            return v.apply(new Noise(v.visitNoise(noise), xzScale, yScale));
        }
        @Override public MapCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    private static <T extends DensityFunction> MapCodec<T> twoArgs(java.util.function.BiFunction<DensityFunction, DensityFunction, T> ctor,
                                                                     Function<T, DensityFunction> a, Function<T, DensityFunction> b) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
            ARG.fieldOf("argument1").forGetter(a),
            ARG.fieldOf("argument2").forGetter(b)
        ).apply(i, ctor));
    }

    public record Add(DensityFunction argument1, DensityFunction argument2) implements DensityFunction {
        static final MapCodec<Add> CODEC = twoArgs(Add::new, Add::argument1, Add::argument2);

        @Override public double compute(FunctionContext c) { return argument1.compute(c) + argument2.compute(c); }
        @Override public double minValue() { return argument1.minValue() + argument2.minValue(); }
        @Override public double maxValue() { return argument1.maxValue() + argument2.maxValue(); }
        @Override public DensityFunction mapAll(Visitor v) { return v.apply(new Add(argument1.mapAll(v), argument2.mapAll(v))); }
        @Override public MapCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    public record Mul(DensityFunction argument1, DensityFunction argument2) implements DensityFunction {
        static final MapCodec<Mul> CODEC = twoArgs(Mul::new, Mul::argument1, Mul::argument2);

        @Override public double compute(FunctionContext c) {
            double a = argument1.compute(c);
            return a == 0.0 ? 0.0 : a * argument2.compute(c);
        }
        @Override public double minValue() {
            double[] p = products();
            return Math.min(Math.min(p[0], p[1]), Math.min(p[2], p[3]));
        }
        @Override public double maxValue() {
            double[] p = products();
            return Math.max(Math.max(p[0], p[1]), Math.max(p[2], p[3]));
        }
        private double[] products() {
            double a0 = argument1.minValue(), a1 = argument1.maxValue(), b0 = argument2.minValue(), b1 = argument2.maxValue();
            return new double[] {a0 * b0, a0 * b1, a1 * b0, a1 * b1};
        }
        @Override public DensityFunction mapAll(Visitor v) { return v.apply(new Mul(argument1.mapAll(v), argument2.mapAll(v))); }
        @Override public MapCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    public record Min(DensityFunction argument1, DensityFunction argument2) implements DensityFunction {
        static final MapCodec<Min> CODEC = twoArgs(Min::new, Min::argument1, Min::argument2);

        @Override public double compute(FunctionContext c) { return Math.min(argument1.compute(c), argument2.compute(c)); }
        @Override public double minValue() { return Math.min(argument1.minValue(), argument2.minValue()); }
        @Override public double maxValue() { return Math.min(argument1.maxValue(), argument2.maxValue()); }
        @Override public DensityFunction mapAll(Visitor v) { return v.apply(new Min(argument1.mapAll(v), argument2.mapAll(v))); }
        @Override public MapCodec<? extends DensityFunction> codec() { return CODEC; }
    }

    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
        /**
         * No range checks on the fields, unlike the game, which bounds both Y values and both
         * constant values.
         */
        static final MapCodec<YClampedGradient> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY),
            Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
            Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
            Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue)
        ).apply(i, YClampedGradient::new));

        @Override public double compute(FunctionContext c) {
            double t = (c.blockY() - fromY) / (double) (toY - fromY);
            t = Math.max(0.0, Math.min(1.0, t));
            return fromValue + t * (toValue - fromValue);
        }
        @Override public double minValue() { return Math.min(fromValue, toValue); }
        @Override public double maxValue() { return Math.max(fromValue, toValue); }
        @Override public DensityFunction mapAll(Visitor v) { return v.apply(this); }
        @Override public MapCodec<? extends DensityFunction> codec() { return CODEC; }
    }
}
