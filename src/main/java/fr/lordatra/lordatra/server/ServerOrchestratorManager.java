package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.handler.ServerPayloadHandler;
import fr.lordatra.lordatra.network.payload.ChunkResultPayload;
import fr.lordatra.lordatra.network.payload.ChunkTaskPayload;
import fr.lordatra.lordatra.network.payload.ServerThrottlePayload;
import fr.lordatra.lordatra.network.payload.TaskCancelPayload;
import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Orchestrateur serveur de la génération distribuée.
 *
 * <h2>Flux d'une demande</h2>
 * <ol>
 *   <li>{@code submitChunkRequest} : le chunk est rattaché à sa grille 3×3 alignée
 *       (centre {@code floorDiv(c,3)*3+1}). Grille déjà en vol → DEDUP GRILLE : le futur
 *       individuel est dérivé du résultat de la grille, sans nouveau dispatch.</li>
 *   <li>Sinon une {@link PendingChunkTask} est créée pour le centre et passe par
 *       {@link NeighborContextBuffer} (mode PRO) avant la file. PRIORITÉ PROXIMITÉ : une tâche à
 *       moins de {@link #PROXIMITY_CHUNKS} chunks d'un joueur passe en tête (offerFirst).</li>
 *   <li>Le thread {@code LordaTra-Orchestrator} (toutes les {@link #DISPATCH_PERIOD_MS} ms) expire
 *       les tâches, puis dispatche dans la limite du débit soutenable des workers
 *       ({@link WorkerRegistry#sustainableConcurrentSent}) : futur via
 *       {@link ServerPayloadHandler#registerPendingTask}, envoi du {@link ChunkTaskPayload}
 *       (bundle complet jusqu'à {@code hasBundleBeenSent}, puis sentinelle {@code {0x01}}).</li>
 *   <li>Résultat : les 9 chunks de la grille sont distribués aux futurs individuels ; ceux que
 *       personne n'attend vont dans {@link PreloadedChunkCache}. Échec/annulation → nouvel essai
 *       (≤ {@link PendingChunkTask#MAX_RETRIES}) puis échec définitif. Expiration →
 *       {@link TaskCancelPayload#fromServer} au worker.</li>
 * </ol>
 */
public final class ServerOrchestratorManager {

    /**
     * volatile because getInstance() reads it without the lock.
     */
    private static volatile ServerOrchestratorManager INSTANCE;

    // ── Réglages ──────────────────────────────────────────────────────────────

    /** Seuil de TP massif (blocs, au carré) : 256 blocs. */
    private static final long TP_RECOVERY_THRESHOLD_SQ = 256L * 256L;
    /** Durée du TP Recovery après activation. */
    private static final long TP_RECOVERY_MS = 15_000L;
    /** Rayon (chunks) autour du joueur en TP Recovery où la génération reste locale. */
    private static final int TP_RECOVERY_RADIUS = 12;
    /** PRIORITÉ PROXIMITÉ : rayon (chunks) de la tête de file. */
    private static final int PROXIMITY_CHUNKS = 5;
    /** Période de la boucle de dispatch. */
    private static final long DISPATCH_PERIOD_MS = 25L;
    /** Fenêtre de débit soutenable (orTimeout 20 s) et plancher de temps moyen de génération. */
    private static final long DISPATCH_WINDOW_MS = 20_000L;
    private static final long FLOOR_AVG_MS = 250L;
    /** Deadline adaptatif : + min(25 s, 4 × avgGen). */
    private static final long MAX_EXTRA_DEADLINE_MS = 25_000L;
    /** Sentinelle « bundle déjà reçu ». */
    private static final byte[] BUNDLE_SENTINEL = {0x01};

    // ── État ──────────────────────────────────────────────────────────────────

    private final WorkerRegistry workerRegistry = new WorkerRegistry();
    private volatile MinecraftServer server;

    /** Toutes les tâches vivantes (en file, retenues ou envoyées). */
    private final ConcurrentHashMap<UUID, PendingChunkTask> tasks = new ConcurrentHashMap<>();
    /** File de dispatch (tête = prioritaire). */
    private final LinkedBlockingDeque<PendingChunkTask> queue = new LinkedBlockingDeque<>();
    /** Grilles en vol : "dim|centre" → tâche du centre. */
    private final ConcurrentHashMap<String, PendingChunkTask> grids = new ConcurrentHashMap<>();
    /** Chunks de chaque grille qu'un appelant attend (taskId → clés ChunkPos). */
    private final ConcurrentHashMap<UUID, Set<Long>> requested = new ConcurrentHashMap<>();
    /** Futur côté réseau (ServerPayloadHandler) de chaque tâche envoyée. */
    private final ConcurrentHashMap<UUID, CompletableFuture<ChunkResultPayload>> wireFutures = new ConcurrentHashMap<>();
    /** TP Recovery : joueur → fin de la fenêtre (ms). */
    private final ConcurrentHashMap<UUID, Long> tpRecoveryUntil = new ConcurrentHashMap<>();
    /** Workers mis en pause (cap atteint) : pour n'envoyer PAUSE/RESUME qu'au changement. */
    private final Set<UUID> throttled = ConcurrentHashMap.newKeySet();

    private final AtomicLong dispatched = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong expired = new AtomicLong();
    private final AtomicLong deduped = new AtomicLong();

    private final ScheduledExecutorService loop;

    private ServerOrchestratorManager() {
        ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "LordaTra-Orchestrator");
            // Daemon, so this thread does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // Cancelled scheduled tasks are removed from the executor's queue at once.
        exec.setRemoveOnCancelPolicy(true);
        this.loop = exec;
        // Fixed delay: ticks never overlap, and the next one starts 25 ms after the previous one
        // ends.
        this.loop.scheduleWithFixedDelay(this::safeDispatchTick, DISPATCH_PERIOD_MS, DISPATCH_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    // ── Cycle de vie ──────────────────────────────────────────────────────────

    public static synchronized void init() {
        // Repeated calls keep the existing instance.
        if (INSTANCE != null) return;
        INSTANCE = new ServerOrchestratorManager();
        LordaTra.LOGGER.info("[Orchestrator] Initialisé (dispatch toutes les {} ms, fenêtre {} s).",
                DISPATCH_PERIOD_MS, DISPATCH_WINDOW_MS / 1000);
    }

    public static synchronized void destroy() {
        ServerOrchestratorManager o = INSTANCE;
        // Clear INSTANCE before cancelling anything, so onWireDone sees INSTANCE != this and fails
        // each task instead of putting it back in the queue.
        INSTANCE = null;
        if (o == null) return;
        // Stop the loop first so no dispatch tick can send new tasks while the live ones are being
        // cancelled.
        o.loop.shutdownNow();
        NeighborContextBuffer.getInstance().shutdown();
        int cancelled = 0;
        for (PendingChunkTask t : new ArrayList<>(o.tasks.values())) {
            CompletableFuture<ChunkResultPayload> wire = o.wireFutures.remove(t.getTaskId());
            // Cancelling runs onWireDone on this thread. That path ends in a failure because
            // INSTANCE is already null.
            if (wire != null) wire.cancel(true);
            t.markFailed("server_stopping");
            cancelled++;
        }
        o.tasks.clear();
        o.queue.clear();
        o.grids.clear();
        o.requested.clear();
        LordaTra.LOGGER.info("[Orchestrator] Détruit — {} tâche(s) annulée(s). Bilan : {} envoyées, {} terminées, {} échouées, {} expirées, {} dédupliquées.",
                cancelled, o.dispatched.get(), o.completed.get(), o.failed.get(), o.expired.get(), o.deduped.get());
    }

    /** Instance courante, ou null hors partie. */
    public static ServerOrchestratorManager getInstance() {
        return INSTANCE;
    }

    public static long getTpRecoveryThresholdSq() {
        return TP_RECOVERY_THRESHOLD_SQ;
    }

    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    // ── Accesseurs ────────────────────────────────────────────────────────────

    public WorkerRegistry getWorkerRegistry() {
        return workerRegistry;
    }

    /** Tâches envoyées à un worker et pas encore revenues. */
    public int getPendingTaskCount() {
        int n = 0;
        // Counts by scanning every live task.
        for (PendingChunkTask t : tasks.values()) if (t.isSent()) n++;
        return n;
    }

    /** Tâches en file de dispatch. */
    public int getQueuedTaskCount() {
        return queue.size();
    }

    /** Vue en lecture seule de toutes les tâches vivantes. */
    public Map<UUID, PendingChunkTask> getPendingTasks() {
        // A live view: it reflects later changes and is not a snapshot.
        return Collections.unmodifiableMap(tasks);
    }

    /** Relâche immédiatement les tâches retenues par le buffer voisins. */
    public void drainNeighborBuffer() {
        int n = NeighborContextBuffer.getInstance().drainAll();
        LordaTra.LOGGER.info("[Orchestrator] Buffer voisins vidé : {} tâche(s) passée(s) en file.", n);
    }

    // ── Workers ───────────────────────────────────────────────────────────────

    public void onWorkerCapacityUpdate(UUID playerId, WorkerCapacityPayload payload) {
        boolean accepted = workerRegistry.updateCapacity(playerId, payload);
        if (!accepted) {
            // add() is true only on the first refusal, so PAUSE is sent once per transition.
            // RESUME goes only to a worker that was paused.
            if (throttled.add(playerId)) sendThrottle(playerId, ServerThrottlePayload.PAUSE);
        } else if (throttled.remove(playerId)) {
            sendThrottle(playerId, ServerThrottlePayload.RESUME);
        }
    }

    public void onWorkerDisconnect(UUID playerId) {
        workerRegistry.removeWorker(playerId);
        throttled.remove(playerId);
        tpRecoveryUntil.remove(playerId);
        int requeued = 0;
        for (PendingChunkTask t : tasks.values()) {
            // Only tasks already sent to this worker are affected; queued tasks stay for other
            // workers.
            if (t.isSent() && playerId.equals(t.getAssignedWorker())) {
                CompletableFuture<ChunkResultPayload> wire = wireFutures.remove(t.getTaskId());
                if (wire != null) wire.cancel(true);   // → retryOrFail via onWireDone
                requeued++;
            }
        }
        if (requeued > 0) {
            LordaTra.LOGGER.info("[Orchestrator] Worker {} parti — {} tâche(s) en vol remise(s) en file.", playerId, requeued);
        }
    }

    private void sendThrottle(UUID playerId, int signal) {
        MinecraftServer s = server;
        if (s == null) return;
        ServerPlayer p = s.getPlayerList().getPlayer(playerId);
        if (p == null) return;
        try {
            PacketDistributor.sendToPlayer(p, new ServerThrottlePayload(signal));
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[Orchestrator] server_throttle non envoyé à {} : {}", playerId, t.toString());
        }
    }

    // ── TP Recovery ───────────────────────────────────────────────────────────

    public void activateTpRecovery(UUID playerId) {
        tpRecoveryUntil.put(playerId, System.currentTimeMillis() + TP_RECOVERY_MS);
        // Les préchargements demandés par ce joueur ne servent plus : ils sont retirés de la file.
        int dropped = 0;
        // Iterate a copy. remove() returning true ensures the dispatch thread has not just polled
        // the task.
        for (PendingChunkTask t : new ArrayList<>(queue)) {
            if (t.isPreload() && playerId.equals(t.getRequesterPlayerId()) && queue.remove(t)) {
                failTask(t, "tp_recovery");
                dropped++;
            }
        }
        LordaTra.LOGGER.info("[Orchestrator] TP Recovery actif {} s pour {} ({} préchargement(s) abandonné(s)).",
                TP_RECOVERY_MS / 1000, playerId, dropped);
    }

    public void onPlayerChangeDimension(UUID playerId, ResourceKey<Level> from, ResourceKey<Level> to) {
        int dropped = 0;
        for (PendingChunkTask t : new ArrayList<>(queue)) {
            if (t.isPreload() && playerId.equals(t.getRequesterPlayerId())
                    && t.getDimension().equals(from) && queue.remove(t)) {
                failTask(t, "dimension_change");
                dropped++;
            }
        }
        // This also drops this player's remaining queued preloads in every dimension. The count
        // above covers only the old dimension.
        activateTpRecovery(playerId);
        LordaTra.LOGGER.info("[Orchestrator] {} : {} → {} — {} préchargement(s) de l'ancienne dimension abandonné(s).",
                playerId, from.location(), to.location(), dropped);
    }

    /**
     * true si un joueur en TP Recovery se trouve dans {@code dim} à moins de
     * {@link #TP_RECOVERY_RADIUS} chunks de {@code pos} : la génération doit rester locale.
     */
    boolean isTpRecoveryActive(ResourceKey<Level> dim, ChunkPos pos) {
        if (tpRecoveryUntil.isEmpty()) return false;
        MinecraftServer s = server;
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Long> e : tpRecoveryUntil.entrySet()) {
            // Expired windows are pruned lazily. The two-argument remove keeps an entry renewed
            // meanwhile with a new end time.
            if (e.getValue() < now) { tpRecoveryUntil.remove(e.getKey(), e.getValue()); continue; }
            // Without a server to locate players, any active window counts, so generation stays
            // local.
            if (s == null) return true;
            ServerPlayer p = s.getPlayerList().getPlayer(e.getKey());
            if (p == null || !p.level().dimension().equals(dim)) continue;
            ChunkPos pp = p.chunkPosition();
            // Chebyshev distance, so the local zone is a 25×25-chunk square around the player.
            if (Math.max(Math.abs(pp.x - pos.x), Math.abs(pp.z - pos.z)) <= TP_RECOVERY_RADIUS) return true;
        }
        return false;
    }

    // ── Soumission ────────────────────────────────────────────────────────────

    /** Demande de génération distribuée (préchargeur, générateur). */
    public CompletableFuture<ChunkResultPayload> submitChunkRequest(
            ChunkPos pos, ResourceKey<Level> dimension, long seed,
            ResourceLocation noiseKey, byte[] noiseNbt, ResourceLocation biomeKey,
            long[][] neighborHeightmaps, long[][] neighborOceanFloor, boolean isPreload) {
        return submit(pos, dimension, seed, noiseKey, noiseNbt, biomeKey,
                neighborHeightmaps, neighborOceanFloor, isPreload, null, false);
    }

    /**
     * Demande urgente pour un joueur (portail) : résultat déposé dans {@link PreloadedChunkCache},
     * où le générateur le consommera.
     */
    public CompletableFuture<ChunkResultPayload> submitChunkRequest(
            ChunkPos pos, ResourceKey<Level> dimension, long seed,
            ResourceLocation noiseKey, byte[] noiseNbt, ResourceLocation biomeKey,
            long[][] neighborHeightmaps, long[][] neighborOceanFloor,
            ServerPlayer requester, boolean urgent) {
        CompletableFuture<ChunkResultPayload> f = submit(pos, dimension, seed, noiseKey, noiseNbt, biomeKey,
                neighborHeightmaps, neighborOceanFloor, true,
                requester != null ? requester.getUUID() : null, urgent);
        // The cache holds the future itself, before it completes.
        PreloadedChunkCache.getInstance().put(dimension, pos, f);
        return f;
    }

    private CompletableFuture<ChunkResultPayload> submit(
            ChunkPos pos, ResourceKey<Level> dimension, long seed,
            ResourceLocation noiseKey, byte[] noiseNbt, ResourceLocation biomeKey,
            long[][] neighborHeightmaps, long[][] neighborOceanFloor,
            boolean isPreload, UUID requesterId, boolean urgent) {
        // No task is created without a bundle; the caller gets an already-failed future.
        if (noiseNbt == null || noiseNbt.length == 0) {
            return CompletableFuture.failedFuture(new IllegalStateException("bundle de bruit absent"));
        }
        ChunkPos centre = gridCentre(pos);
        // The key combines dimension and packed centre, so the same centre in two dimensions is
        // two grids.
        String gridKey = dimension.location() + "|" + centre.toLong();

        PendingChunkTask task;
        boolean created = false;
        // Lookup, creation and the requested-chunk record happen under one lock. Two concurrent
        // requests for the same grid therefore never create two tasks.
        synchronized (grids) {
            task = grids.get(gridKey);
            // A finished or failed task can still sit in grids until onGridDone runs. A new
            // request then replaces it with a fresh task.
            if (task == null || task.isFailed() || task.isCompleted()) {
                // Les hints de voisinage de l'appelant ne valent que pour le centre de la grille.
                boolean aligned = pos.equals(centre);
                task = new PendingChunkTask(UUID.randomUUID(), centre, dimension, seed, noiseKey, noiseNbt,
                        biomeKeyFor(dimension, biomeKey),
                        aligned ? neighborHeightmaps : null,
                        aligned ? neighborOceanFloor : null);
                if (isPreload) task.markPreload();
                if (requesterId != null) task.setRequester(requesterId);
                grids.put(gridKey, task);
                tasks.put(task.getTaskId(), task);
                created = true;
            } else {
                deduped.incrementAndGet();
            }
            // Record the exact chunk asked for, so onGridDone leaves it out of the preload cache.
            requested.computeIfAbsent(task.getTaskId(), k -> ConcurrentHashMap.newKeySet()).add(pos.toLong());
        }

        PendingChunkTask t = task;
        if (created) {
            // Register the cleanup before offering to the buffer, so grids, tasks and requested
            // are freed whatever the outcome.
            t.getResultFuture().whenComplete((r, ex) -> onGridDone(t, gridKey, r, ex));
            NeighborContextBuffer.getInstance().offer(t, ready -> enqueue(ready, urgent));
        } else if (!isPreload || urgent) {
            // Une demande non-préchargement pour une grille encore en file la remonte en tête.
            if (t.isPending() && queue.remove(t)) queue.offerFirst(t);
        }
        // thenApply hands each caller its own dependent future. A caller cancelling it does not
        // cancel the shared grid future.
        if (pos.equals(centre)) return t.getResultFuture().thenApply(r -> r);
        // If the grid result lacks this chunk, extractChunk throws and this caller's future
        // completes exceptionally.
        return t.getResultFuture().thenApply(r -> extractChunk(r, pos));
    }

    /** Centre de la grille 3×3 alignée contenant {@code pos}. */
    static ChunkPos gridCentre(ChunkPos pos) {
        // floorDiv keeps grids aligned for negative coordinates. x = 4 gives 1*3+1 = 4 (grid
        // 3..5), and x = -1 gives -1*3+1 = -2 (grid -3..-1).
        return new ChunkPos(Math.floorDiv(pos.x, 3) * 3 + 1, Math.floorDiv(pos.z, 3) * 3 + 1);
    }

    /** Biome de repli par dimension quand l'appelant ne donne que la valeur par défaut. */
    private static ResourceLocation biomeKeyFor(ResourceKey<Level> dim, ResourceLocation given) {
        // plains counts as the default value and is replaced per dimension.
        boolean generic = given == null || given.toString().equals("minecraft:plains");
        if (!generic) return given;
        if (dim.equals(Level.NETHER)) return ResourceLocation.parse("minecraft:nether_wastes");
        if (dim.equals(Level.END)) return ResourceLocation.parse("minecraft:the_end");
        return ResourceLocation.parse("minecraft:plains");
    }

    /** File de dispatch : tête si la tâche est urgente ou proche d'un joueur. */
    private void enqueue(PendingChunkTask task, boolean urgent) {
        if (task.isFailed() || task.isCompleted()) return;
        if (urgent || isNearPlayer(task.getDimension(), task.getChunkPos())) queue.offerFirst(task);
        else queue.offerLast(task);
    }

    private boolean isNearPlayer(ResourceKey<Level> dim, ChunkPos pos) {
        MinecraftServer s = server;
        if (s == null) return false;
        try {
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                if (!p.level().dimension().equals(dim)) continue;
                ChunkPos pp = p.chunkPosition();
                // The task position is the grid centre, up to one chunk from any chunk of its
                // grid, hence the extra 1. Chebyshev distance 6 is a 13×13 square.
                if (Math.max(Math.abs(pp.x - pos.x), Math.abs(pp.z - pos.z)) <= PROXIMITY_CHUNKS + 1) return true;
            }
        } catch (Throwable ignored) {
            // Liste des joueurs modifiée pendant la lecture : pas de priorité ce coup-ci.
        }
        return false;
    }

    // ── Boucle de dispatch ────────────────────────────────────────────────────

    private void safeDispatchTick() {
        // Catching everything keeps the fixed-delay schedule alive; an escaping exception would
        // cancel all later runs.
        try {
            expireTasks();
            dispatch();
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[Orchestrator] Boucle de dispatch : {}", t.toString());
        }
    }

    private void expireTasks() {
        for (PendingChunkTask t : tasks.values()) {
            if (!t.isExpired()) continue;
            // The worker is told to stop. Cancelling the wire then lets onWireDone choose between
            // retry and final failure.
            if (t.isSent()) {
                expired.incrementAndGet();
                UUID worker = t.getAssignedWorker();
                sendCancel(worker, t.getTaskId(), "deadline_expired_server");
                CompletableFuture<ChunkResultPayload> wire = wireFutures.remove(t.getTaskId());
                if (wire != null) wire.cancel(true);   // → onWireDone : nouvel essai ou échec
            } else if (t.isPending()) {
                // A pending task may be in the queue or still held by the neighbour buffer; remove
                // it from both.
                queue.remove(t);
                NeighborContextBuffer.getInstance().remove(t.getTaskId());
                expired.incrementAndGet();
                failTask(t, "queue_deadline");
            }
        }
    }

    private void dispatch() {
        // With no workers, tasks stay queued until their deadline expires them.
        if (queue.isEmpty() || workerRegistry.workerCount() == 0) return;
        // Capacity is computed once per tick; at most this many tasks leave the queue.
        int room = workerRegistry.sustainableConcurrentSent(DISPATCH_WINDOW_MS, FLOOR_AVG_MS);
        while (room-- > 0) {
            PendingChunkTask task = queue.pollFirst();
            if (task == null) return;
            // The queue can hold entries that are no longer pending (failed, sent); they are
            // dropped here.
            if (!task.isPending()) continue;
            Optional<UUID> worker = workerRegistry.selectFairWorker(task.getDimension().location());
            if (worker.isEmpty()) {
                // No worker for this dimension: put the task back at the head to keep its place,
                // and wait for the next tick.
                queue.offerFirst(task);
                return;
            }
            if (!send(task, worker.get())) {
                queue.offerFirst(task);
                return;
            }
            // The task is pending again only if the send failed and onWireDone re-queued it. Stop
            // this tick so the same task is not picked straight back up.
            if (task.isPending()) return;   // envoi échoué, remise en file par onWireDone : nouvel essai au tick suivant
        }
    }

    private boolean send(PendingChunkTask task, UUID workerId) {
        MinecraftServer s = server;
        ServerPlayer player = s != null ? s.getPlayerList().getPlayer(workerId) : null;
        // The player is gone, so forget the worker. Returning false puts the task back.
        if (player == null) {
            workerRegistry.removeWorker(workerId);
            return false;
        }
        ResourceLocation noiseKey = task.getNoiseSettingsKey();
        byte[] bundle = task.getNoiseSettingsNbt();
        // A worker that already has this noise bundle receives only the one-byte sentinel.
        boolean sentinel = workerRegistry.hasBundleBeenSent(workerId, noiseKey);
        long avg = workerRegistry.getAvgGenerationMs(workerId);
        // Extra deadline is min(25000, 4 × avg), with a negative average clamped to 0. An avg of
        // 2000 ms gives 8000 ms, and 10000 ms is capped at 25000 ms.
        task.markSent(workerId, Math.min(MAX_EXTRA_DEADLINE_MS, 4L * Math.max(0L, avg)));
        workerRegistry.incrementAssigned(workerId);

        ChunkPos c = task.getChunkPos();
        ChunkTaskPayload payload = new ChunkTaskPayload(
                task.getTaskId(), c.x, c.z, task.getSeed(),
                task.getDimension().location(), noiseKey,
                sentinel ? BUNDLE_SENTINEL : bundle,
                task.getBiomeKey(), task.getDeadlineMs(),
                true,
                task.getNeighborHeightmaps(), task.getNeighborOceanFloor(),
                neighborChunkData(task.getDimension(), c),
                false);

        // Le futur réseau est enregistré AVANT l'envoi : le résultat peut revenir très vite.
        CompletableFuture<ChunkResultPayload> wire = ServerPayloadHandler.registerPendingTask(task.getTaskId());
        wireFutures.put(task.getTaskId(), wire);
        // If the wire future is already done, this callback runs immediately on the dispatch
        // thread.
        wire.whenComplete((r, ex) -> onWireDone(task, workerId, wire, r, ex));
        try {
            PacketDistributor.sendToPlayer(player, payload);
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[Orchestrator] Envoi chunk_task à {} échoué : {}", workerId, t.toString());
            wire.cancel(true);
            // Return true even though nothing was sent: cancel(true) has already run onWireDone,
            // which retried and put the task back at the head. Returning false would make
            // dispatch() queue it a second time.
            return true;
        }
        // Mark the bundle only after a send that did not throw, and only when the full bundle went
        // out.
        if (!sentinel) workerRegistry.markBundleSent(workerId, noiseKey);
        dispatched.incrementAndGet();
        LordaTra.LOGGER.debug("[Orchestrator] Grille ({},{}) dim={} → worker {} ({}, deadline {} ms).",
                c.x, c.z, task.getDimension().location(), workerId,
                sentinel ? "sentinelle" : "bundle " + bundle.length + " o", task.getDeadlineMs() - System.currentTimeMillis());
        return true;
    }

    /** Données 3D des voisins déjà injectés (même layout que les heightmaps : {@code (dX+1)*3+(dZ+1)}). */
    private static byte[][] neighborChunkData(ResourceKey<Level> dim, ChunkPos c) {
        DistributedChunkDataCache cache = DistributedChunkDataCache.getInstance();
        byte[][] out = new byte[9][];
        boolean any = false;
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                if (dX == 0 && dZ == 0) continue;
                byte[] d = cache.get(dim, c.x + dX, c.z + dZ);
                // Oversized neighbour data is left out and its slot stays null.
                if (d != null && d.length <= ChunkTaskPayload.MAX_NEIGHBOR_CHUNK_BYTES) {
                    // Index example: dX = -1, dZ = 1 gives 0*3+2 = 2. The centre slot 4 always
                    // stays null.
                    out[(dX + 1) * 3 + (dZ + 1)] = d;
                    any = true;
                }
            }
        }
        // null rather than an all-null array when no neighbour is cached.
        return any ? out : null;
    }

    private void sendCancel(UUID workerId, UUID taskId, String reason) {
        MinecraftServer s = server;
        if (s == null || workerId == null) return;
        ServerPlayer p = s.getPlayerList().getPlayer(workerId);
        if (p == null) return;
        try {
            PacketDistributor.sendToPlayer(p, TaskCancelPayload.fromServer(taskId, reason));
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[Orchestrator] task_cancel non envoyé : {}", t.toString());
        }
    }

    // ── Retours ───────────────────────────────────────────────────────────────

    private void onWireDone(PendingChunkTask task, UUID workerId, CompletableFuture<ChunkResultPayload> wire,
                            ChunkResultPayload result, Throwable ex) {
        // Two-argument remove only drops the entry if it still holds this wire. A future from a
        // later send of the same task is kept.
        wireFutures.remove(task.getTaskId(), wire);
        // Always balances the incrementAssigned done in send, whatever the outcome.
        workerRegistry.decrementAssigned(workerId);
        if (ex == null && result != null) {
            task.markCompleted();
            completed.incrementAndGet();
            task.getResultFuture().complete(result);
            return;
        }
        // Already finalised elsewhere (destroy, queue expiry, failTask), so no retry.
        if (task.isCompleted() || task.isFailed()) return;
        if (INSTANCE != this) { failTask(task, "orchestrator_destroyed"); return; }
        if (task.tryRetry()) {
            LordaTra.LOGGER.debug("[Orchestrator] Grille ({},{}) : nouvel essai {} / {}.",
                    task.getChunkPos().x, task.getChunkPos().z, task.getRetryCount(), PendingChunkTask.MAX_RETRIES);
            // Retries go to the head so they are not starved behind newer work.
            queue.offerFirst(task);
        } else {
            failTask(task, "max_retries_exceeded");
        }
    }

    private void failTask(PendingChunkTask task, String reason) {
        failed.incrementAndGet();
        task.markFailed(reason);   // annule le futur → les appelants retombent en local
        tasks.remove(task.getTaskId());
        LordaTra.LOGGER.debug("[Orchestrator] Tâche ({},{}) abandonnée : {}.",
                task.getChunkPos().x, task.getChunkPos().z, reason);
    }

    /** Fin d'une grille : libère l'entrée et dépose les chunks que personne n'attend dans le cache. */
    private void onGridDone(PendingChunkTask task, String gridKey, ChunkResultPayload r, Throwable ex) {
        // Conditional remove: after a failure, submit may already have put a newer task under this
        // key.
        grids.remove(gridKey, task);
        tasks.remove(task.getTaskId());
        Set<Long> wanted = requested.remove(task.getTaskId());
        if (ex != null || r == null) return;
        ChunkResultPayload.ExtraChunk[] extras = r.extraChunks();
        // A result not in grid mode has no extra chunks to cache.
        if (!r.gridMode() || extras == null) return;
        PreloadedChunkCache cache = PreloadedChunkCache.getInstance();
        for (ChunkResultPayload.ExtraChunk ec : extras) {
            long k = ChunkPos.asLong(ec.cx(), ec.cz());
            // Chunks a caller asked for are delivered through the futures built in submit, not
            // through the cache.
            if (wanted != null && wanted.contains(k)) continue;
            ChunkPos p = new ChunkPos(ec.cx(), ec.cz());
            cache.put(task.getDimension(), p, CompletableFuture.completedFuture(extractChunk(r, p)));
        }
    }

    /** Résultat individuel d'un chunk de la grille (centre ou extraChunk). */
    private static ChunkResultPayload extractChunk(ChunkResultPayload r, ChunkPos pos) {
        // The centre gets the full result, extra chunks included.
        if (r.chunkX() == pos.x && r.chunkZ() == pos.z) return r;
        if (r.extraChunks() != null) {
            for (ChunkResultPayload.ExtraChunk ec : r.extraChunks()) {
                if (ec.cx() == pos.x && ec.cz() == pos.z) {
                    // An extra chunk is rebuilt as a single, non-grid result with no extra chunks.
                    return new ChunkResultPayload(r.taskId(), pos.x, pos.z, r.dimensionId(), r.generationMs(),
                            ec.data(), false, null, r.recipeHash());
                }
            }
        }
        throw new CompletionException(new IllegalStateException(
                "chunk (" + pos.x + "," + pos.z + ") absent de la grille (" + r.chunkX() + "," + r.chunkZ() + ")"));
    }
}
