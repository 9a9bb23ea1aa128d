package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Mode PRO : salle d'attente des tâches avant dispatch.
 *
 * <p>Une tâche y reste tant que moins de {@link #MIN_NEIGHBORS} de ses 8 voisins ont une
 * heightmap connue (fournie par l'appelant ou trouvée dans {@link DistributedHeightmapCache}),
 * et au plus {@code neighborWaitMaxMs}. Le cache est relu toutes les
 * {@code neighborPollIntervalMs} ; les heightmaps trouvées sont copiées dans la tâche
 * ({@code setNeighborHeightmaps / setNeighborOceanFloor}) avant sa libération.
 *
 * <p>En mode anarchique, ou via {@link #drainAll()}, les tâches sont relâchées tout de suite.
 */
public final class NeighborContextBuffer {

    private static final NeighborContextBuffer INSTANCE = new NeighborContextBuffer();

    public static NeighborContextBuffer getInstance() { return INSTANCE; }

    private NeighborContextBuffer() {}

    /** Voisins connus requis pour dispatcher sans attendre (BUILD CHECK min_neighbors_distrib). */
    static final int MIN_NEIGHBORS = 4;

    /** Tâche en attente + son point de sortie. */
    private record Held(PendingChunkTask task, Consumer<PendingChunkTask> release, long heldAtMs) {}

    private final ConcurrentHashMap<UUID, Held> held = new ConcurrentHashMap<>();

    private ScheduledExecutorService poller;
    private ScheduledFuture<?> pollTask;
    private int pollIntervalMs = -1;

    /** Nombre de tâches actuellement retenues. */
    public int size() {
        return held.size();
    }

    /**
     * Fait passer une tâche par le buffer. Relâchée tout de suite (sur le thread appelant)
     * en mode anarchique ou si assez de voisins sont déjà connus ; sinon retenue.
     */
    void offer(PendingChunkTask task, Consumer<PendingChunkTask> release) {
        LordaTraServerConfig cfg = LordaTraServerConfig.get();
        int known = fillFromCache(task);
        // A task is released at once, on the caller's thread, in three cases: anarchic mode, a max
        // wait of zero or less (waiting disabled), or at least 4 of the 8 neighbours already
        // known.
        if (cfg.isAnarchicGeneration() || cfg.getNeighborWaitMaxMs() <= 0 || known >= MIN_NEIGHBORS) {
            release.accept(task);
            return;
        }
        // poll() measures neighborWaitMaxMs from this timestamp. The poller is only started once a
        // task is actually held.
        held.put(task.getTaskId(), new Held(task, release, System.currentTimeMillis()));
        ensurePoller(cfg.getNeighborPollIntervalMs());
    }

    /** Retire une tâche retenue sans la relâcher (annulation). */
    boolean remove(UUID taskId) {
        return held.remove(taskId) != null;
    }

    /** Relâche immédiatement toutes les tâches retenues ; renvoie leur nombre. */
    int drainAll() {
        // Retrait clé par clé : seule une tâche effectivement retirée ici est relâchée.
        List<Held> all = new ArrayList<>();
        // Removing key by key instead of calling clear() means a task already taken by poll() or
        // remove() comes back null here. Each held task is therefore released by only one path.
        for (UUID id : held.keySet()) {
            Held h = held.remove(id);
            if (h != null) all.add(h);
        }
        for (Held h : all) {
            // Neighbour heightmaps are copied in one last time before the forced release.
            fillFromCache(h.task());
            h.release().accept(h.task());
        }
        if (!all.isEmpty()) {
            LordaTra.LOGGER.info("[NeighborBuffer] {} tâche(s) relâchée(s) immédiatement.", all.size());
        }
        return all.size();
    }

    /** Vide le buffer en relâchant tout, puis arrête le polling (arrêt de l'orchestrateur). */
    synchronized void shutdown() {
        drainAll();
        if (pollTask != null) pollTask.cancel(false);
        pollTask = null;
        pollIntervalMs = -1;
    }

    // ── Polling ───────────────────────────────────────────────────────────────

    private synchronized void ensurePoller(int intervalMs) {
        // The interval is floored at 10 ms. An unchanged interval keeps the running schedule. A
        // new one cancels it and reschedules on the same single daemon thread.
        int interval = Math.max(10, intervalMs);
        if (pollTask != null && interval == pollIntervalMs) return;
        if (poller == null) {
            poller = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "LordaTra-NeighborBuffer");
                t.setDaemon(true);
                return t;
            });
        }
        if (pollTask != null) pollTask.cancel(false);
        pollIntervalMs = interval;
        pollTask = poller.scheduleWithFixedDelay(this::poll, interval, interval, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        try {
            if (held.isEmpty()) return;
            LordaTraServerConfig cfg = LordaTraServerConfig.get();
            if (cfg.isAnarchicGeneration()) {
                drainAll();
                return;
            }
            long now = System.currentTimeMillis();
            long maxWait = cfg.getNeighborWaitMaxMs();
            Iterator<Map.Entry<UUID, Held>> it = held.entrySet().iterator();
            while (it.hasNext()) {
                Held h = it.next().getValue();
                int known = fillFromCache(h.task());
                boolean timedOut = now - h.heldAtMs() >= maxWait;
                // A task that is no longer pending is also taken out and handed to its release
                // consumer, like a ready or timed-out one.
                if (known >= MIN_NEIGHBORS || timedOut || !h.task().isPending()) {
                    if (!held.remove(h.task().getTaskId(), h)) continue;   // déjà retirée (drain, annulation)
                    if (timedOut && known < MIN_NEIGHBORS) {
                        LordaTra.LOGGER.debug("[NeighborBuffer] Tâche ({},{}) relâchée après {} ms avec {} voisin(s) connu(s).",
                                h.task().getChunkPos().x, h.task().getChunkPos().z, now - h.heldAtMs(), known);
                    }
                    h.release().accept(h.task());
                }
            }
            // Interval changes in the config are picked up here, without restarting the buffer.
            if (cfg.getNeighborPollIntervalMs() != pollIntervalMs) ensurePoller(cfg.getNeighborPollIntervalMs());
        } catch (Throwable t) {
            // Catching everything keeps the schedule alive: an exception escaping a
            // scheduleWithFixedDelay task would suppress all later runs.
            LordaTra.LOGGER.warn("[NeighborBuffer] Passe de polling échouée : {}", t.toString());
        }
    }

    /**
     * Complète les heightmaps voisines manquantes de la tâche depuis le cache distribué.
     *
     * @return nombre de voisins (hors centre) dont la surface est connue
     */
    private static int fillFromCache(PendingChunkTask task) {
        ResourceKey<Level> dim = task.getDimension();
        ChunkPos c = task.getChunkPos();
        // Work is done on copies and written back only when something was added, so the arrays the
        // task already holds are not modified in place.
        long[][] hm = copyOf9(task.getNeighborHeightmaps());
        long[][] of = copyOf9(task.getNeighborOceanFloor());
        DistributedHeightmapCache cache = DistributedHeightmapCache.getInstance();
        int known = 0;
        boolean changed = false;
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                if (dX == 0 && dZ == 0) continue;
                // Row-major 3×3 index. For example, dX=-1, dZ=1 gives 2; the centre would be 4 and
                // is skipped.
                int idx = (dX + 1) * 3 + (dZ + 1);
                if (hm[idx] == null) {
                    long[] ws = cache.get(dim, c.x + dX, c.z + dZ);
                    if (ws != null) { hm[idx] = ws; changed = true; }
                }
                if (of[idx] == null) {
                    long[] o = cache.getOceanFloor(dim, c.x + dX, c.z + dZ);
                    if (o != null) { of[idx] = o; changed = true; }
                }
                // Only the surface heightmap counts toward known; ocean floor data is filled in
                // but not counted.
                if (hm[idx] != null) known++;
            }
        }
        if (changed) {
            task.setNeighborHeightmaps(hm);
            task.setNeighborOceanFloor(of);
        }
        return known;
    }

    private static long[][] copyOf9(long[][] src) {
        long[][] out = new long[9][];
        // Shorter input leaves the trailing slots null, meaning unknown; longer input is cut to 9
        // entries.
        if (src != null) System.arraycopy(src, 0, out, 0, Math.min(9, src.length));
        return out;
    }
}
