// Stand-in de l'hôte : remplace net.minecraft.world.level.chunk.LevelChunk de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** Chunk complet, rattaché à un niveau. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    /** Chunk vide (côté client, avant réception des données). */
    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME), null);
        this.level = level;
        setPersistedStatus(ChunkStatus.FULL);
    }

    /** Chunk complet tiré d'un ProtoChunk généré : mêmes sections et heightmaps. */
    public LevelChunk(Level level, ProtoChunk proto) {
        super(proto.getPos(), level, proto.biomeRegistry(), proto.getSections());
        this.level = level;
        for (var e : proto.getHeightmaps()) {
            setHeightmap(e.getKey(), e.getValue().getRawData());
        }
        Heightmap.primeHeightmaps(this, java.util.EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
        setPersistedStatus(ChunkStatus.FULL);
    }
}
