// Stand-in de l'hôte : remplace net.minecraft.client.multiplayer.ClientChunkCache de Minecraft 1.21.1 (voir README).
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Chunks reçus du serveur, par position ; le client ne génère ni ne charge rien lui-même. */
public class ClientChunkCache {

    private final ClientLevel level;
    private final Map<Long, ChunkAccess> chunks = new ConcurrentHashMap<>();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** Chunk chargé en (x, z), ou null ({@code load} est sans effet côté client). */
    public ChunkAccess getChunk(int x, int z, boolean load) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    /** Chunk arrivé du réseau. */
    public void put(int x, int z, ChunkAccess chunk) {
        chunks.put(ChunkPos.asLong(x, z), chunk);
    }

    public void drop(int x, int z) {
        chunks.remove(ChunkPos.asLong(x, z));
    }
}
