package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.network.payload.ChunkResultPayload;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * PendingChunkTask — mutable wrapper around a chunk generation task
 * that tracks dispatch state on the server side.
 *
 * <h3>State machine</h3>
 * <pre>
 *   PENDING ──(markSent)──► SENT ──(markCompleted)──► COMPLETED
 *                             │
 *                         (tryRetry)
 *                             │
 *                       PENDING again while retries &lt;= MAX_RETRIES
 *                             │
 *                     (retries exhausted) → FAILED
 * </pre>
 */
public final class PendingChunkTask {

    /** Deadline applied once a task is sent or retried (30 s). */
    public static final long DEFAULT_DEADLINE_MS = 30_000L;

    /** Deadline applied to a newly created task still in the server queue (120 s). */
    public static final long QUEUE_DEADLINE_MS = 120_000L;

    /** Maximum number of times a chunk task can be retried before it is failed. */
    public static final int MAX_RETRIES = 2;

    public enum State { PENDING, SENT, COMPLETED, FAILED }

    // ── Immutable task data ───────────────────────────────────────────────────
    private final UUID             taskId;
    private final ChunkPos         chunkPos;
    private final ResourceKey<Level> dimension;
    private final long             seed;
    private final ResourceLocation noiseSettingsKey;
    private final byte[]           noiseSettingsNbt;
    private final ResourceLocation biomeKey;

    // ── Neighbor data (may be updated after creation) ─────────────────────────
    private volatile long[][] neighborHeightmaps;

    // ── Ocean floor neighbors ──
    private volatile long[][] neighborOceanFloor;

    /** When true, this task is a pre-generation task. */
    private boolean preload = false;

    /** UUID of the player who originally requested this chunk. */
    private UUID requesterPlayerId = null;

    // ── Mutable state ─────────────────────────────────────────────────────────
    private volatile State         state;
    private volatile UUID          assignedWorker;
    private volatile long          deadlineMs;
    private final AtomicInteger    retryCount = new AtomicInteger(0);

    // ── Result future ─────────────────────────────────────────────────────────
    private final CompletableFuture<ChunkResultPayload> resultFuture;

    // ── Constructor ───────────────────────────────────────────────────────────

    public PendingChunkTask(UUID taskId, ChunkPos chunkPos, ResourceKey<Level> dimension,
                            long seed, ResourceLocation noiseSettingsKey,
                            byte[] noiseSettingsNbt, ResourceLocation biomeKey,
                            long[][] neighborHeightmaps) {
        this(taskId, chunkPos, dimension, seed, noiseSettingsKey, noiseSettingsNbt,
             biomeKey, neighborHeightmaps, null);
    }

    public PendingChunkTask(UUID taskId, ChunkPos chunkPos, ResourceKey<Level> dimension,
                            long seed, ResourceLocation noiseSettingsKey,
                            byte[] noiseSettingsNbt, ResourceLocation biomeKey,
                            long[][] neighborHeightmaps, long[][] neighborOceanFloor) {
        this.taskId           = taskId;
        this.chunkPos         = chunkPos;
        this.dimension        = dimension;
        this.seed             = seed;
        this.noiseSettingsKey = noiseSettingsKey;
        this.noiseSettingsNbt = noiseSettingsNbt;
        this.biomeKey         = biomeKey;
        this.neighborHeightmaps = neighborHeightmaps;
        this.neighborOceanFloor = neighborOceanFloor;
        this.state            = State.PENDING;
        this.deadlineMs       = System.currentTimeMillis() + QUEUE_DEADLINE_MS;
        this.resultFuture     = new CompletableFuture<>();
    }

    // ── State transitions ─────────────────────────────────────────────────────

    /** Marks this task as sent to a specific worker. No extra timeout budget. */
    public void markSent(UUID workerPlayerId) {
        markSent(workerPlayerId, 0L);
    }

    /**
     * Marks the task as sent and extends the deadline by {@code extraMs}
     * (negative values are ignored).
     */
    public void markSent(UUID workerPlayerId, long extraMs) {
        this.assignedWorker = workerPlayerId;
        this.state          = State.SENT;
        this.deadlineMs     = System.currentTimeMillis() + DEFAULT_DEADLINE_MS + Math.max(0L, extraMs);
    }

    public void markCompleted() {
        this.state = State.COMPLETED;
    }

    public void markFailed(String reason) {
        this.state = State.FAILED;
        this.resultFuture.cancel(true);
    }

    /** Re-queues the task (resets to PENDING). Returns false if max retries exceeded (also marks FAILED). */
    public boolean tryRetry() {
        if (retryCount.incrementAndGet() > MAX_RETRIES) {
            markFailed("max_retries_exceeded");
            return false;
        }
        this.assignedWorker = null;
        this.state          = State.PENDING;
        this.deadlineMs     = System.currentTimeMillis() + DEFAULT_DEADLINE_MS;
        return true;
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public UUID getTaskId() { return taskId; }

    public ChunkPos getChunkPos() { return chunkPos; }

    public ResourceKey<Level> getDimension() { return dimension; }

    public long getSeed() { return seed; }

    public ResourceLocation getNoiseSettingsKey() { return noiseSettingsKey; }

    public byte[] getNoiseSettingsNbt() { return noiseSettingsNbt; }

    public ResourceLocation getBiomeKey() { return biomeKey; }

    public long[][] getNeighborHeightmaps() { return neighborHeightmaps; }

    public long[][] getNeighborOceanFloor() { return neighborOceanFloor; }

    public void setNeighborHeightmaps(long[][] hm) { this.neighborHeightmaps = hm; }
    
    public void setNeighborOceanFloor(long[][] of) { this.neighborOceanFloor = of; }

    public UUID getAssignedWorker() { return assignedWorker; }

    public long getDeadlineMs() { return deadlineMs; }

    public CompletableFuture<ChunkResultPayload> getResultFuture() { return resultFuture; }

    public State getState() { return state; }

    public int getRetryCount() { return retryCount.get(); }

    public boolean isExpired() {
        return System.currentTimeMillis() > deadlineMs;
    }

    // ── Preload ───────────────────────────────────────────────────────────────

    /** Marks this task as a pre-generation task. */
    public PendingChunkTask markPreload() {
        this.preload = true;
        return this;
    }

    public boolean isPreload() { return preload; }

    // ── Requester ─────────────────────────────────────────────────────────────

    /** Records which player originally triggered this task. */
    public PendingChunkTask setRequester(UUID playerId) {
        this.requesterPlayerId = playerId;
        return this;
    }

    /** Returns the UUID of the player who requested this chunk, or null if not set. */
    public UUID getRequesterPlayerId() { return requesterPlayerId; }

    // ── Predicates ────────────────────────────────────────────────────────────

    public boolean isPending()  { return state == State.PENDING;  }
    public boolean isSent()     { return state == State.SENT;     }
    public boolean isCompleted(){ return state == State.COMPLETED;}
    public boolean isFailed()   { return state == State.FAILED;   }

    @Override
    public String toString() {
        return String.format("PendingChunkTask{id=%s, pos=%s, dim=%s, state=%s, worker=%s, retries=%d}",
                taskId, chunkPos, dimension.location(), state, assignedWorker, retryCount.get());
    }
}
