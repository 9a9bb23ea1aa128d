// Stand-in de l'hôte : remplace net.neoforged.neoforge.event.level.ChunkEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Chargement ou déchargement d'un chunk dans un niveau. */
public abstract class ChunkEvent extends LevelEvent {

    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, LevelAccessor level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    public static class Load extends ChunkEvent {

        /**
         * This stub drops newChunk, unlike NeoForge, whose Load keeps it for isNewChunk().
         */
        public Load(ChunkAccess chunk, LevelAccessor level, boolean newChunk) {
            super(chunk, level);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }
}
