// Stand-in de l'hôte : remplace net.minecraft.server.level.WorldGenRegion de Minecraft 1.21.1 (voir README).
package net.minecraft.server.level;

import java.util.function.BiFunction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Vue d'un niveau pendant la génération d'un chunk : le chunk central et les voisins en cours de génération,
 * quel que soit leur statut.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;
    private final ChunkStatus status;
    private final BiFunction<Integer, Integer, ChunkAccess> neighbours;

    public WorldGenRegion(ServerLevel level, ChunkAccess center, ChunkStatus status,
                          BiFunction<Integer, Integer, ChunkAccess> neighbours) {
        this.level = level;
        this.center = center;
        this.status = status;
        this.neighbours = neighbours;
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus required, boolean load) {
        ChunkPos c = center.getPos();
        if (x == c.x && z == c.z) {
            return center;
        }
        // The required status and load flag are ignored, and a chunk the function lacks gives
        // null, whereas Minecraft's region checks the status and throws for chunks outside its
        // range.
        return neighbours == null ? null : neighbours.apply(x, z);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public int getHeight() {
        return center.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return center.getMinBuildHeight();
    }
}
