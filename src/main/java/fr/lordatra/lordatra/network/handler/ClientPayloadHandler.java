package fr.lordatra.lordatra.network.handler;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.ClientChunkWorker;
import fr.lordatra.lordatra.client.LordaTraConfig;
import fr.lordatra.lordatra.network.payload.ChunkResultPayload;
import fr.lordatra.lordatra.network.payload.ChunkTaskPayload;
import fr.lordatra.lordatra.network.payload.SafeDistancePayload;
import fr.lordatra.lordatra.network.payload.ServerThrottlePayload;
import fr.lordatra.lordatra.network.payload.TaskCancelPayload;
import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;
import fr.lordatra.lordatra.util.RecipeFingerprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Gère côté client les paquets réseau entrants (S2C) et sortants (C2S).
 *
 * <h3>Thread pool</h3>
 * <p>The pool also acts as the receiver-side capacity gate: when {@link #BUSY_COUNT} reaches
 * the pool size plus {@link #QUEUE_BUFFER}, new tasks are immediately cancelled so the server
 * can reassign them.
 *
 * <h3>Anti-zombie mechanisms</h3>
 * <ul>
 *   <li>{@link ChunkTaskPayload#isExpired()} checked twice: on arrival and inside the worker.</li>
 *   <li>Capacity full → {@link TaskCancelPayload#fromClient} sent, server slot freed instantly.</li>
 *   <li>{@link TaskCancelPayload} received → running task cancelled, slot freed instantly.</li>
 *   <li>{@link CompletableFuture#whenComplete} sends cancel on unexpected exceptions.</li>
 *   <li>{@link #IN_FLIGHT} map allows forced cancellation of all tasks via {@link #shutdown()}.</li>
 * </ul>
 */
public final class ClientPayloadHandler {

    private ClientPayloadHandler() {}

    // =========================================================================
    //  Thread pool
    // =========================================================================

    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

    /** File d'attente courte entre les threads CPU et le réseau. */
    private static final int QUEUE_BUFFER =
            Math.max(2, Math.min(2, LordaTraConfig.get().getEffectiveThreadCount() / 2));

    /**
     * QUEUE_BUFFER must stay declared above this field: static fields initialise in order and
     * createWorkerPool reads it. Its formula gives 2 for any thread count, since min(2, x) is at
     * most 2 and max(2, that) is 2.
     */
    private static final ThreadPoolExecutor WORKER_POOL = createWorkerPool(
            Math.max(1, LordaTraConfig.get().getEffectiveThreadCount()));

    /** Plafond de threads en solo/LAN, pour laisser du CPU au rendu. */
    private static final int SOLO_POOL_CAP = 4;

    private static ThreadPoolExecutor createWorkerPool(int maxThreads) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                maxThreads, maxThreads,
                5L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(QUEUE_BUFFER),
                r -> {
                    // The counter is never reset, so names stay unique as threads time out and are
                    // recreated.
                    Thread t = new Thread(r, "lordatra-worker-" + THREAD_COUNTER.getAndIncrement());
                    // Daemon threads, so pending work never keeps the JVM alive at exit.
                    t.setDaemon(true);
                    // Priorité légèrement sous la normale pour laisser la main au thread de rendu.
                    t.setPriority(4);
                    return t;
                },
                (runnable, executor) -> {
                    LordaTra.LOGGER.warn(
                        "[LordaTra/Client] Pool+file saturés ({}/{} threads, {} en file) — "
                        + "tâche rejetée. Augmente le nombre de workers (mode TURBO) si cela se produit souvent.",
                        executor.getActiveCount(), executor.getMaximumPoolSize(), executor.getQueue().size());
                    // Throwing instead of silently dropping makes completeAsync raise in
                    // handleChunkTask, whose catch frees the slot and returns the task to the
                    // server.
                    throw new RejectedExecutionException("pool+file saturés");
                });
        // Core equals max here, so without this the threads would never exit. With it, a thread
        // idle for 5 seconds ends and is recreated on demand.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Cap solo : plafonne le nombre max de threads à {@link #SOLO_POOL_CAP} uniquement
     * quand le client hôte héberge aussi le serveur (solo/LAN).
     * Sur dédié, aucun cap n'est appliqué.
     *
     * <p>Tout appel à {@code Minecraft.getInstance()} est protégé par try/catch
     * — si l'état client n'est pas disponible, on renvoie le nombre sollicité
     * tel quel pour ne jamais crasher la résolution du pool.
     */
    private static int applySoloCap(int n) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return n;
            if (!mc.hasSingleplayerServer()) return n;
            if (n <= SOLO_POOL_CAP) return n;
            LordaTra.LOGGER.info("[ClientPayloadHandler] Solo détecté — pool plafonné {} → {} (rendu prioritaire).",
                    n, SOLO_POOL_CAP);
            return SOLO_POOL_CAP;
        } catch (Throwable e) {
            // Any throwable, including a client not yet initialised, leaves the request uncapped.
            return n;
        }
    }

    /**
     * Reconfigure le nombre de threads du pool en temps réel.
     */
    public static void resizePool(int n) {
        // The solo cap is applied before the floor of 1. For example, 8 requested on a
        // singleplayer host becomes 4, while on a dedicated server it stays 8. Zero or negative
        // becomes 1.
        n = Math.max(1, applySoloCap(n));
        int current = WORKER_POOL.getMaximumPoolSize();
        if (n == current) return;

        // Grow: max before core; shrink: core before max — ThreadPoolExecutor invariant
        if (n > current) {
            // Example growing 4 → 8: setting core to 8 first would throw IllegalArgumentException
            // while max is still 4. Shrinking 8 → 4 hits the same check on max, hence the reverse
            // order.
            WORKER_POOL.setMaximumPoolSize(n);
            WORKER_POOL.setCorePoolSize(n);
        } else {
            WORKER_POOL.setCorePoolSize(n);
            WORKER_POOL.setMaximumPoolSize(n);
        }
        LordaTra.LOGGER.info("[ClientPayloadHandler] Pool resized {} → {} threads (core=max, buffer={}).",
                current, n, QUEUE_BUFFER);
    }

    /** Returns the current effective pool size. */
    private static int getEffectivePoolSize() {
        // resizePool keeps core and max equal, so the maximum is the configured thread count.
        return WORKER_POOL.getMaximumPoolSize();
    }

    /**
     * Ignored: the client-side throttle has been removed; the payload is only logged.
     */
    public static void onServerThrottle(ServerThrottlePayload payload) {
        LordaTra.LOGGER.debug("[LordaTra/Client] ServerThrottle {} received — ignored (client-side throttle removed).",
                payload.isPause() ? "PAUSE" : "RESUME");
    }

    // =========================================================================
    //  Safe Distance — zone de sécurité (informatif)
    // =========================================================================

    private static volatile int  safeCenterChunkX = 0;
    private static volatile int  safeCenterChunkZ = 0;
    /**
     * Stays at -1, with a zero timestamp, until the first SafeDistancePayload arrives. Each field
     * is volatile on its own, so a reader between the four writes can see values from two
     * different payloads.
     */
    private static volatile int  safeRadiusChunks = -1;
    private static volatile long safeUpdatedAtMs  = 0;

    public static void onSafeDistance(SafeDistancePayload p) {
        safeCenterChunkX = p.centerChunkX();
        safeCenterChunkZ = p.centerChunkZ();
        safeRadiusChunks = p.safeRadiusChunks();
        safeUpdatedAtMs  = System.currentTimeMillis();
    }

    public static int  getSafeCenterChunkX() { return safeCenterChunkX; }
    public static int  getSafeCenterChunkZ() { return safeCenterChunkZ; }
    public static int  getSafeRadiusChunks() { return safeRadiusChunks; }
    public static long getSafeUpdatedAtMs()  { return safeUpdatedAtMs;  }

    /** Accusé de réception du serveur : rien à faire côté client. */
    public static void onServerAck() {
    }

    // -------------------------------------------------------------------------
    //  Pool state
    // -------------------------------------------------------------------------

    /** Nombre de tâches acceptées et non terminées (pool + file) — thread-safe. */
    private static final AtomicInteger BUSY_COUNT = new AtomicInteger(0);

    /** Moyenne mobile exponentielle du temps de traitement par tâche (ms). */
    private static final AtomicLong EMA_MS = new AtomicLong(0);
    private static final double EMA_ALPHA = 0.2;

    /**
     * Futures des tâches actuellement en cours d'exécution. Permet d'annuler
     * toutes les tâches en cas de déconnexion ou de TaskCancelPayload reçu du serveur.
     */
    private static final Map<UUID, CompletableFuture<Void>> IN_FLIGHT = new ConcurrentHashMap<>();

    /** Dernier bundle complet reçu par clé de bruit : l'empreinte d'une tâche à sentinelle porte sur lui. */
    private static final Map<ResourceLocation, byte[]> FULL_BUNDLES = new ConcurrentHashMap<>();

    // =========================================================================
    //  S2C — ChunkTaskPayload
    // =========================================================================

    /**
     * Appelé sur le thread réseau NeoForge lors de la réception d'un {@link ChunkTaskPayload}.
     *
     * <p><strong>IMPORTANT :</strong> ne jamais appeler {@code ctx.enqueueWork()} ici.
     * Le travail est directement envoyé dans le pool de threads client, sans bloquer le thread I/O.
     */
    public static void handleChunkTask(final ChunkTaskPayload payload, final IPayloadContext ctx) {
        // Read once so the logs and the capacity check use the same size even if resizePool runs
        // meanwhile.
        final int poolSize = getEffectivePoolSize();
        System.err.println("!!! DEBUG LORDATRA !!! handleChunkTask INVOKED chunk=("
            + payload.chunkX() + "," + payload.chunkZ() + ") remaining="
            + payload.remainingMs() + "ms pool=[" + BUSY_COUNT.get() + " busy / "
            + poolSize + " total]");
        LordaTra.LOGGER.debug("handleChunkTask INVOKED — chunk ("
            + payload.chunkX() + "," + payload.chunkZ() + ") task=" + payload.taskId()
            + " remaining=" + payload.remainingMs() + "ms pool=[" + BUSY_COUNT.get() + " busy / "
            + poolSize + " total]");
        LordaTra.LOGGER.info("[LordaTra/Client] ← PACKET RECEIVED  chunk ({},{}) task={}  remaining={}ms  pool=[{} busy / {} total]",
                payload.chunkX(), payload.chunkZ(), payload.taskId(),
                payload.remainingMs(), BUSY_COUNT.get(), poolSize);

        final UUID taskId = payload.taskId();
        // Stored before the expiry and capacity checks, so even a rejected task leaves its full
        // bundle for later tasks that carry only the one-byte sentinel. Arrays of length 0 or 1
        // are never stored, so a sentinel cannot overwrite a real bundle.
        if (payload.noiseSettingsNbt() != null && payload.noiseSettingsNbt().length > 1) {
            FULL_BUNDLES.put(payload.noiseSettingsKey(), payload.noiseSettingsNbt());
        }

        // ── Tâche déjà expirée à l'arrivée : on la rend au serveur ──
        if (payload.isExpired()) {
            // remainingMs is negative here, so its negation is how late the task arrived. The
            // method returns before BUSY_COUNT or IN_FLIGHT are touched, so no slot is used.
            LordaTra.LOGGER.warn("Task " + taskId + " EXPIRED ON ARRIVAL by "
                + (-payload.remainingMs()) + "ms — sending cancel");
            LordaTra.LOGGER.warn("[LordaTra/Client] Task {} rejected on arrival — deadline already past by {}ms.",
                    taskId, -payload.remainingMs());
            try {
                PacketDistributor.sendToServer(
                        TaskCancelPayload.fromClient(taskId, "deadline_expired_on_arrival"));
            } catch (Throwable t) {
                LordaTra.LOGGER.warn("FAILED to send cancel: " + t);
                t.printStackTrace();
            }
            return;
        }

        // ── Capacité totale (pool + buffer) saturée — vrai zombie check ──────────
        // La file sert de tampon court pour absorber un pic de paquets avant l'exécution.
        final int capacity = poolSize + QUEUE_BUFFER;
        // Capacity matches the limit reported in heartbeats. For example, 6 threads allow 8
        // accepted tasks, and a 9th is returned to the server with "queue_full".
        if (BUSY_COUNT.get() >= capacity) {
            LordaTra.LOGGER.warn("Task " + taskId + " REJECTED — pool+buffer at capacity ("
                    + BUSY_COUNT.get() + "/" + capacity + ")");
            LordaTra.LOGGER.warn("[LordaTra/Client] Task {} rejected — pool full ({}/{} incl. buffer={}).",
                    taskId, BUSY_COUNT.get(), capacity, QUEUE_BUFFER);
            try {
                PacketDistributor.sendToServer(
                        TaskCancelPayload.fromClient(taskId, "queue_full"));
            } catch (Throwable t) {
                LordaTra.LOGGER.warn("FAILED to send cancel: " + t);
                t.printStackTrace();
            }
            return;
        }


        // ── EXECUTOR STATE DIAGNOSTIC ─────────────────────────────────────
        System.err.println("!!! DEBUG LORDATRA !!! EXECUTOR STATE BEFORE SUBMIT — shutdown="
            + WORKER_POOL.isShutdown() + " terminated=" + WORKER_POOL.isTerminated()
            + " active=" + WORKER_POOL.getActiveCount() + " queue=" + WORKER_POOL.getQueue().size()
            + " completed=" + WORKER_POOL.getCompletedTaskCount() + " poolSize=" + WORKER_POOL.getPoolSize()
            + " task=" + taskId);

        // ── POISON CHECK — detect a dead executor before silently dropping work ──
        if (WORKER_POOL.isShutdown() || WORKER_POOL.isTerminated()) {
            System.err.println("!!! DEBUG LORDATRA !!! POOL IS DEAD — switching to bypass thread for task=" + taskId);
            // Minecraft.getInstance().execute() queues the lambda on Minecraft's main thread (no block).
            Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(
                        Component.literal("\u00a74[OmniGen] \u26a0 POOL MORT \u2014 bypass actif pour ("
                            + payload.chunkX() + "," + payload.chunkZ() + ")"), false);
                }
            });
            // Dedicated one-shot thread so we never disturb the dead pool further
            BUSY_COUNT.incrementAndGet();
            // Counted in BUSY_COUNT like a pool task. The finally block is its only release,
            // because the pseudo-future never completes normally and its handler only interrupts.
            Thread bypass = new Thread(() -> {
                System.err.println("!!! DEBUG LORDATRA !!! BYPASS THREAD STARTED — task=" + taskId);
                try {
                    executeGeneration(payload, ctx);
                } finally {
                    BUSY_COUNT.decrementAndGet();
                    IN_FLIGHT.remove(taskId);
                    sendCapacityHeartbeat(payload.dimensionId());
                }
            }, "lordatra-bypass-" + taskId);
            bypass.setDaemon(true);
            // Store a pseudo-future so a cancellation can interrupt the bypass thread
            CompletableFuture<Void> bypassFuture = new CompletableFuture<>();
            bypassFuture.whenComplete((v, ex) -> { if (ex != null) bypass.interrupt(); });
            // Registered before start so executeGeneration finds the id in IN_FLIGHT when it
            // checks before sending.
            IN_FLIGHT.put(taskId, bypassFuture);
            bypass.start();
            return;
        }
        // ── Envoi de la tâche au pool de threads client ───────────────────
        LordaTra.LOGGER.debug("Submitting task " + taskId + " to WORKER_POOL");
        // Chat output is queued onto the client main thread, while this handler stays on the
        // network thread.
        if (!LordaTraConfig.get().isSilentChat()) {
            Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                // player is null outside a world, for example during disconnect, and the message
                // is then dropped.
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.literal(
                        "§e[LordaTra] ⚙ Tâche reçue pour ("
                        + payload.chunkX() + "," + payload.chunkZ() + ")"), false);
                }
            });
        }
        BUSY_COUNT.incrementAndGet();

        // Future inscrite avant l'envoi au pool : l'annuler (serveur, déconnexion) libère le slot
        // aussitôt, la retire d'IN_FLIGHT, et le worker abandonne alors son résultat.
        final CompletableFuture<Void> taskFuture = new CompletableFuture<>();
        IN_FLIGHT.put(taskId, taskFuture);
        // Runs exactly once per future, whichever way it ends: normal return, server cancel,
        // shutdown or rejection. It is the only place the pool path releases BUSY_COUNT, so the
        // increment above must be matched by exactly one registered future.
        taskFuture.whenComplete((v, ex) -> {
            BUSY_COUNT.decrementAndGet();
            IN_FLIGHT.remove(taskId);
            // executeGeneration catches every Throwable and sends its own cancel, so a failure
            // inside it still completes the future normally. Cancellations are excluded here
            // because the server already knows about them or was their source.
            if (ex != null && !(ex instanceof CancellationException)) {
                LordaTra.LOGGER.warn("Task " + taskId + " FAILED in whenComplete: " + ex.getMessage());
                LordaTra.LOGGER.error("[LordaTra/Client] Task {} failed: {}", taskId, ex.getMessage(), ex);
                try {
                    PacketDistributor.sendToServer(
                            TaskCancelPayload.fromClient(taskId, "exception: " + ex.getClass().getSimpleName()));
                } catch (Throwable t2) {
                    LordaTra.LOGGER.warn("FAILED to send cancel in whenComplete: " + t2);
                    t2.printStackTrace();
                }
            }
            // Envoi le heartbeat de capacité après chaque tâche (succès ou échec)
            sendCapacityHeartbeat(payload.dimensionId());
        });
        try {
            // The supplier's null becomes the future's value. If the future was cancelled first,
            // the supplier still runs but its completion is ignored.
            taskFuture.completeAsync(
                    () -> {
                        System.err.println("!!! DEBUG LORDATRA !!! LAMBDA ENTERED thread="
                            + Thread.currentThread().getName() + " task=" + taskId);
                        executeGeneration(payload, ctx);
                        return null;
                    },
                    WORKER_POOL
            );
        } catch (RejectedExecutionException e) {
            // Pool+file saturés : slot libéré et tâche rendue au serveur, qui la réattribue.
            taskFuture.cancel(true);
            // The cancel above already ran whenComplete, which freed the slot and sent a
            // heartbeat. Being a CancellationException, it sent no cancel, so this is the only one
            // sent to the server.
            PacketDistributor.sendToServer(TaskCancelPayload.fromClient(taskId, "queue_full"));
        }
    }

    // =========================================================================
    //  S2C — TaskCancelPayload
    // =========================================================================

    /**
     * Appelé quand le serveur annule une tâche. Annule immédiatement la future correspondante.
     */
    public static void handleTaskCancel(final TaskCancelPayload payload, final IPayloadContext ctx) {
        final UUID taskId = payload.taskId();
        LordaTra.LOGGER.warn("handleTaskCancel INVOKED — task=" + taskId
            + " reason=" + payload.reason());
        LordaTra.LOGGER.info("[LordaTra/Client] Task {} cancelled by server — reason: {}",
                taskId, payload.reason());
        // Removed before cancelling so that executeGeneration's IN_FLIGHT check drops the result
        // even for a bypass future, whose completion handler does not remove its entry. An unknown
        // or already finished id finds nothing here and is ignored.
        final CompletableFuture<Void> future = IN_FLIGHT.remove(taskId);
        if (future != null) {
            // For pool tasks, CompletableFuture.cancel does not interrupt the worker. It frees the
            // slot through whenComplete, and the worker runs on until its result is discarded. For
            // bypass tasks, cancellation completes the future exceptionally, which interrupts the
            // thread.
            future.cancel(true);
        }
        // Note: si la future a déjà terminé normalement, cancel() est un no-op silencieux.
    }

    // =========================================================================
    //  Worker — exécuté dans le pool de threads client
    // =========================================================================

    private static void executeGeneration(final ChunkTaskPayload payload, final IPayloadContext ctx) {
        final long startMs = System.currentTimeMillis();
        final UUID taskId = payload.taskId();
        // Renames the pool thread for the task. The finally block then sets lordatra-worker-idle,
        // so the original lordatra-worker-N name is not restored.
        Thread.currentThread().setName("lordatra-worker-gen-" + payload.chunkX() + "," + payload.chunkZ());

        LordaTra.LOGGER.debug("executeGeneration START — thread="
            + Thread.currentThread().getName() + " task=" + taskId
            + " chunk=(" + payload.chunkX() + "," + payload.chunkZ() + ")"
            + " remaining=" + payload.remainingMs() + "ms");
        LordaTra.LOGGER.info("[LordaTra/Client] → WORKER THREAD  task={}  chunk ({},{})  remaining={}ms",
                taskId, payload.chunkX(), payload.chunkZ(), payload.remainingMs());

        try {
            // Vérification finale : la tâche a pu attendre dans la file du pool
            // et donc dépasser sa deadline entre le submit et l'exécution réelle.
            if (payload.isExpired()) {
                final long over = -payload.remainingMs();
                LordaTra.LOGGER.warn("Task " + taskId + " EXPIRED IN POOL QUEUE — overdue by " + over + "ms — sending cancel");
                Minecraft.getInstance().execute(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.player != null) {
                        mc.player.displayClientMessage(Component.literal(
                            "§6[LordaTra] ⏱ Tâche (" + payload.chunkX() + "," + payload.chunkZ()
                            + ") expirée dans la file (+" + over + "ms) — annulée"), false);
                    }
                });
                // A cancel rather than a result, so the server reassigns the task. The future
                // still completes normally afterwards.
                PacketDistributor.sendToServer(
                        TaskCancelPayload.fromClient(taskId, "deadline_expired_in_queue"));
                return;
            }

            System.err.println("!!! DEBUG LORDATRA !!! GENERATION START task=" + taskId
                + " remaining=" + payload.remainingMs() + "ms");
            LordaTra.LOGGER.debug("Task " + taskId + " démarrage génération — "
                + payload.remainingMs() + "ms restantes");
            LordaTra.LOGGER.info("[LordaTra/Client] Generating chunk ({},{}) dim={} noiseKey={} task={}",
                    payload.chunkX(), payload.chunkZ(), payload.dimensionId(), payload.noiseSettingsKey(), taskId);

            ChunkResultPayload result;
            long elapsedMs;

            LordaTra.LOGGER.debug("Calling ClientChunkWorker for task=" + taskId
                + " block5x5=" + payload.block5x5());

            if (payload.block5x5() || payload.block3x3()) {
                // Grille de chunks autour de la chunk centrale (bloc 5×5 ou 3×3)
                final Map<ChunkPos, byte[]> gridResult = ClientChunkWorker.generateGrid(payload);
                elapsedMs = System.currentTimeMillis() - startMs;
                final ChunkPos centre = new ChunkPos(payload.chunkX(), payload.chunkZ());
                // A grid missing its centre chunk yields an empty centre array rather than null.
                final byte[] centreData = gridResult.getOrDefault(centre, new byte[0]);
                final List<ChunkResultPayload.ExtraChunk> extras = new ArrayList<>(8);
                // Every non-centre chunk becomes an extra, so the count follows the grid map and
                // not the initial capacity of 8.
                for (var entry : gridResult.entrySet()) {
                    if (!entry.getKey().equals(centre)) {
                        extras.add(new ChunkResultPayload.ExtraChunk(
                                entry.getKey().x, entry.getKey().z, entry.getValue()));
                    }
                }
                result = new ChunkResultPayload(
                        taskId,
                        payload.chunkX(), payload.chunkZ(),
                        payload.dimensionId(),
                        elapsedMs,
                        centreData,
                        true,
                        extras.toArray(new ChunkResultPayload.ExtraChunk[0]),
                        clientRecipeHashOf(payload)
                );
                LordaTra.LOGGER.info("[LordaTra/Client] Sending Grid ChunkResultPayload — task={} centre=({},{}) elapsed={}ms chunks=9 extras={}",
                        taskId, payload.chunkX(), payload.chunkZ(), elapsedMs, extras.size());
            } else {
                // Chunk standard (1 seule chunk)
                final byte[] data = ClientChunkWorker.generate(payload);
                LordaTra.LOGGER.debug("generate() returned " + (data != null ? data.length : -1) + " bytes for task=" + taskId);
                elapsedMs = System.currentTimeMillis() - startMs;
                result = new ChunkResultPayload(
                        taskId,
                        payload.chunkX(), payload.chunkZ(),
                        payload.dimensionId(),
                        elapsedMs,
                        data,
                        false,
                        null,
                        clientRecipeHashOf(payload)
                );
                LordaTra.LOGGER.info("[LordaTra/Client] Sending ChunkResultPayload — task={} chunk=({},{}) elapsed={}ms bytes={}",
                        taskId, payload.chunkX(), payload.chunkZ(), elapsedMs, data.length);
            }

            // Mise à jour de la moyenne mobile exponentielle de la latence.
            final long oldEma = EMA_MS.get();
            // Zero means no sample yet, which is also the value shutdown resets to, so the first
            // duration is taken as is. Example: old 100 ms and new 200 ms give 0.8·100 + 0.2·200 =
            // 120 ms.
            final long newEma = oldEma == 0
                    ? elapsedMs
                    : Math.round((1.0 - EMA_ALPHA) * oldEma + EMA_ALPHA * elapsedMs);
            // Single attempt: if another worker changed the average between get and here, this
            // sample is dropped rather than blended twice.
            EMA_MS.compareAndSet(oldEma, newEma);

            // Tâche annulée pendant le calcul (serveur, déconnexion) : le résultat est abandonné.
            if (!IN_FLIGHT.containsKey(taskId)) return;

            // Envoi en fire-and-forget
            PacketDistributor.sendToServer(result);

            // [LordaTra/Client] → chat vers le joueur (fin de tâche)
            if (!LordaTraConfig.get().isSilentChat()) {
                Minecraft.getInstance().execute(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.player != null) {
                        mc.player.displayClientMessage(Component.literal(
                            "§a[LordaTra] ✔ Calcul fini pour ("
                            + payload.chunkX() + "," + payload.chunkZ()
                            + ") en " + elapsedMs + "ms, envoi au serveur..."), false);
                    }
                });
            }

            LordaTra.LOGGER.debug("sendToServer() COMPLETED for task=" + taskId);
            LordaTra.LOGGER.info("[LordaTra/Client] Task {} complete — chunk ({},{}) in {}ms.",
                    taskId, payload.chunkX(), payload.chunkZ(), elapsedMs);

        } catch (Throwable t) {
            // Catch absolument tout — y compris OutOfMemoryError, StackOverflowError, etc.
            LordaTra.LOGGER.warn("UNCAUGHT THROWABLE in executeGeneration — task=" + taskId + ": " + t);
            t.printStackTrace();
            LordaTra.LOGGER.error("[LordaTra/Worker] UNCAUGHT throwable for task {}: {}",
                    taskId, t.toString(), t);
            // [LordaTra/Client] → chat warning visible
            final String crashMsg = t.getClass().getSimpleName() + ": " + t.getMessage();
            Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.literal(
                        "§4[LordaTra] ERREUR : " + crashMsg), false);
                }
            });
            // Guarded on its own so a failure to send cannot escape this catch block.
            try {
                PacketDistributor.sendToServer(
                        TaskCancelPayload.fromClient(taskId, "throwable: " + t.getClass().getSimpleName() + ": " + t.getMessage()));
            } catch (Throwable t2) {
                LordaTra.LOGGER.warn("FAILED even to send cancel: " + t2);
                t2.printStackTrace();
            }
        } finally {
            Thread.currentThread().setName("lordatra-worker-idle");
        }
    }

    // =========================================================================
    //  Heartbeat capacité → serveur
    // =========================================================================

    /**
     * Envoie un snapshot de capacité au serveur (capacité totale, tâches occupées,
     * temps moyen de traitement et dernière dimension).
     *
     * <p>Peut être appelé depuis n'importe quel thread (thread-safe).
     */
    public static void sendCapacityHeartbeat(ResourceLocation lastDimension) {
        // Reports the same pool-plus-buffer limit as the arrival check, with the live busy count.
        // Failures are logged and swallowed because this runs inside completion handlers and
        // finally blocks.
        try {
            final long avg = EMA_MS.get();
            final WorkerCapacityPayload capacity = WorkerCapacityPayload.snapshot(
                    getEffectivePoolSize() + QUEUE_BUFFER,
                    BUSY_COUNT.get(),
                    avg,
                    lastDimension);
            PacketDistributor.sendToServer(capacity);
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("sendCapacityHeartbeat FAILED: " + t);
            t.printStackTrace();
        }
    }

    // =========================================================================
    //  Cleanup
    // =========================================================================

    /**
     * Annule toutes les tâches en cours (chacune libère son slot) et remet la moyenne à zéro.
     *
     * <p>Ne ferme PAS le pool de threads : il reste réutilisable pour la prochaine connexion.
     */
    public static void shutdown() {
        // For pool tasks, each cancel runs whenComplete, which frees the slot and removes the
        // entry. Bypass entries only interrupt their thread, which frees its slot on exit. clear()
        // removes whatever remains. Running workers keep computing but find their id gone and send
        // nothing.
        IN_FLIGHT.values().forEach(f -> f.cancel(true));
        IN_FLIGHT.clear();
        // Cleared so that a sentinel task on the next connection cannot be fingerprinted against a
        // bundle from the previous one.
        FULL_BUNDLES.clear();
        EMA_MS.set(0);
        // Pool stays alive for next connection — do NOT call WORKER_POOL.shutdownNow() here.
        LordaTra.LOGGER.info("[LordaTra/Client] In-flight tasks cancelled (pool kept alive for reconnect). pool=[{} active / {} total]",
                WORKER_POOL.getActiveCount(), WORKER_POOL.getCorePoolSize());
        LordaTra.LOGGER.warn("In-flight tasks cancelled. Pool still alive: shutdown="
            + WORKER_POOL.isShutdown() + " active=" + WORKER_POOL.getActiveCount());
    }

    // =========================================================================
    //  Diagnostics
    // =========================================================================

    public static int getBusyCount() {
        return BUSY_COUNT.get();
    }

    public static int getPoolSize() {
        return WORKER_POOL.getMaximumPoolSize();
    }

    /** Nombre de tâches actuellement en file d'attente du pool (non encore démarrées). */
    public static int getQueuedCount() {
        return WORKER_POOL.getQueue().size();
    }

    /** Nombre de threads vivants dans le pool. */
    public static int getLiveThreads() {
        return WORKER_POOL.getPoolSize();
    }

    /**
     * Calcule le hash de recette du côté client à partir du seed, de la dimension et des
     * réglages de bruit reçus dans le payload, pour tagguer le résultat. Renvoie 0 en cas d'échec.
     */
    private static long clientRecipeHashOf(final ChunkTaskPayload p) {
        try {
            byte[] nbt = p.noiseSettingsNbt();
            // A one-byte array is the sentinel, and it is swapped for the last full bundle under
            // the same key. If no bundle is stored (first task, or after shutdown cleared the
            // map), the sentinel itself is fingerprinted. Any throwable yields 0.
            if (nbt != null && nbt.length == 1) nbt = FULL_BUNDLES.getOrDefault(p.noiseSettingsKey(), nbt);
            return RecipeFingerprint.ofBundle(
                    p.seed(), p.dimensionId(), p.noiseSettingsKey(), nbt);
        } catch (Throwable t) {
            return 0L;
        }
    }
}
