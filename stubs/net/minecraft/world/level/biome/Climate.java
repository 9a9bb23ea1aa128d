// Stand-in de l'hôte : remplace net.minecraft.world.level.biome.Climate de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Climat : six paramètres quantifiés (×10 000) échantillonnés par les fonctions du routeur. */
public final class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    public static long quantizeCoord(float coord) {
        // Rounds to the nearest long, unlike Minecraft, whose quantizeCoord casts the product to
        // long and so truncates toward zero; the same float can quantize one unit apart from the
        // real game.
        return Math.round((double) coord * QUANTIZATION_FACTOR); // arrondi : relu depuis un float, même valeur
    }

    public static float unquantizeCoord(long coord) {
        return coord / QUANTIZATION_FACTOR;
    }

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion, float depth,
                                     float weirdness) {
        return new TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness),
            quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    /** Point échantillonné. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
                              long weirdness) {
    }

    /** Intervalle [min, max] ; écrit [min, max], relu aussi depuis un nombre seul (point). */
    public record Parameter(long min, long max) {
        /**
         * Unlike Minecraft's interval codec, this one does not check that values lie in [-2, 2] or
         * that min does not exceed max. It reads no {min, max} object, and it writes a point as a
         * two-element list rather than a single number.
         */
        public static final Codec<Parameter> CODEC = Codec.withAlternative(
            Codec.FLOAT.listOf().comapFlatMap(
                l -> l.size() == 2 ? DataResult.success(span(l.get(0), l.get(1)))
                    : DataResult.error(() -> "Intervalle attendu [min, max] : " + l),
                p -> List.of(unquantizeCoord(p.min()), unquantizeCoord(p.max()))),
            Codec.FLOAT.xmap(Parameter::point, p -> unquantizeCoord(p.min())));

        public static Parameter point(float value) {
            return span(value, value);
        }

        public static Parameter span(float min, float max) {
            return new Parameter(quantizeCoord(min), quantizeCoord(max));
        }

        public long distance(long value) {
            if (value < min) return min - value;
            if (value > max) return value - max;
            return 0L;
        }
    }

    /** Zone climatique d'un biome. */
    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion,
                                 Parameter depth, Parameter weirdness, long offset) {
        /**
         * The offset is read here as any float, where Minecraft's codec restricts it to [0, 1].
         */
        public static final Codec<ParameterPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
            Parameter.CODEC.fieldOf("temperature").forGetter(ParameterPoint::temperature),
            Parameter.CODEC.fieldOf("humidity").forGetter(ParameterPoint::humidity),
            Parameter.CODEC.fieldOf("continentalness").forGetter(ParameterPoint::continentalness),
            Parameter.CODEC.fieldOf("erosion").forGetter(ParameterPoint::erosion),
            Parameter.CODEC.fieldOf("depth").forGetter(ParameterPoint::depth),
            Parameter.CODEC.fieldOf("weirdness").forGetter(ParameterPoint::weirdness),
            Codec.FLOAT.fieldOf("offset").xmap(Climate::quantizeCoord, Climate::unquantizeCoord)
                .forGetter(ParameterPoint::offset)
        ).apply(i, ParameterPoint::new));

        /** Distance au carré entre la zone et le point. */
        public long fitness(TargetPoint p) {
            long a = temperature.distance(p.temperature());
            long b = humidity.distance(p.humidity());
            long c = continentalness.distance(p.continentalness());
            long d = erosion.distance(p.erosion());
            long e = depth.distance(p.depth());
            long f = weirdness.distance(p.weirdness());
            return a * a + b * b + c * c + d * d + e * e + f * f + offset * offset;
        }
    }

    /** Liste (zone, valeur) ; la valeur la plus proche d'un point l'emporte (la première en cas d'égalité). */
    public static class ParameterList<T> {
        private final List<Pair<ParameterPoint, T>> values;

        public ParameterList(List<Pair<ParameterPoint, T>> values) {
            if (values.isEmpty()) throw new IllegalArgumentException("Liste de paramètres vide");
            this.values = List.copyOf(values);
        }

        public static <T> Codec<ParameterList<T>> codec(MapCodec<T> valueCodec) {
            Codec<Pair<ParameterPoint, T>> entry = RecordCodecBuilder.create(i -> i.group(
                ParameterPoint.CODEC.fieldOf("parameters").forGetter(Pair::getFirst),
                valueCodec.forGetter(Pair::getSecond)
            ).apply(i, Pair::of));
            return entry.listOf().comapFlatMap(
                l -> l.isEmpty() ? DataResult.error(() -> "Liste de biomes vide") : DataResult.success(new ParameterList<>(l)),
                ParameterList::values);
        }

        public List<Pair<ParameterPoint, T>> values() {
            return values;
        }

        /**
         * Scans every entry in order, where Minecraft searches an R-tree built from the list.
         */
        public T findValue(TargetPoint point) {
            T best = null;
            long bestFit = Long.MAX_VALUE;
            for (Pair<ParameterPoint, T> p : values) {
                long fit = p.getFirst().fitness(point);
                if (fit < bestFit) {
                    bestFit = fit;
                    best = p.getSecond();
                }
            }
            return best;
        }
    }

    /** Échantillonne les six fonctions climatiques en coordonnées « quart ». */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext c = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2,
                quartZ << 2);
            return target((float) temperature.compute(c), (float) humidity.compute(c), (float) continentalness.compute(c),
                (float) erosion.compute(c), (float) depth.compute(c), (float) weirdness.compute(c));
        }
    }
}
