// Stand-in de l'hôte : remplace net.minecraft.world.level.chunk.ChunkGenerator de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Générateur de chunks : biomes, terrain, surface, creusement. */
public abstract class ChunkGenerator {
    /** {type: "minecraft:noise" | ..., ...} d'après le registre CHUNK_GENERATOR. */
    public static final Codec<ChunkGenerator> CODEC = Codec.lazyInitialized(() -> {
        net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator.bootstrapType();
        return BuiltInRegistries.CHUNK_GENERATOR.byNameCodec().dispatch(ChunkGenerator::codec, Function.identity());
    });

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** Étape BIOMES : remplit les biomes du chunk depuis la source. */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        try {
            // Fills biomes on the calling thread and returns an already completed future, where
            // Minecraft schedules this work on its background executor.
            chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
            return CompletableFuture.completedFuture(chunk);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Étape NOISE : le terrain brut. */
    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                                 StructureManager structureManager, ChunkAccess chunk);

    /** Étape SURFACE. */
    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                                      ChunkAccess chunk);

    /** Étape CARVERS. */
    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                                      StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step);

    /** Premier Y libre de la colonne (x, z) d'après le bruit, sans construire le chunk. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
                                      RandomState randomState);

    public abstract int getMinY();

    public abstract int getGenDepth();
}
