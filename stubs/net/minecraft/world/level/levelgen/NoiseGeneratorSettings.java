// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.NoiseGeneratorSettings de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import static net.minecraft.world.level.levelgen.DensityFunctions.add;
import static net.minecraft.world.level.levelgen.DensityFunctions.constant;
import static net.minecraft.world.level.levelgen.DensityFunctions.min;
import static net.minecraft.world.level.levelgen.DensityFunctions.mul;
import static net.minecraft.world.level.levelgen.DensityFunctions.noise;
import static net.minecraft.world.level.levelgen.DensityFunctions.yClampedGradient;
import static net.minecraft.world.level.levelgen.DensityFunctions.zero;

/** Réglages d'un générateur à bruit (record : le mod le reconstruit par réflexion). */
public record NoiseGeneratorSettings(
    NoiseSettings noiseSettings,
    BlockState defaultBlock,
    BlockState defaultFluid,
    NoiseRouter noiseRouter,
    int seaLevel,
    boolean aquifersEnabled,
    boolean oreVeinsEnabled
) {
    /**
     * This codec has fewer keys than the real record's. The real one also reads and writes
     * surface_rule, spawn_target, disable_mob_generation and legacy_random_source.
     */
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
        NoiseSettings.CODEC.fieldOf("noise").forGetter(NoiseGeneratorSettings::noiseSettings),
        BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
        BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
        NoiseRouter.CODEC.codec().fieldOf("noise_router").forGetter(NoiseGeneratorSettings::noiseRouter),
        Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel),
        Codec.BOOL.fieldOf("aquifers_enabled").forGetter(NoiseGeneratorSettings::aquifersEnabled),
        Codec.BOOL.fieldOf("ore_veins_enabled").forGetter(NoiseGeneratorSettings::oreVeinsEnabled)
    ).apply(i, NoiseGeneratorSettings::new));
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC =
        RegistryFileCodec.create(Registries.NOISE_SETTINGS, DIRECT_CODEC);

    /**
     * Only three keys are defined here, while the real class also has keys for large biomes,
     * amplified, caves and floating islands.
     */
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");

    private static ResourceKey<NoiseGeneratorSettings> key(String name) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace(name));
    }

    /** Réglages neutres (routeur nul : aucun bloc plein) pour un générateur qui n'est pas à bruit. */
    public static NoiseGeneratorSettings dummy() {
        NoiseRouter router = new NoiseRouter(zero(), zero(), zero(), zero(), zero(), zero(), zero(), zero(), zero(),
            zero(), zero(), zero(), zero(), zero(), zero());
        return new NoiseGeneratorSettings(NoiseSettings.OVERWORLD_NOISE_SETTINGS, Blocks.STONE.defaultBlockState(),
            Blocks.WATER.defaultBlockState(), router, 63, false, false);
    }

    public boolean isAquifersEnabled() {
        return aquifersEnabled;
    }

    /** Inscrit les réglages Overworld / Nether / End ; les bruits viennent de {@code noises} (voir {@link Noises}). */
    public static void bootstrap(WritableRegistry<NoiseGeneratorSettings> registry,
                                 HolderGetter<NormalNoise.NoiseParameters> noises) {
        registry.register(OVERWORLD, overworld(noises), RegistrationInfo.BUILT_IN);
        registry.register(NETHER, nether(noises), RegistrationInfo.BUILT_IN);
        registry.register(END, end(noises), RegistrationInfo.BUILT_IN);
    }

    private static DensityFunction n(HolderGetter<NormalNoise.NoiseParameters> noises,
                                     ResourceKey<NormalNoise.NoiseParameters> key, double xz, double y) {
        return noise(noises.getOrThrow(key), xz, y);
    }

    /** Relief : hauteur ≈ 64 + 64 × 1,2 × (0,6·continents + 0,12·crêtes + 0,18), plus un léger bruit 3D. */
    public static NoiseGeneratorSettings overworld(HolderGetter<NormalNoise.NoiseParameters> noises) {
        DensityFunction continents = n(noises, Noises.CONTINENTALNESS, 1.0, 0.0);
        DensityFunction ridges = n(noises, Noises.RIDGE, 1.0, 0.0);
        DensityFunction shape = add(add(mul(constant(0.6), continents), mul(constant(0.12), ridges)), constant(0.18));
        DensityFunction initial = add(yClampedGradient(-64, 320, 2.0, -4.0), mul(constant(1.2), shape));
        DensityFunction fin = add(initial, mul(constant(0.08), n(noises, Noises.JAGGED, 1.0, 1.0)));
        DensityFunction depth = add(yClampedGradient(-64, 320, 1.5, -1.5), mul(constant(0.6), continents));
        // The real overworld router feeds the aquifer noises (barrier, floodedness, spread, lava)
        // and the three vein functions, but here they are all zero even though aquifers and ore
        // veins are enabled below.
        NoiseRouter router = new NoiseRouter(zero(), zero(), zero(), zero(),
            n(noises, Noises.TEMPERATURE, 1.0, 0.0), n(noises, Noises.VEGETATION, 1.0, 0.0), continents,
            n(noises, Noises.EROSION, 1.0, 0.0), depth, ridges, initial, fin, zero(), zero(), zero());
        return new NoiseGeneratorSettings(NoiseSettings.OVERWORLD_NOISE_SETTINGS, Blocks.STONE.defaultBlockState(),
            Blocks.WATER.defaultBlockState(), router, 63, true, true);
    }

    /** Sol et plafond de netherrack, piliers par bruit 3D, mer de lave à y = 32. */
    public static NoiseGeneratorSettings nether(HolderGetter<NormalNoise.NoiseParameters> noises) {
        DensityFunction shell = add(yClampedGradient(0, 40, 1.2, -0.3), yClampedGradient(88, 128, -0.3, 1.2));
        DensityFunction fin = add(shell, mul(constant(0.9), n(noises, Noises.NETHER_TERRAIN, 1.0, 2.0)));
        NoiseRouter router = new NoiseRouter(zero(), zero(), zero(), zero(),
            n(noises, Noises.TEMPERATURE, 1.0, 0.0), n(noises, Noises.VEGETATION, 1.0, 0.0), zero(), zero(), zero(),
            zero(), shell, fin, zero(), zero(), zero());
        return new NoiseGeneratorSettings(NoiseSettings.NETHER_NOISE_SETTINGS, Blocks.NETHERRACK.defaultBlockState(),
            Blocks.LAVA.defaultBlockState(), router, 32, false, false);
    }

    /** Bande d'end_stone entre y ≈ 48 et 64, trouée par le bruit ; pas de fluide. */
    public static NoiseGeneratorSettings end(HolderGetter<NormalNoise.NoiseParameters> noises) {
        DensityFunction band = min(yClampedGradient(40, 56, -0.8, 0.6), yClampedGradient(56, 72, 0.6, -0.8));
        DensityFunction fin = add(band, mul(constant(0.5), n(noises, Noises.END_TERRAIN, 1.0, 1.0)));
        NoiseRouter router = new NoiseRouter(zero(), zero(), zero(), zero(), zero(), zero(), zero(), zero(), zero(),
            zero(), band, fin, zero(), zero(), zero());
        return new NoiseGeneratorSettings(NoiseSettings.END_NOISE_SETTINGS, Blocks.END_STONE.defaultBlockState(),
            Blocks.AIR.defaultBlockState(), router, 0, false, false);
    }
}
