package fr.lordatra.lordatra.client;

import fr.lordatra.lordatra.LordaTra;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Resolves the {@link NoiseGeneratorSettings} and {@link BiomeSource} for a
 * given dimension from the client's registries, and builds a {@link RandomState}.
 *
 * <h3>Fallback</h3>
 * <p>
 * If the {@link LevelStem} lookup fails or the dimension is absent client-side, the biome
 * source falls back to a {@link FixedBiomeSource} with the Plains biome.
 * </p>
 */
public final class DimensionGeneratorResolver {

    private DimensionGeneratorResolver() {}

    // =========================================================================
    // Noise settings resolution
    // =========================================================================

    /**
     * Resolves the {@link NoiseGeneratorSettings} holder for the given resource key
     * from the client's registry.
     *
     * @param noiseSettingsKey resource key of the noise settings
     *                         (e.g. {@code minecraft:overworld})
     * @param registryAccess   the client's registry access
     * @return the holder, or {@link Optional#empty()} if the key is absent client-side
     */
    public static Optional<Holder<NoiseGeneratorSettings>> resolveSettings(
            ResourceLocation noiseSettingsKey,
            RegistryAccess registryAccess) {

        Registry<NoiseGeneratorSettings> registry =
                registryAccess.registryOrThrow(Registries.NOISE_SETTINGS);

        ResourceKey<NoiseGeneratorSettings> key =
                ResourceKey.create(Registries.NOISE_SETTINGS, noiseSettingsKey);

        return registry.getHolder(key).map(h -> h);
    }

    // =========================================================================
    // BiomeSource resolution
    // =========================================================================

    /**
     * Resolves the {@link BiomeSource} to use for noise sampling.
     *
     * <p><b>Preferred strategy</b>: look up the dimension {@link LevelStem} in the
     * client registry and use the {@link BiomeSource} of its generator.</p>
     *
     * <h3>Fallback</h3>
     * <p>If the LevelStem is absent or unavailable, returns a {@link FixedBiomeSource}
     * with the Plains biome. Returns {@code null} only if that fallback also fails.</p>
     *
     * @param dimensionId    the dimension to resolve (e.g. {@code minecraft:overworld},
     *                       {@code minecraft:the_nether})
     * @param registryAccess the client's registry access
     * @return the resolved {@link BiomeSource}, or {@code null} if not resolvable
     */
    public static BiomeSource resolveBiomeSource(
            ResourceLocation dimensionId,
            RegistryAccess registryAccess) {

        // Strategy 1 (preferred): use the client's own LevelStem registry.
        try {
            Registry<LevelStem> dimRegistry = registryAccess.registryOrThrow(Registries.LEVEL_STEM);
            ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, dimensionId);
            var stem = dimRegistry.getOptional(stemKey);
            if (stem.isPresent()) {
                BiomeSource bs = stem.get().generator().getBiomeSource();
                LordaTra.LOGGER.info(
                        "[DimensionGeneratorResolver] BiomeSource resolved via LEVEL_STEM for {}: {}",
                        dimensionId, bs.getClass().getSimpleName());
                return bs;
            }
        } catch (Exception e) {
            // LEVEL_STEM registry unavailable — fall through
            LordaTra.LOGGER.debug(
                    "[DimensionGeneratorResolver] LEVEL_STEM unavailable for {} ({}), trying preset fallback.",
                    dimensionId, e.getClass().getSimpleName());
        }

        // Strategy 2 (fallback): FixedBiomeSource(PLAINS)
        try {
            HolderGetter<Biome> biomeGetter =
                    registryAccess.lookupOrThrow(Registries.BIOME);
            var plains = biomeGetter.getOrThrow(Biomes.PLAINS);
            BiomeSource bs = new FixedBiomeSource(plains);
            LordaTra.LOGGER.info(
                    "[DimensionGeneratorResolver] BiomeSource: FixedBiomeSource(PLAINS) for {}.", dimensionId);
            return bs;
        } catch (Exception e) {
            LordaTra.LOGGER.error(
                    "[DimensionGeneratorResolver] FixedBiomeSource fallback failed for {}: {}",
                    dimensionId, e.getMessage());
        }

        LordaTra.LOGGER.warn(
                "[DimensionGeneratorResolver] Could not resolve BiomeSource for {} — no strategy succeeded.", dimensionId);
        return null;
    }

    // =========================================================================
    // RandomState construction
    // =========================================================================

    /**
     * Builds a {@link RandomState} from already-resolved settings and a seed.
     *
     * @param settings     holder returned by {@link #resolveSettings}
     * @param registryAccess client registry access (provides {@code Registries.NOISE})
     * @param seed         world seed
     * @return a fresh {@link RandomState}
     */
    public static RandomState buildRandomState(Holder<NoiseGeneratorSettings> settings,
                                               RegistryAccess registryAccess,
                                               long seed) {
        HolderGetter<NormalNoise.NoiseParameters> noiseParams =
                registryAccess.lookupOrThrow(Registries.NOISE);
        return RandomState.create(settings.value(), noiseParams, seed);
    }
}
