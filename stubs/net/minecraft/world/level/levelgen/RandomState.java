// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.RandomState de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Routeur instancié pour une graine : chaque bruit est créé depuis la graine et l'identifiant du bruit (ou,
 * sans identifiant, depuis ses paramètres), si bien que deux machines avec la même recette ont les mêmes bruits.
 */
public final class RandomState {
    private final long seed;
    private final NoiseRouter router;
    private final Climate.Sampler sampler;
    private final Map<String, NormalNoise> noises = new ConcurrentHashMap<>();

    private RandomState(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> getter, long seed) {
        this.seed = seed;
        this.router = settings.noiseRouter().mapAll(new DensityFunction.Visitor() {
            @Override
            public DensityFunction apply(DensityFunction function) {
                return function;
            }

            @Override
            public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder holder) {
                return new DensityFunction.NoiseHolder(holder.noiseData(), instantiate(holder.noiseData(), getter));
            }
        });
        // The real sampler also receives the settings' spawn target list, which is not passed
        // here.
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
            router.erosion(), router.depth(), router.ridges());
    }

    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises,
                                     long seed) {
        return new RandomState(settings, noises, seed);
    }

    private NormalNoise instantiate(Holder<NormalNoise.NoiseParameters> data,
                                    HolderGetter<NormalNoise.NoiseParameters> getter) {
        Optional<ResourceKey<NormalNoise.NoiseParameters>> key = data.unwrapKey();
        NormalNoise.NoiseParameters params = data.value();
        String name;
        if (key.isPresent()) {
            name = key.get().location().toString();
            if (getter != null) {
                Optional<Holder.Reference<NormalNoise.NoiseParameters>> fromGetter = getter.get(key.get());
                if (fromGetter.isPresent() && fromGetter.get().isBound()) params = fromGetter.get().value();
            }
        } else {
            name = "direct:" + params.firstOctave() + ":" + params.amplitudes();
        }
        NormalNoise.NoiseParameters finalParams = params;
        // The real RandomState derives each noise from a positional random source hashed on the
        // noise id (Xoroshiro, or legacy), so for the same seed these noise values differ from the
        // game's.
        return noises.computeIfAbsent(name, n -> NormalNoise.create(seed ^ hash(n), finalParams));
    }

    private static long hash(String s) {
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i);
        return h;
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
