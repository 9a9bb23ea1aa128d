// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.synth.NormalNoise de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen.synth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

/**
 * Bruit à octaves : pour l'octave i, fréquence 2^(firstOctave + i) et amplitude amplitudes[i]. Deux jeux
 * d'octaves décalés sont additionnés (comme le jeu) ; écart-type ≈ 0,35, valeur à peu près dans [-1, 1].
 */
public final class NormalNoise {
    private static final double INPUT_FACTOR = 1.0181268882175227;

    private final ImprovedNoise[] first;
    private final ImprovedNoise[] second;
    private final double[] frequencies;
    private final double[] amplitudes;
    private final double valueFactor;

    private NormalNoise(long seed, NoiseParameters parameters) {
        int n = parameters.amplitudes().size();
        this.first = new ImprovedNoise[n];
        this.second = new ImprovedNoise[n];
        this.frequencies = new double[n];
        this.amplitudes = new double[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            double amp = parameters.amplitudes().get(i);
            amplitudes[i] = amp;
            frequencies[i] = Math.pow(2.0, parameters.firstOctave() + i);
            if (amp != 0.0) {
                // Each non-zero octave gets two noises seeded by mixing the long seed with 2i and
                // 2i+1, whereas the game's create takes a RandomSource and forks the octaves from
                // it.
                first[i] = new ImprovedNoise(mix(seed, 2L * i));
                second[i] = new ImprovedNoise(mix(seed, 2L * i + 1));
                // The game sets its factor from the span between the first and last non-zero
                // octaves, not from the sum of squared amplitudes as done here.
                sum += amp * amp;
            }
        }
        // les octaves sont indépendantes : écart-type ≈ 0,28 × √Σa² ; ramené vers ≈ 0,35
        this.valueFactor = sum == 0 ? 0 : 1.25 / Math.sqrt(sum);
    }

    /** Bruit déterministe pour une graine donnée. */
    public static NormalNoise create(long seed, NoiseParameters parameters) {
        return new NormalNoise(seed, parameters);
    }

    private static long mix(long seed, long salt) {
        long z = seed + salt * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    public double getValue(double x, double y, double z) {
        double v = 0;
        for (int i = 0; i < first.length; i++) {
            if (first[i] == null) continue;
            double f = frequencies[i];
            double a = first[i].noise(x * f, y * f, z * f);
            double b = second[i].noise(x * f * INPUT_FACTOR, y * f * INPUT_FACTOR, z * f * INPUT_FACTOR);
            // The game also weights each octave by a factor that halves as frequency doubles; here
            // only amplitudes[i] scales it.
            v += amplitudes[i] * (a + b);
        }
        return v * valueFactor;
    }

    /** Paramètres d'un bruit : première octave et amplitudes. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public static final Codec<NoiseParameters> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("firstOctave").forGetter(NoiseParameters::firstOctave),
            Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(NoiseParameters::amplitudes)
        ).apply(i, NoiseParameters::new));
        public static final Codec<Holder<NoiseParameters>> CODEC = RegistryFileCodec.create(Registries.NOISE, DIRECT_CODEC);

        public NoiseParameters {
            amplitudes = List.copyOf(amplitudes);
        }

        public NoiseParameters(int firstOctave, double firstAmplitude, double... amplitudes) {
            this(firstOctave, toList(firstAmplitude, amplitudes));
        }

        private static List<Double> toList(double first, double[] rest) {
            Double[] all = new Double[rest.length + 1];
            all[0] = first;
            for (int i = 0; i < rest.length; i++) all[i + 1] = rest[i];
            return List.of(all);
        }
    }
}
