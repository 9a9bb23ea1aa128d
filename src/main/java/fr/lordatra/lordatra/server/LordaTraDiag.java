package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * LordaTra diag — profileur statistique autonome du thread serveur.
 *
 * <h2>Mesures</h2>
 * <ul>
 *   <li><b>charge utilisée</b> = temps de calcul de tick / 50 ms, lu via
 *       {@link PressureMonitor}.</li>
 *   <li><b>implication LordaTra</b> = % d'échantillons avec une frame
 *       {@code fr.lordatra} dans la pile.</li>
 *   <li>top SELF (méthode en sommet de pile) et top INCLUSIVE (méthode
 *       présente dans la pile).</li>
 * </ul>
 *
 * <h2>Sorties</h2>
 * <ul>
 *   <li><b>Rapport toutes les 60 s</b> {@code world/lordatra_diag/diag-<date>.txt}.</li>
 *   <li><b>Rapport final à l'arrêt</b> via {@link #stop(MinecraftServer)}.</li>
 *   <li><b>Rotation</b> : garde les N derniers fichiers, avec un plafond de
 *       taille. Log INFO {@code [LordaTra/Diag]} au démarrage et à chaque
 *       rapport.</li>
 * </ul>
 */
public final class LordaTraDiag {

    /** Bascule : false → le hook tick sort aussitôt. */
    public static volatile boolean ENABLED = true;

    /** Intervalle entre deux échantillons (~100 Hz). */
    private static final long SAMPLE_MS = 10;
    /** Fenêtre de sommation avant écriture du rapport. */
    private static final long REPORT_MS = 60_000;
    /** Nombre de lignes top écrites dans le rapport. */
    private static final int TOP_N = 30;

    private static final int MAX_REPORTS = 30;
    private static final long MAX_DIR_BYTES = 64L * 1024 * 1024; // 64 MB

    private static volatile Thread serverThread;
    private static volatile Thread sampler;
    private static volatile boolean running = false;
    private static Path outDir;

    /** signature → compte. concurrent : l'échantillonneur écrit pendant qu'on lit. */
    private static final Map<String, int[]> SELF = new ConcurrentHashMap<>();
    private static final Map<String, int[]> INCL = new ConcurrentHashMap<>();
    private static final AtomicLong SAMPLES = new AtomicLong();
    /** échantillons dont la pile contient une frame fr.lordatra. */
    private static final AtomicLong LORDATRA_SAMPLES = new AtomicLong();
    private static volatile long windowStart;

    private LordaTraDiag() {
    }

    /** Appelé à chaque tick serveur. */
    public static void onServerTick(MinecraftServer server) {
        if (!ENABLED) {
            return;
        }
        // Refreshed every tick, so the sampler profiles whichever thread last called this hook.
        serverThread = Thread.currentThread();
        if (!running) {
            start(server);
        }
        if (System.currentTimeMillis() - windowStart >= REPORT_MS) {
            try {
                writeReport(server, false);
            } catch (Throwable ignored) {
                // le diag ne doit JAMAIS faire tomber le tick
            }
        }
    }

