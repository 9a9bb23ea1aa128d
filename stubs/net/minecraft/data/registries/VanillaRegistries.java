// Stand-in de l'hôte : remplace net.minecraft.data.registries.VanillaRegistries de Minecraft 1.21.1 (voir README).
package net.minecraft.data.registries;

import com.mojang.serialization.Lifecycle;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Registres de génération du jeu de base : bruits, biomes, réglages, types de dimension et dimensions
 * (chacune avec son {@link NoiseBasedChunkGenerator}). Serveur et client les construisent à l'identique.
 */
public final class VanillaRegistries {

    /**
     * Builds only noises, biomes, noise settings, dimension types and level stems into a frozen
     * RegistryAccess, while the game's createLookup returns a HolderLookup.Provider over many more
     * registries.
     */
    public static RegistryAccess.Frozen createLookup() {
        BiomeSource.bootstrap();
        DensityFunctions.bootstrap();
        NoiseBasedChunkGenerator.bootstrapType();
        MappedRegistry<NormalNoise.NoiseParameters> noises = new MappedRegistry<>(Registries.NOISE, Lifecycle.stable());
        Noises.bootstrap(noises);
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME, Lifecycle.stable());
        Biomes.bootstrap(biomes);
        MappedRegistry<NoiseGeneratorSettings> settings =
            new MappedRegistry<>(Registries.NOISE_SETTINGS, Lifecycle.stable());
        NoiseGeneratorSettings.bootstrap(settings, noises.asLookup());
        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE, Lifecycle.stable());
        BuiltinDimensionTypes.bootstrap(types);

        HolderGetter<Biome> biomeLookup = biomes.asLookup();
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM, Lifecycle.stable());
        stems.register(LevelStem.OVERWORLD, new LevelStem(types.getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD),
            new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.overworld(biomeLookup),
                settings.getHolderOrThrow(NoiseGeneratorSettings.OVERWORLD))), RegistrationInfo.BUILT_IN);
        stems.register(LevelStem.NETHER, new LevelStem(types.getHolderOrThrow(BuiltinDimensionTypes.NETHER),
            new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.nether(biomeLookup),
                settings.getHolderOrThrow(NoiseGeneratorSettings.NETHER))), RegistrationInfo.BUILT_IN);
        stems.register(LevelStem.END, new LevelStem(types.getHolderOrThrow(BuiltinDimensionTypes.END),
            new NoiseBasedChunkGenerator(new FixedBiomeSource(biomeLookup.getOrThrow(Biomes.THE_END)),
                settings.getHolderOrThrow(NoiseGeneratorSettings.END))), RegistrationInfo.BUILT_IN);
        return new RegistryAccess.ImmutableRegistryAccess(List.of(noises, biomes, settings, types, stems));
    }

    /** Dimension déclarée pour un niveau (même chemin d'identifiant). */
    public static LevelStem levelStem(RegistryAccess access, ResourceKey<Level> dimension) {
        // levelStem, generator and dimensionType are helpers of this stub and are not members of
        // the game's VanillaRegistries.
        Registry<LevelStem> stems = access.registryOrThrow(Registries.LEVEL_STEM);
        LevelStem stem = stems.get(ResourceKey.create(Registries.LEVEL_STEM, dimension.location()));
        if (stem == null) {
            throw new IllegalArgumentException("Dimension inconnue : " + dimension.location());
        }
        return stem;
    }

    /** Générateur déclaré pour un niveau. */
    public static ChunkGenerator generator(RegistryAccess access, ResourceKey<Level> dimension) {
        return levelStem(access, dimension).generator();
    }

    /** Type de dimension d'un niveau, ou null. */
    public static DimensionType dimensionType(RegistryAccess access, ResourceLocation dimension) {
        Registry<LevelStem> stems = access.registryOrThrow(Registries.LEVEL_STEM);
        LevelStem stem = stems.get(ResourceKey.create(Registries.LEVEL_STEM, dimension));
        Holder<DimensionType> type = stem == null ? null : stem.type();
        return type == null ? null : type.value();
    }
}
