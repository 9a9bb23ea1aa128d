package fr.lordatra.lordatra.client;

import fr.lordatra.lordatra.LordaTra;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

/**
 * CPU micro-benchmark for automatic worker thread count detection (mode AUTO).
 *
 * <p>Principe : un CPU puissant termine le benchmark synthétique plus vite,
 * ce qui se traduit par un score de "latence de chunk" plus faible et donc
 * un nombre de slots plus élevé.</p>
 *
 * <h3>Calibration</h3>
 * <ul>
 *   <li>{@link #BENCHMARK_DURATION_MS} — 400 ms de mesure</li>
 *   <li>{@link #CALIBRATION_ITERATIONS} — 20 000 iter/sample</li>
 *   <li>{@link #LATENCY_CALIBRATION_FACTOR} — 100 000 : latence estimée en ms/chunk</li>
 *   <li>{@link #TARGET_LATENCY_MS} — 800 ms : slots = 800 ms / latence chunk.</li>
 *   <li>Résultat borné à [{@link #MIN_SLOTS}, {@link #MAX_SLOTS}] et à la moitié des cœurs logiques.</li>
 * </ul>
 *
 * <p>Exécuté en tâche de fond via {@link #runAsync()} ; retourne le nombre de
 * slots recommandé.</p>
 */
public final class CpuBenchmark {

    private CpuBenchmark() {}

    // ── Constantes (tunables ici) ─────────────────────────────────────────────

    /** Durée du benchmark en millisecondes. */
    private static final long BENCHMARK_DURATION_MS = 400L;

    /** Nombre d'itérations de la charge synthétique par sample. */
    private static final int CALIBRATION_ITERATIONS = 20_000;

    /**
     * Facteur de calibration latence (en ms) : latence = LATENCY_CALIBRATION_FACTOR / (iter/ms).
     */
    private static final long LATENCY_CALIBRATION_FACTOR = 100_000L;

        /**
         * Objectif de latence cible pour obtenir un nombre de slots recommandé.
         */
    private static final long TARGET_LATENCY_MS = 800L;

    /** Nombre de slots minimum recommandé. */
    private static final int MIN_SLOTS = 2;

    /** Nombre de slots maximum recommandé (plafond UI). */
    public static final int MAX_SLOTS = 10;

    /** Fallback en cas d'erreur : 2 slots. */
    private static final int FALLBACK_SLOTS = 2;

    // ── État statique (dernière valeur mesurée) ───────────────────────────────

    private static volatile int  lastResult      = -1; // -1 = benchmark jamais lancé
    /**
     * Both fields are volatile because run() writes them on the benchmark thread while the client
     * thread reads them.
     */
    private static volatile long lastLatencyMs   = -1; // latence estimée par chunk (ms)

    /**
     * Retourne le dernier résultat du benchmark (ou -1 si non encore lancé).
     *
     * @return nombre de worker slots recommandé, ou -1
     */
    public static int getLastResult() {
        return lastResult;
    }

    /**
     * Retourne la latence estimée par chunk du dernier benchmark (ms).
     *
     * @return latence en ms, ou -1 si inconnue
     */
    public static long getLastLatencyMs() {
        return lastLatencyMs;
    }

    /**
     * Injecte directement le résultat du benchmark depuis le cache persisté,
     * pour éviter de relancer un benchmark inutile.
     *
     * @param slots nombre de slots (clampé à [MIN_SLOTS, MAX_SLOTS])
     */
    public static void injectCachedResult(int slots) {
        // Only the MIN/MAX bounds apply here; the half-core cap from run() is not applied. For
        // example, 14 becomes 10 and 0 becomes 2.
        int clamped = Math.max(MIN_SLOTS, Math.min(MAX_SLOTS, slots));
        if (clamped != slots) {
            LordaTra.LOGGER.info(
                    "[CpuBenchmark] Slots en cache ({}) re-plafonnés à {} (MIN={}, MAX={}).",
                    slots, clamped, MIN_SLOTS, MAX_SLOTS);
        }
        lastResult    = clamped;
        // -1 marks the latency as unknown, the same value used by the fallback path.
        lastLatencyMs = -1; // latence inconnue depuis le cache
    }

    // ── Benchmark ─────────────────────────────────────────────────────────────

    /**
     * Lance le benchmark en tâche de fond et retourne un {@link CompletableFuture}
     * contenant le nombre de slots recommandé (2–10).
     *
     * @return future résolu une fois le benchmark terminé
     */
    public static CompletableFuture<Integer> runAsync() {
        // Each call starts its own new thread, so calling runAsync twice runs two benchmarks at
        // once.
        return CompletableFuture.supplyAsync(
                CpuBenchmark::run,
                r -> {
                    Thread t = new Thread(r, "lordatra-cpu-benchmark");
                    // A daemon thread never keeps the JVM alive at exit.
                    t.setDaemon(true);
                    // Lower priority reduces contention with the render and client threads during
                    // the 400 ms run.
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    t.start();
                }
        );
    }

    // ── Implémentation ────────────────────────────────────────────────────────

