// Stand-in de l'hôte : remplace net.minecraft.server.level.ServerLevel de Minecraft 1.21.1 (voir README).
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Niveau du serveur : ses chunks (par sa {@link ServerChunkCache}), ses joueurs, sa graine. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerChunkCache chunkSource;
    private BlockPos sharedSpawnPos;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed) {
        super(dimension, generator.getMinY(), generator.getGenDepth(), false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(x, z, status, load);
    }

    /** Point d'apparition : colonne (0, 0), au-dessus du sol généré. */
    public BlockPos getSharedSpawnPos() {
        // This stub works the spawn out once from the surface at column (0, 0) and caches it.
        // Minecraft instead returns the spawn position stored in the level data.
        if (sharedSpawnPos == null) {
            getChunk(0, 0);
            sharedSpawnPos = new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        }
        return sharedSpawnPos;
    }

    /** Un tick du niveau : LevelTickEvent.Pre, temps de jeu, chargement des chunks demandés, LevelTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        advanceGameTime();
        chunkSource.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    /** Pose un bloc ; les clients qui ont ce chunk reçoivent le nouvel état. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        boolean changed = super.setBlock(pos, state, flags);
        if (changed && server.getConnection() != null) {
            server.getConnection().blockChanged(this, pos, state);
        }
        return changed;
    }

    /**
     * Explosion de rayon {@code radius} : les blocs non vides de la sphère sont proposés par
     * {@link ExplosionEvent.Detonate} (les abonnés peuvent retirer des positions), puis deviennent air.
     */
    public List<BlockPos> explode(BlockPos center, int radius) {
        // Every non-air block inside the sphere is cleared here, bedrock included. Minecraft casts
        // rays and weighs each block's blast resistance.
        List<BlockPos> affected = new java.util.ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos p = center.offset(dx, dy, dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !getBlockState(p).isAir()) {
                        affected.add(p);
                    }
                }
            }
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, affected));
        for (BlockPos p : affected) {
            setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        return affected;
    }

    /** Arrête les fils de génération du niveau. */
    public void close() {
        chunkSource.close();
    }
}
