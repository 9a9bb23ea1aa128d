// Stand-in de l'hôte : remplace net.minecraft.world.level.LevelAccessor de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** Lecture / écriture de blocs à travers les chunks d'un niveau. */
public interface LevelAccessor extends LevelHeightAccessor, BlockGetter {
    /** Chunk au statut voulu ; null si absent et {@code load} faux. */
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    boolean isClientSide();

    default ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, true);
    }

    default ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        return getChunk(x, z, status, true);
    }

    default boolean hasChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    default BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives air, not Minecraft's void air, and an unloaded chunk
        // reads as air instead of being loaded.
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        if (chunk == null) {
            return false;
        }
        // Flags are ignored, so there are no neighbour updates or client notice, unlike Minecraft.
        chunk.setBlockState(pos, state, false);
        return true;
    }

    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return setBlock(pos, state, flags);
    }

    default boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Hauteur de la heightmap (premier Y libre au-dessus de la colonne). */
    default int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        // A missing chunk gives null here, where Minecraft falls back to an uncached biome.
        ChunkAccess chunk = getChunk(quartX >> 2, quartZ >> 2, ChunkStatus.BIOMES, false);
        return chunk == null ? null : chunk.getNoiseBiome(quartX, quartY, quartZ);
    }

    default Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }
}