    /**
     * The running check is repeated under the lock so concurrent first ticks start only one
     * sampler.
     */
    private static synchronized void start(MinecraftServer server) {
        if (running) {
            return;
        }
        try {
            outDir = server.getWorldPath(LevelResource.ROOT)
                    .resolve("lordatra_diag");
            Files.createDirectories(outDir);
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Diag] Dossier diag impossible → profileur off: {}", t.toString());
            ENABLED = false; // évite de ré-essayer à chaque tick
            return;
        }
        windowStart = System.currentTimeMillis();
        // Set before the thread starts, or sampleLoop would see false and exit at once.
        running = true;
        sampler = new Thread(LordaTraDiag::sampleLoop, "LordaTra-Diag-Sampler");
        sampler.setDaemon(true); // ne bloque jamais l'extinction du serveur
        sampler.setPriority(Thread.MIN_PRIORITY);
        sampler.start();
        LordaTra.LOGGER.info("[LordaTra/Diag] Profileur serveur DÉMARRÉ (échantillonnage {} Hz, rapport /{}s) → {}",
                1000 / SAMPLE_MS, REPORT_MS / 1000, outDir);
    }

    /** Boucle d'échantillonnage : ne fait que copier et compter la pile du thread serveur. */
    private static void sampleLoop() {
        // Clearing ENABLED ends sampling even while running stays true.
        while (running && ENABLED) {
            try {
                Thread t = serverThread;
                if (t != null) {
                    StackTraceElement[] st = t.getStackTrace();
                    if (st.length > 0) {
                        SAMPLES.incrementAndGet();
                        // Only the top frame counts as SELF, so SELF counts sum to the sample
                        // count.
                        bump(SELF, sig(st[0]));
                        // Each signature counts once per sample, so recursion cannot push an
                        // INCLUSIVE entry above 100 %.
                        HashSet<String> seen = new HashSet<>();
                        boolean hasLordaTraFrame = false;
                        for (StackTraceElement e : st) {
                            String s = sig(e);
                            if (seen.add(s)) {
                                bump(INCL, s);
                            }
                            // A prefix test on the class name, so any class under fr.lordatra
                            // counts.
                            if (!hasLordaTraFrame && e.getClassName().startsWith("fr.lordatra")) {
                                hasLordaTraFrame = true;
                            }
                        }
                        if (hasLordaTraFrame) {
                            LORDATRA_SAMPLES.incrementAndGet();
                        }
                    }
                }
            } catch (Throwable ignored) {
                // jamais la mort de l'échantillonneur
            }
            try {
                Thread.sleep(SAMPLE_MS);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    private static void bump(Map<String, int[]> m, String k) {
        // compte dans compute : atomique face au retrait de snapshotAndClear
        m.compute(k, (x, v) -> { if (v == null) v = new int[1]; v[0]++; return v; });
    }

    /**
     * The package is dropped and overloads share a name, so same-named classes or methods merge
     * into one line.
     */
    private static String sig(StackTraceElement e) {
        String c = e.getClassName();
        int dot = c.lastIndexOf('.');
        String simple = dot >= 0 ? c.substring(dot + 1) : c;
        return simple + "." + e.getMethodName();
    }

    /**
     * Écrit le rapport et remet les compteurs à zéro. {@code finalReport} :
     * marqué dans l'en-tête (rapport à l'arrêt). Tolérant aux erreurs E/S.
     */
    private static synchronized void writeReport(MinecraftServer server, boolean finalReport) {
        // Counters and the window are reset before the empty check, so a window with no samples
        // still starts a fresh 60 s window.
        long n = SAMPLES.getAndSet(0);
        long lordatraCount = LORDATRA_SAMPLES.getAndSet(0);
        long durMs = System.currentTimeMillis() - windowStart;
        windowStart = System.currentTimeMillis();
        List<Map.Entry<String, int[]>> selfTop = snapshotAndClear(SELF);
        List<Map.Entry<String, int[]>> inclTop = snapshotAndClear(INCL);
        // Returning here also guarantees n > 0 for the percentage divisions below and in writeTop.
        if (n == 0) {
            return; // aucun échantillon sur la fenêtre
        }
        // -1 means PressureMonitor threw, and the report then prints -1.0 for that field.
        double mspt = -1, tickMs = -1, tickMax = -1;
        try {
            mspt = PressureMonitor.currentMspt();
        } catch (Throwable ignored) {
        }
        try {
            tickMs = PressureMonitor.currentTickMs();
            tickMax = PressureMonitor.maxTickMs();
        } catch (Throwable ignored) {
        }
        double lordatraPct = 100.0 * lordatraCount / n;

        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        Path file = outDir.resolve("diag-" + stamp + (finalReport ? "-final" : "") + ".txt");
        try (BufferedWriter w = Files.newBufferedWriter(file)) {
            w.write("=== LordaTra Diag — profil serveur ===\n");
            w.write("date            : " + new Date() + (finalReport ? "  (rapport final / arrêt)" : "") + "\n");
            // Example: 60000 ms and 6000 samples gives 100 Hz. Math.max keeps a zero duration from
            // dividing by zero.
            w.write("fenêtre         : " + durMs + " ms, " + n + " échantillons (~"
                    + (1000 * n / Math.max(1L, durMs)) + " Hz)\n");
            // Example: a 20 ms tick prints 40 % used and 60 % margin. Above 50 ms the margin is
            // clamped to 0.
            w.write(String.format("CHARGE (tick)   : %.1f ms de calcul sur les 50 ms disponibles "
                    + " → %.0f %% utilisés, %.0f %% de marge%n", tickMs, 100.0 * tickMs / 50.0,
                    Math.max(0, 100.0 - 100.0 * tickMs / 50.0)));
            w.write(String.format("pire tick       : %.1f ms%s%n", tickMax,
                    tickMax > 50 ? "  (dépassement → images perdues)" : ""));
            w.write(String.format("intervalle      : %.1f ms → ~%.1f TPS   (sommeil compris ; vaut ~50 ms dès que "
                    + "le serveur tient la cadence — NE PAS lire comme une charge)%n",
                    mspt, mspt > 0 ? Math.min(20.0, 1000.0 / mspt) : 20.0));
            w.write(String.format("implication LordaTra : %.1f %% des échantillons ont une frame fr.lordatra dans la pile%n",
                    lordatraPct));
            w.write("\n");
            w.write("--- TOP 30 SELF (temps PROPRE : méthode en sommet de pile) ---\n");
            writeTop(w, selfTop, n);
            w.write("\n");
            w.write("--- TOP 30 INCLUSIVE (temps TOTAL : méthode présente dans la pile) ---\n");
            writeTop(w, inclTop, n);
            w.write("\n(Astuce : SELF = où le CPU brûle vraiment ; INCLUSIVE = quel sous-système "
                    + "appelle ça.)\n");
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[LordaTra/Diag] écriture rapport échouée: {}", t.toString());
            return;
        }
        LordaTra.LOGGER.info("[LordaTra/Diag] Rapport écrit → {} (MSPT~{}ms, LordaTra {}%)",
                file, String.format("%.0f", mspt), String.format("%.0f", lordatraPct));
        // Pruning runs only after a successful write.
        pruneReports();
    }

    /** Garde les N derniers fichiers + plafond de taille. Silencieux. */
    private static void pruneReports() {
        if (outDir == null) {
            return;
        }
        try {
            List<Path> files;
            try (Stream<Path> s = Files.list(outDir)) {
                files = s.filter(p -> {
                    String n = p.getFileName().toString();
                    return n.startsWith("diag-") && n.endsWith(".txt");
                }).sorted(Comparator.comparing(LordaTraDiag::lastModifiedSafe)).collect(Collectors.toList());
            }
            // A negative excess deletes nothing.
            int excess = files.size() - MAX_REPORTS;
            for (int i = 0; i < excess; i++) {
                try {
                    Files.deleteIfExists(files.get(i));
                } catch (Throwable ignored) {
                }
            }
            // cap de taille sur ce qui reste (du plus récent vers le plus vieux)
            long total = 0;
            // Walks from newest to the oldest survivor, skipping files already deleted by count.
            // The total only grows, so once past 64 MB every older file goes too, and the newest
            // one goes if it alone exceeds the cap.
            for (int i = files.size() - 1; i >= Math.max(0, excess); i--) {
                Path p = files.get(i);
                total += sizeSafe(p);
                if (total > MAX_DIR_BYTES) {
                    try {
                        Files.deleteIfExists(p);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static FileTime lastModifiedSafe(Path p) {
        try {
            return Files.getLastModifiedTime(p);
        } catch (Throwable t) {
            return FileTime.fromMillis(0);
        }
    }

    private static long sizeSafe(Path p) {
        try {
            return Files.size(p);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static List<Map.Entry<String, int[]>> snapshotAndClear(Map<String, int[]> m) {
        // Retrait clé par clé : un échantillon compté pendant la copie reste pour la fenêtre suivante,
        // et les compteurs retirés ne bougent plus pendant le tri.
        List<Map.Entry<String, int[]>> list = new ArrayList<>();
        for (String k : m.keySet()) {
            // Removing each key while bump may still run keeps every count: compute is atomic per
            // key, so an increment lands either in the removed array or in a fresh one for the
            // next window.
            int[] v = m.remove(k);
            if (v != null) list.add(Map.entry(k, v));
        }
        list.sort(Comparator.<Map.Entry<String, int[]>>comparingInt(e -> e.getValue()[0]).reversed());
        return list;
    }

    private static void writeTop(BufferedWriter w, List<Map.Entry<String, int[]>> top, long total) throws IOException {
        int lim = Math.min(TOP_N, top.size());
        for (int i = 0; i < lim; i++) {
            Map.Entry<String, int[]> e = top.get(i);
            // Both tables divide by the sample count, not by their own sum.
            double pct = 100.0 * e.getValue()[0] / total;
            w.write(String.format("%5.1f%%  %6d  %s%n", pct, e.getValue()[0], e.getKey()));
        }
    }

    /** Arrêt propre : rapport final + arrêt de l'échantillonneur. */
    public static void stop(MinecraftServer server) {
        if (!running) {
            return;
        }
        try {
            // The final report is written while running is still true. writeReport is
            // synchronized, so it cannot interleave with a tick report.
            writeReport(server, true);
        } catch (Throwable ignored) {
        }
        running = false;
        try {
            if (sampler != null) {
                sampler.interrupt();
            }
        } catch (Throwable ignored) {
        }
        sampler = null;
        // Samples counted between the final report and the sampler's exit are discarded here. A
        // later tick starts a fresh profile.
        SELF.clear();
        INCL.clear();
        SAMPLES.set(0);
        LORDATRA_SAMPLES.set(0);
    }
}