    private static int run() {
        try {
            LordaTra.LOGGER.info(
                    "[CpuBenchmark] Démarrage benchmark CPU ({} ms)…", BENCHMARK_DURATION_MS);

            // Wall-clock time bounds the run; the per-sample timing uses nanoTime.
            long start    = System.currentTimeMillis();
            long deadline = start + BENCHMARK_DURATION_MS;

            long totalIterations = 0;
            long samples         = 0;

            // ── Phase 1 : mesure ──────────────────────────────────────────────
            while (System.currentTimeMillis() < deadline) {
                long sampleStart = System.nanoTime();
                runSyntheticLoad(CALIBRATION_ITERATIONS);
                long sampleNs = System.nanoTime() - sampleStart;
                totalIterations += CALIBRATION_ITERATIONS;
                samples++;

                // Céder une fois tous les 5 samples pour éviter de monopoliser un cœur.
                if (samples % 5 == 0) Thread.yield();
            }

            long elapsedMs = System.currentTimeMillis() - start;
            // A non-positive elapsed time would divide by zero below. Zero samples occurs if the
            // deadline had already passed before the loop.
            if (elapsedMs <= 0 || samples == 0) {
                LordaTra.LOGGER.warn(
                        "[CpuBenchmark] Benchmark invalide (elapsed={}ms samples={}) → fallback {} slots",
                        elapsedMs, samples, FALLBACK_SLOTS);
                return applyResult(FALLBACK_SLOTS, -1);
            }

            // ── Phase 2 : calcul du score ─────────────────────────────────────
            // iter/ms = totalIterations / elapsedMs
            // Plus iter/ms est élevé → CPU rapide → latence faible
            double iterPerMs = (double) totalIterations / elapsedMs;

            // latence estimée = facteur_calibration / (iter/ms)
            long estimatedLatencyMs = (long) (LATENCY_CALIBRATION_FACTOR / iterPerMs);
            // Above 100 000 iter/ms the truncated latency would be 0, and dividing
            // TARGET_LATENCY_MS by it would throw ArithmeticException.
            if (estimatedLatencyMs <= 0) estimatedLatencyMs = 1; // plancher de sécurité

            // slots = TARGET_LATENCY / latence  (latence faible → beaucoup de slots)
            int recommendedSlots = (int) (TARGET_LATENCY_MS / estimatedLatencyMs);

            // ── Cap par nombre de cœurs logiques disponibles ──────────────────
            // Pas plus de workers que la moitié des cœurs logiques (au moins MIN_SLOTS),
            // pour ne pas geler le poste du joueur.
            int availableCores = Runtime.getRuntime().availableProcessors();
            // Example: 400 ms and 40 samples give 800 000 iterations, so 2 000 iter/ms. That is
            // 100 000 / 2 000 = 50 ms/chunk and 800 / 50 = 16 slots. This is clamped to 10, then
            // capped to 4 on 8 logical cores. cpuCap is at least 2, so the result never drops
            // below MIN_SLOTS.
            int cpuCap = Math.max(MIN_SLOTS, availableCores / 2);
            recommendedSlots = Math.max(MIN_SLOTS, Math.min(MAX_SLOTS, recommendedSlots));
            // The core cap is applied after the [MIN, MAX] clamp, so it has the final say.
            recommendedSlots = Math.min(recommendedSlots, cpuCap);

            LordaTra.LOGGER.info(
                    "[CpuBenchmark] Résultat : {} iter/ms → ~{}ms/chunk → {} slots recommandés "
                    + "(cpuCap={}, procs={}).",
                    (long) iterPerMs, estimatedLatencyMs, recommendedSlots,
                    cpuCap, Runtime.getRuntime().availableProcessors());

            return applyResult(recommendedSlots, estimatedLatencyMs);

        } catch (Throwable t) {
            LordaTra.LOGGER.warn(
                    "[CpuBenchmark] Erreur benchmark : {} → fallback {} slots",
                    t.getMessage(), FALLBACK_SLOTS);
            // Every failure resolves to FALLBACK_SLOTS, so the future always completes normally
            // and its thenAccept callback always runs.
            return applyResult(FALLBACK_SLOTS, -1);
        }
    }

    /**
     * The cached result and latency are updated together on every exit path of run().
     */
    private static int applyResult(int slots, long latencyMs) {
        lastResult    = slots;
        lastLatencyMs = latencyMs;
        return slots;
    }

    /**
     * Simule une charge de travail de type bruit de terrain : boucle
     * de calculs trigonométriques et de racines sur des coordonnées aléatoires.
     */
    private static void runSyntheticLoad(int iterations) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        double acc = 0.0;

        for (int i = 0; i < iterations; i++) {
            // Random inputs keep the loop body from being precomputed, so each iteration does real
            // floating-point work.
            double x = rng.nextDouble() * 64;
            double z = rng.nextDouble() * 64;

            // Calculs de bruit simplifiés (simule heightmap)
            acc += Math.sin(x * 0.1) * Math.cos(z * 0.1)
                 + Math.sqrt(x * x + z * z) * 0.001;
        }

        // Empêcher l'élimination dead-code (le JIT ne peut pas ignorer acc)
        if (acc == Double.MAX_VALUE) {
            LordaTra.LOGGER.debug("[CpuBenchmark] acc={}", acc);
        }
    }
}
