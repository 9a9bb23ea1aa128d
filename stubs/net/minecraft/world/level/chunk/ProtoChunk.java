// Stand-in de l'hôte : remplace net.minecraft.world.level.chunk.ProtoChunk de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.chunk;

import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.blending.BlendingData;

/** Chunk en cours de génération. */
public class ProtoChunk extends ChunkAccess {

    /**
     * upgradeData and blendingData are dropped here, while the game's ProtoChunk stores both.
     */
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
                      Registry<Biome> biomeRegistry, BlendingData blendingData) {
        this(pos, upgradeData, null, heightAccessor, biomeRegistry, blendingData);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections,
                      LevelHeightAccessor heightAccessor, Registry<Biome> biomeRegistry, BlendingData blendingData) {
        super(pos, heightAccessor, biomeRegistry, sections);
    }
}
