// Stand-in de l'hôte : remplace net.minecraft.world.level.biome.BiomeResolver de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Donne le biome d'une position « quart » (bloc / 4). */
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
