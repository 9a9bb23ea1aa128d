// Stand-in de l'hôte : remplace net.minecraft.server.level.ChunkHolder de Minecraft 1.21.1 (voir README).
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Suivi d'un chunk chargé ou en génération : position, chunk courant, génération en cours. */
public class ChunkHolder {
    private final ChunkPos pos;
    private volatile ChunkAccess chunk;
    private volatile CompletableFuture<ChunkAccess> fullFuture;

    public ChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** Le chunk le plus avancé connu (proto-chunk en cours ou chunk complet), ou null. */
    public ChunkAccess getLatestChunk() {
        return chunk;
    }

    void setChunk(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    /** Chunk au statut FULL, ou null. */
    public ChunkAccess getFullChunk() {
        ChunkAccess c = chunk;
        return c != null && c.getPersistedStatus().isOrAfter(ChunkStatus.FULL) ? c : null;
    }

    CompletableFuture<ChunkAccess> fullFuture() {
        return fullFuture;
    }

    void setFullFuture(CompletableFuture<ChunkAccess> future) {
        this.fullFuture = future;
    }
}
