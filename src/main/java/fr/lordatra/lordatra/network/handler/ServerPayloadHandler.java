/*
 * Receives the results, cancellations and capacity heartbeats that worker clients send, and tracks
 * which workers are connected. A task's future is created by registerPendingTask, and a later
 * result or cancel for that id removes it from the map. A result is delivered by completing the
 * future, unless the client's recipe fingerprint differs from the server generator's, in which
 * case the future is cancelled. A worker must be registered through onWorkerConnect before its
 * heartbeats count. Its first accepted heartbeat triggers the handshake mark, a bundle build from
 * the Overworld and the bundle send, while later ones only update its stored capacity.
 */
package fr.lordatra.lordatra.network.handler;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.ChunkResultPayload;
import fr.lordatra.lordatra.network.payload.TaskCancelPayload;
import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;
import fr.lordatra.lordatra.server.ClusterServerEvents;
import fr.lordatra.lordatra.server.DistributedChunkGenerator;
import fr.lordatra.lordatra.server.LodBundleSender;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerPayloadHandler {

    private ServerPayloadHandler() {}

    /**
     * Pending futures keyed by task id: registerPendingTask inserts them, and handleChunkResult or
     * handleTaskCancel takes them out; the concurrent map allows insertion and removal without
     * external locking.
     */
    private static final Map<UUID, CompletableFuture<ChunkResultPayload>> PENDING_TASKS =
            new ConcurrentHashMap<>();

    /**
     * Workers seen by onWorkerConnect and not yet disconnected; heartbeats from anyone else are
     * dropped.
     */
    private static final Set<UUID> CONNECTED_WORKERS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Latest heartbeat per worker; a missing key is what marks the next heartbeat as the worker's
     * first.
     */
    private static final Map<UUID, WorkerCapacityPayload> WORKER_CAPACITIES =
            new ConcurrentHashMap<>();

    public static void handleChunkResult(ChunkResultPayload payload, IPayloadContext ctx) {
        UUID taskId = payload.taskId();
        // Removing instead of reading means a second or late result for the same id finds null and
        // is discarded, so this method completes each future at most once.
        CompletableFuture<ChunkResultPayload> future = PENDING_TASKS.remove(taskId);

        if (future == null) {
            LordaTra.LOGGER.warn("[LordaTra/Server] Received result for unknown taskId {} — discarding ({} bytes).",
                    taskId, payload.data().length);
            return;
        }

        LordaTra.LOGGER.debug("[LordaTra/Server] Result received for task {} — chunk ({},{}) in {} ms ({} bytes).",
                taskId, payload.chunkX(), payload.chunkZ(), payload.generationMs(), payload.data().length);

        // ── Garde d'empreinte de recette ──
        try {
            // A zero hash on the client side, or on the server side below, means no fingerprint:
            // the check is skipped and the result is accepted.
            long clientHash = payload.recipeHash();
            if (clientHash != 0L
                    && ctx.player() instanceof ServerPlayer sp
                    && sp.getServer() != null) {
                ResourceKey<Level> dimKey =
                        ResourceKey.create(Registries.DIMENSION, payload.dimensionId());
                ServerLevel lvl = sp.getServer().getLevel(dimKey);
                if (lvl != null
                        && lvl.getChunkSource().getGenerator()
                                instanceof DistributedChunkGenerator dcg) {
                    long serverHash = dcg.serverRecipeHash();
                    // Example: client hash 5 and server hash 7 leads to markRecipeIncompatible(5,
                    // 7), then cancellation, so a waiter gets a CancellationException instead of
                    // the payload.
                    if (serverHash != 0L && clientHash != serverHash) {
                        dcg.markRecipeIncompatible(clientHash, serverHash);
                        future.cancel(true);
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure during the fingerprint check is only logged, and execution falls through
            // to complete the future with the result.
            LordaTra.LOGGER.debug("[LordaTra/Compat] vérif empreinte échouée (ignorée, permissif): {}", t.toString());
        }

        future.complete(payload);
    }

    public static void handleTaskCancel(TaskCancelPayload payload, IPayloadContext ctx) {
        UUID taskId = payload.taskId();
        LordaTra.LOGGER.warn("[LordaTra/Server] Task {} cancelled by client — reason: {}",
                taskId, payload.reason());

        // A cancel for an id with no pending future does nothing beyond the warning above.
        CompletableFuture<ChunkResultPayload> future = PENDING_TASKS.remove(taskId);
        if (future != null) {
            future.cancel(true);
        }
    }

    public static void handleWorkerCapacity(WorkerCapacityPayload payload, IPayloadContext ctx) {
        ServerPlayer sender = (ServerPlayer) ctx.player();
        UUID playerId = sender.getUUID();

        // Drops heartbeats from players not registered through onWorkerConnect before any capacity
        // state is touched.
        if (!CONNECTED_WORKERS.contains(playerId)) {
            LordaTra.LOGGER.debug("[LordaTra/Server] Heartbeat ignoré de {} ({}) — player déjà déconnecté.",
                    sender.getGameProfile().getName(), playerId);
            return;
        }

        // Checking before the put is what makes only the first stored heartbeat run the handshake
        // block; the put then makes later heartbeats skip it.
        boolean wasFirstHeartbeat = !WORKER_CAPACITIES.containsKey(playerId);
        WORKER_CAPACITIES.put(playerId, payload);
        if (wasFirstHeartbeat) {
            // Premier handshake reçu du worker → on le considère prêt à recevoir une grille.
            ClusterServerEvents.markWorkerHandshakeReceived(playerId);
            // Construction du bundle dès le handshake, à partir de l'Overworld.
            try {
                // The bundle is always built from the Overworld, whatever dimension the heartbeat
                // names. A failure is logged and the send below is still attempted.
                ServerLevel ow = sender.getServer().getLevel(Level.OVERWORLD);
                if (ow != null && ow.getChunkSource().getGenerator() instanceof DistributedChunkGenerator dgen) {
                    dgen.buildBundleNow(ow);
                }
            } catch (Throwable t) {
                LordaTra.LOGGER.debug("[LordaTra/Pregen] buildBundleNow au handshake échoué: {}", t.toString());
            }
            // Envoi du bundle LOD au worker.
            LodBundleSender.trySend(sender);
        }
        LordaTra.LOGGER.debug("[LordaTra] Heartbeat reçu de {} : Capacité mise à jour. (slots={}/{}, mem={}MiB, avgGen={}ms, dim={})",
                sender.getGameProfile().getName(),
                payload.availableSlots(), payload.workerThreads(),
                payload.freeMemoryMiB(), payload.avgGenerationMs(),
                payload.optimalDimension() != null ? payload.optimalDimension() : "aucune");
        // Pont : transmet la capacité mise à jour à ClusterServerEvents.
        ClusterServerEvents.bridgeWorkerCapacityUpdate(playerId, payload);
    }

    /**
     * Must run before the task's result can arrive, since handleChunkResult discards results for
     * unknown ids. Registering an id twice replaces the earlier future, which these handlers then
     * never reach.
     */
    public static CompletableFuture<ChunkResultPayload> registerPendingTask(UUID taskId) {
        CompletableFuture<ChunkResultPayload> future = new CompletableFuture<>();
        PENDING_TASKS.put(taskId, future);
        return future;
    }

    public static Map<UUID, WorkerCapacityPayload> getWorkerCapacities() {
        // Read-only snapshot without null values
        Map<UUID, WorkerCapacityPayload> filtered = new HashMap<>();
        // Copies into a fresh map, so later heartbeats or disconnects do not change the returned
        // snapshot, and callers cannot modify it.
        WORKER_CAPACITIES.forEach((k, v) -> { if (v != null) filtered.put(k, v); });
        return Collections.unmodifiableMap(filtered);
    }

    public static void onWorkerConnect(UUID playerId) {
        CONNECTED_WORKERS.add(playerId);
        LordaTra.LOGGER.info("[LordaTra/Server] Worker slot reserved for {} — awaiting first heartbeat.", playerId);
    }

    /**
     * With both entries gone, heartbeats from this id are ignored until onWorkerConnect runs
     * again. After reconnecting, the next heartbeat counts as a first handshake again.
     */
    public static void onWorkerDisconnect(UUID playerId) {
        CONNECTED_WORKERS.remove(playerId);
        WORKER_CAPACITIES.remove(playerId);
        LordaTra.LOGGER.info("[LordaTra/Server] Worker {} disconnected — capacity entry removed.", playerId);
    }
}
