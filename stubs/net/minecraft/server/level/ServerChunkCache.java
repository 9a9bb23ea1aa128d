// Stand-in de l'hôte : remplace net.minecraft.server.level.ServerChunkCache de Minecraft 1.21.1 (voir README).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.fml.loading.MixinWeaver;

/**
 * Source de chunks du serveur : tient un {@link ChunkMap} (lu par réflexion), les tickets de région et les
 * zones des joueurs ; à chaque tick lance le chargement (disque ou génération) de ce qui est demandé ; les chunks
 * chargés restent en mémoire et {@link #save} les enregistre.
 */
public class ServerChunkCache {
    /** Chunks lancés en génération au plus par tick. */
    private static final int LAUNCHES_PER_TICK = 16;

    private final ServerLevel level;
    /** Cherché par type par GeneratorInjector. */
    final ChunkMap chunkMap;
    private final List<Ticket<?>> tickets = new ArrayList<>();
    /**
     * The view distance is fixed at 4 here, whereas Minecraft takes it from the server settings.
     */
    private int viewDistance = 4;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, generator);
    }

    /** Le générateur courant, lu à travers la WorldGenContext du ChunkMap. */
    public ChunkGenerator getGenerator() {
        return chunkMap.generator();
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /** Chunk complet déjà chargé, sans rien charger ; null sinon. */
    public ChunkAccess getChunkNow(int x, int z) {
        return chunkMap.getFullChunkNow(x, z);
    }

    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }

    /**
     * Chunk au statut voulu. Avec {@code load}, génère et attend ; sur le fil du serveur, l'attente exécute
     * les tâches en file (dont la promotion FULL), comme le ferait la boucle du serveur.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess now = chunkMap.getLatestChunkAt(x, z);
        if (now != null && now.getPersistedStatus().isOrAfter(status)) {
            return now;
        }
        if (!load) {
            return null;
        }
        CompletableFuture<?> future = getChunkFuture(x, z, status, true);
        MinecraftServer server = level.getServer();
        if (server.isSameThread()) {
            server.managedBlock(future::isDone);
        }
        Object result = future.join();
        return (ChunkAccess) result;
    }

    /**
     * Chunk (x, z) jusqu'au statut demandé, chargé ou généré par le ChunkMap. Cible du mixin
     * {@code ServerChunkCacheMixin} (HEAD).
     */
    public CompletableFuture<?> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        // The load flag is ignored, so the chunk is always scheduled, unlike Minecraft, which
        // loads nothing when load is false.
        MixinWeaver.head(this, "getChunkFuture", new CallbackInfoReturnable<>("getChunkFuture", false), x, z, status, load);
        return chunkMap.scheduleChunk(x, z, status);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        synchronized (tickets) {
            tickets.add(new Ticket<>(type, pos, radius, value, level.getGameTime()));
        }
    }

    /** Un tick : tickets expirés retirés, zones voulues (tickets, joueurs) lancées en génération. */
    public void tick() {
        // Chunks that leave every ticket and player area stay loaded here, whereas Minecraft
        // unloads them.
        long now = level.getGameTime();
        Set<Long> wanted = new HashSet<>();
        synchronized (tickets) {
            for (Iterator<Ticket<?>> it = tickets.iterator(); it.hasNext(); ) {
                Ticket<?> t = it.next();
                long timeout = t.type.timeout();
                if (timeout > 0 && now - t.createdAt >= timeout) {
                    it.remove();
                    continue;
                }
                addArea(wanted, t.pos.x, t.pos.z, t.radius);
            }
        }
        for (ServerPlayer player : level.players()) {
            ChunkPos p = player.chunkPosition();
            addArea(wanted, p.x, p.z, viewDistance);
        }
        int launched = 0;
        for (long key : wanted) {
            if (launched >= LAUNCHES_PER_TICK) {
                break;
            }
            ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(key);
            if (holder == null || holder.fullFuture() == null) {
                chunkMap.scheduleChunk(ChunkPos.getX(key), ChunkPos.getZ(key), ChunkStatus.FULL);
                launched++;
            }
        }
    }

    private static void addArea(Set<Long> out, int cx, int cz, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                out.add(ChunkPos.asLong(cx + dx, cz + dz));
            }
        }
    }

    /** Enregistre les chunks modifiés dans le dossier du monde. */
    public boolean save(boolean flush) {
        // The flush argument is ignored here.
        return chunkMap.save();
    }

    void close() {
        chunkMap.close();
    }

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value, long createdAt) {
    }
}
