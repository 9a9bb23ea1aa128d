// Stand-in de l'hôte : remplace net.minecraft.core.registries.BuiltInRegistries de Minecraft 1.21.1 (voir README).
package net.minecraft.core.registries;

import com.mojang.serialization.Lifecycle;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.material.Fluid;

/** Registres statiques du jeu ; leur contenu (blocs, fluides, types) est inscrit par les classes qui le déclarent. */
public final class BuiltInRegistries {

    public static final DefaultedRegistry<Block> BLOCK =
        new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK, Lifecycle.stable());
    public static final DefaultedRegistry<Fluid> FLUID =
        new DefaultedMappedRegistry<>("minecraft:empty", Registries.FLUID, Lifecycle.stable());
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR =
        new MappedRegistry<>(Registries.CHUNK_GENERATOR, Lifecycle.stable());
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE =
        new MappedRegistry<>(Registries.BIOME_SOURCE, Lifecycle.stable());
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE =
        new MappedRegistry<>(Registries.DENSITY_FUNCTION_TYPE, Lifecycle.stable());

    static {
        // Blocs et fluides s'inscrivent à l'initialisation de leur classe (voir Blocks / Fluids).
        net.minecraft.world.level.block.Blocks.bootstrap();
        net.minecraft.world.level.material.Fluids.bootstrap();
    }
}
