// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.WorldGenerationContext de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Plage verticale effective de la génération (celle du générateur bornée par celle du niveau). */
public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
        this.minY = Math.max(level.getMinBuildHeight(), generator.getMinY());
        this.height = Math.min(level.getHeight(), generator.getGenDepth());
    }
}
