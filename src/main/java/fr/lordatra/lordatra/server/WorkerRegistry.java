package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * <p>Scoring formula (higher = better):
 * <pre>
 *   score = WEIGHT_SLOTS * effectiveFreeSlots
 *         + WEIGHT_SPEED / max(1, avgGenerationMs)   ← faster workers get higher score
 *         + WEIGHT_MEMORY * (freeMemoryMiB / 1024)   ← bonus for RAM headroom
 *         + DIMENSION_BONUS   (if optimalDimension matches the job's dimension)
 * </pre>
 *
 * <p>Thread safety: all public methods are safe to call from any thread.
 */
public final class WorkerRegistry {

    /**
     * How much one free slot is worth in the score.
     */
    private static final double WEIGHT_SLOTS = 10.0;

    /**
     * How much generation speed matters: 1 ms session avg = +5000 score.
     */
    private static final double WEIGHT_SPEED = 5_000.0;

    /**
     * Weight of memory bonus per 1024 MiB free.
     */
    private static final double WEIGHT_MEMORY = 0.5;
    private static final double DIMENSION_BONUS = 3.0;

    /**
     * Workers with fewer free MiB than this threshold are excluded from scheduling.
     */
    private static final int MIN_FREE_MEMORY_MIB = 64;

    /**
     * Max active workers. 0 = unlimited.
     */
    private volatile int maxActiveWorkers = 10;

    /**
     * UUID → latest capacity snapshot.
     */
    private final ConcurrentHashMap<UUID, WorkerCapacityPayload> capacities = new ConcurrentHashMap<>();

    private static final int BUNDLE_WARMUP_DISPATCHES = 3;

    private final ConcurrentHashMap<String, AtomicInteger> bundleDispatchCount = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Integer> assignedCounts = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<UUID, AtomicLong> totalDispatched = new ConcurrentHashMap<>();

    public boolean updateCapacity(UUID playerId, WorkerCapacityPayload payload) {
        boolean alreadyRegistered = capacities.containsKey(playerId);

        if (!alreadyRegistered && maxActiveWorkers > 0 && capacities.size() >= maxActiveWorkers) {
            LordaTra.LOGGER.info("[WorkerRegistry] Cap atteint ({}/{}) — joueur {} ignoré comme worker.",
                    capacities.size(), maxActiveWorkers, playerId);
            return false;
        }

        capacities.put(playerId, payload);
        assignedCounts.putIfAbsent(playerId, 0);
        totalDispatched.putIfAbsent(playerId, new AtomicLong(0));
        LordaTra.LOGGER.debug("[WorkerRegistry] Updated worker {}: slots={}/{}, avgGen={}ms",
                playerId, payload.availableSlots(), payload.workerThreads(), payload.avgGenerationMs());
        return true;
    }

    public void setMaxActiveWorkers(int cap) {
        this.maxActiveWorkers = cap;
        LordaTra.LOGGER.info("[WorkerRegistry] Cap workers mis à jour : {}", cap == 0 ? "illimité" : cap);
    }

    public int getMaxActiveWorkers() {
        return maxActiveWorkers;
    }

    public void removeWorker(UUID playerId) {
        capacities.remove(playerId);
        assignedCounts.remove(playerId);
        totalDispatched.remove(playerId);
        bundleDispatchCount.keySet().removeIf(k -> k.startsWith(playerId.toString() + ":"));
        LordaTra.LOGGER.info("[WorkerRegistry] Worker {} removed.", playerId);
    }

    /**
     * Returns true once this worker has been sent this noise-settings bundle at least BUNDLE_WARMUP_DISPATCHES times.
     */
    public boolean hasBundleBeenSent(UUID workerId, ResourceLocation noiseSettingsKey) {
        String key = workerId.toString() + ":" + noiseSettingsKey.toString();
        AtomicInteger counter = bundleDispatchCount.get(key);
        return counter != null && counter.get() >= BUNDLE_WARMUP_DISPATCHES;
    }

    public void markBundleSent(UUID workerId, ResourceLocation noiseSettingsKey) {
        String key = workerId.toString() + ":" + noiseSettingsKey.toString();
        bundleDispatchCount.computeIfAbsent(key, k -> new AtomicInteger(0)).incrementAndGet();
    }

    /**
     * Picks the single best worker for a job using score-based selection. Does NOT modify assignedCounts.
     *
     * @param dimension used to award DIMENSION_BONUS for workers that prefer this dimension
     * @return Optional.empty() if no worker with free slots and sufficient RAM
     */
    public Optional<UUID> selectBestWorker(ResourceLocation dimension) {
        return capacities.entrySet().stream()
                .filter(e -> isEligible(e.getKey(), e.getValue()))
                .max(Comparator.comparingDouble(e -> score(e.getKey(), e.getValue(), dimension)))
                .map(Map.Entry::getKey);
    }

    /**
     * Picks workers fairly in proportion to their thread count. Workers with fewer totalDispatched relative to their threads are preferred.
     */
    public Optional<UUID> selectFairWorker(ResourceLocation dimension) {
        List<Map.Entry<UUID, WorkerCapacityPayload>> eligible =
                capacities.entrySet().stream()
                        .filter(e -> isEligible(e.getKey(), e.getValue()))
                        .collect(Collectors.toList());
        if (eligible.isEmpty()) return Optional.empty();
        if (eligible.size() == 1) return Optional.of(eligible.get(0).getKey());

        return eligible.stream()
                .min(Comparator.comparingDouble(e -> fairnessDeficit(e.getKey(), e.getValue())))
                .map(Map.Entry::getKey);
    }

    public List<UUID> eligibleWorkerIds(ResourceLocation dimension) {
        List<UUID> list = new ArrayList<>();
        capacities.entrySet().stream()
                .filter(e -> isEligible(e.getKey(), e.getValue()))
                .sorted(Comparator.comparingDouble(e -> fairnessDeficit(e.getKey(), e.getValue())))
                .forEach(e -> list.add(e.getKey()));
        return list;
    }

    /**
     * Fairness deficit: lower = we owe this worker jobs = should get next.
     */
    private double fairnessDeficit(UUID workerId, WorkerCapacityPayload p) {
        long dispatched = totalDispatched.getOrDefault(workerId, new AtomicLong(0)).get();
        return (double) dispatched / Math.max(1, p.workerThreads());
    }

    /**
     * Notify registry that a job has been dispatched to this worker.
     */
    public void incrementAssigned(UUID workerId) {
        assignedCounts.merge(workerId, 1, Integer::sum);
        totalDispatched.computeIfAbsent(workerId, k -> new AtomicLong(0)).incrementAndGet();
    }

    public void decrementAssigned(UUID workerId) {
        assignedCounts.computeIfPresent(workerId, (k, v) -> Math.max(0, v - 1));
    }

    public void resetAllAssigned() {
        assignedCounts.replaceAll((id, count) -> 0);
    }

    private boolean isEligible(UUID workerId, WorkerCapacityPayload p) {
        if (p.freeMemoryMiB() < MIN_FREE_MEMORY_MIB) return false;
        int effective = p.availableSlots() - assignedCounts.getOrDefault(workerId, 0);
        return effective > 0;
    }

    private double score(UUID workerId, WorkerCapacityPayload p, ResourceLocation dimension) {
        int effectiveSlots = p.availableSlots() - assignedCounts.getOrDefault(workerId, 0);
        double slotScore = Math.max(0, effectiveSlots) * WEIGHT_SLOTS;
        double speedScore = WEIGHT_SPEED / Math.max(1L, p.avgGenerationMs());
        double memScore = (p.freeMemoryMiB() / 1024.0) * WEIGHT_MEMORY;
        double dimBonus = (dimension != null && dimension.equals(p.optimalDimension()))
                ? DIMENSION_BONUS : 0.0;
        return slotScore + speedScore + memScore + dimBonus;
    }

    public Map<UUID, WorkerCapacityPayload> snapshot() {
        return Map.copyOf(capacities);
    }

    public int workerCount() {
        return capacities.size();
    }

    public int totalAvailableSlots() {
        return capacities.entrySet().stream()
                .filter(e -> isEligible(e.getKey(), e.getValue()))
                .mapToInt(e -> Math.max(0,
                        e.getValue().availableSlots() - assignedCounts.getOrDefault(e.getKey(), 0)))
                .sum();
    }

    public int getAssignedCount(UUID workerId) {
        return assignedCounts.getOrDefault(workerId, 0);
    }

    public long getAvgGenerationMs(UUID workerId) {
        WorkerCapacityPayload p = capacities.get(workerId);
        return p != null ? p.avgGenerationMs() : 0L;
    }

    public int sustainableConcurrentSent(long windowMs, long floorAvgMs) {
        int total = 0;
        for (Map.Entry<UUID, WorkerCapacityPayload> e : capacities.entrySet()) {
            if (!isEligible(e.getKey(), e.getValue())) continue;
            WorkerCapacityPayload p = e.getValue();
            int freeSlots = Math.max(0,
                    p.availableSlots() - assignedCounts.getOrDefault(e.getKey(), 0));
            if (freeSlots == 0) continue;
            long avg = p.avgGenerationMs();
            int throughput = (avg <= 0) ? freeSlots
                    : (int) Math.max(1, windowMs / Math.max(floorAvgMs, avg));
            total += Math.min(freeSlots, throughput);
        }
        return total;
    }
}
