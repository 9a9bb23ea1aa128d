/*
 * Writes a one-off text snapshot of the far-terrain state to a timestamped file under the game
 * directory and returns its path. dump() opens the file and calls the section writers in a fixed
 * order: world, settings, voxel cache, coverage rings, storage, rendering, memory. They share only
 * the writer, and each reads the live static state of the caches, stores and config at the moment
 * it runs. Any throwable ends the dump with a warning and a null result.
 */
package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.LordaTraConfig;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Diagnostic du terrain lointain, écrit dans un fichier texte
 * ({@code <gameDir>/lordatra/diag/diag-lod-yyyyMMdd-HHmmss.txt}, à côté de l'audit des textures).
 *
 * <p>Photographie l'état du LOD au moment de l'appui : monde, réglages, contenu du cache voxel
 * (résolutions, prédictions, rétrogradations), couverture par anneaux autour du joueur, stockage
 * disque, couche de surface de la carte, maillages, pré-génération, inventaire et mémoire.</p>
 */
public final class LodDiagnostic {

    private LodDiagnostic() {}

    /** Bornes des anneaux de couverture (chunks, distance de Tchebychev au joueur). */
    private static final int[] RINGS = {8, 16, 32, 64, 128, 256, 512};

    /**
     * Second-level resolution: two dumps in the same second get the same name, and the default
     * options of Files.newBufferedWriter truncate the file, so the later one replaces the earlier.
     */
    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);
    private static final DateTimeFormatter TEXT_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    /** Écrit le fichier de diagnostic ; renvoie son chemin, ou null en cas d'échec. */
    public static Path dump() {
        Minecraft mc = Minecraft.getInstance();
        try {
            // Timed before the directory and file are created, so the footer's duration includes
            // disk I/O as well as the sections.
            long t0 = System.currentTimeMillis();
            LocalDateTime now = LocalDateTime.now();
            Path dir = mc.gameDirectory.toPath().resolve("lordatra").resolve("diag");
            Files.createDirectories(dir);
            Path out = dir.resolve("diag-lod-" + FILE_TS.format(now) + ".txt");
            // try-with-resources closes, and so flushes, the writer before the path is logged and
            // returned, so the reported file is complete.
            try (BufferedWriter w = Files.newBufferedWriter(out)) {
                w.write("LordaTra — diagnostic du terrain lointain (LOD)\n");
                w.write("date : " + TEXT_TS.format(now) + "\n\n");
                writeWorld(w, mc);
                writeSettings(w);
                writeCache(w);
                writeCoverage(w, mc);
                writeStorage(w);
                writeRendering(w);
                writeMemory(w);
                w.write("\n(diagnostic calculé en " + (System.currentTimeMillis() - t0) + " ms)\n");
            }
            LordaTra.LOGGER.info("[LordaTra/Diagnostic] Diagnostic LOD écrit : {}", out);
            // With no player, for example when called from a menu, the only trace is the log line.
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal(
                        "§e[LordaTra] Diagnostic LOD écrit dans lordatra/diag (" + out.getFileName() + ")."), false);
            }
            return out;
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Diagnostic] Diagnostic LOD non écrit : {}", t.toString());
            return null;
        }
    }

    private static void writeWorld(BufferedWriter w, Minecraft mc) throws java.io.IOException {
        w.write("=== MONDE ===\n");
        w.write("cache : " + LodCacheStore.worldId() + "\n");
        // The cache identifier is written even without a loaded level. The dimension, player
        // position and render distance are not.
        if (mc.level == null) {
            w.write("aucun monde chargé\n\n");
            return;
        }
        w.write("dimension : " + mc.level.dimension().location() + "\n");
        if (mc.player != null) w.write(String.format(Locale.ROOT, "joueur : x=%.1f y=%.1f z=%.1f (chunk %d, %d)%n",
                mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                mc.player.chunkPosition().x, mc.player.chunkPosition().z));
        w.write("distance de rendu effective : " + mc.options.getEffectiveRenderDistance() + " chunks\n\n");
    }

    private static void writeSettings(BufferedWriter w) throws java.io.IOException {
        w.write("=== RÉGLAGES ===\n");
        LordaTraConfig c = LordaTraConfig.get();
        w.write("LOD activé : " + yes(c.isLodEnabled()) + " · paliers de détail : " + yes(c.isLodDetailTiers())
                + " · portée LOD : " + c.getLodViewDistance() + " chunks\n");
        w.write("texturé : " + yes(c.isLodTextured()) + " (rayon " + c.getLodTexturedRadius() + ") · pré-génération : "
                + yes(c.isLodPregen()) + " (rayon " + c.getLodPregenRadius() + ") · brume à "
                + c.getFogStartPercent() + " %\n");
        w.write("renderer voxel : " + yes(VoxelLodRenderer.ENABLED) + " · horizon auto : "
                + VoxelLodRenderer.autoCeilingChunks() + " chunks · peinture : " + yes(LodPrototypeRenderer.ENABLED) + "\n");
        w.write("carte détaillée : " + yes(SurfaceMapLayer.ENABLED) + " · affinage à la demande : "
                + yes(LodMapFocus.ENABLED) + "\n\n");
    }

    private static void writeCache(BufferedWriter w) throws java.io.IOException {
        w.write("=== CACHE VOXEL (MÉMOIRE) ===\n");
        Map<Integer, Integer> byRes = new TreeMap<>();
        int predicted = 0, degraded = 0;
        long spans = 0;
        int maxSpans = 0;
        // Each key is decoded back to coordinates and the entry is fetched again. A null entry is
        // skipped, so these counts cover only entries found now and may not match size(), which is
        // read afterwards.
        for (long k : VoxelLodCache.chunkKeys()) {
            int cx = VoxelLodCache.keyCx(k), cz = VoxelLodCache.keyCz(k);
            VoxelLodCache.Entry e = VoxelLodCache.get(cx, cz);
            if (e == null) continue;
            byRes.merge(e.res(), 1, Integer::sum);
            if (VoxelLodCache.isPredicted(cx, cz)) predicted++;
            if (VoxelLodCache.isDegraded(cx, cz)) degraded++;
            // The span count of a chunk is the length of its spanY1 array; a null array counts as
            // zero.
            int n = e.spanY1() == null ? 0 : e.spanY1().length;
            spans += n;
            maxSpans = Math.max(maxSpans, n);
        }
        int size = VoxelLodCache.size();
        w.write("chunks : " + size + " · prédits : " + predicted + " · rétrogradés par l'éviction : " + degraded
                + " · version : " + VoxelLodCache.ownedVersion() + "\n");
        w.write("éviction au-delà de " + VoxelLodCache.evictRadiusChunks + " chunks (garde res ≤ "
                + VoxelLodCache.keepCoarseResMax + ") · atlas = res ≤ " + VoxelLodCache.ATLAS_RES_MAX + "\n");
        // Integer average: for example, 1000 spans over 300 chunks gives 3. The ternary and max(1,
        // …) both keep the division away from zero.
        w.write("spans : " + spans + " au total, " + (size == 0 ? 0 : spans / Math.max(1, size))
                + " par chunk en moyenne, " + maxSpans + " au plus\n");
        w.write("résolutions :");
        if (byRes.isEmpty()) w.write(" (vide)");
        for (Map.Entry<Integer, Integer> en : byRes.entrySet()) w.write(" res" + en.getKey() + "=" + en.getValue());
        w.write("\n\n");
    }

    /** Couverture par anneaux carrés autour du joueur : connus, fins, atlas, prédits. */
    private static void writeCoverage(BufferedWriter w, Minecraft mc) throws java.io.IOException {
        w.write("=== COUVERTURE AUTOUR DU JOUEUR ===\n");
        if (mc.player == null) { w.write("pas de joueur\n\n"); return; }
        int pcx = mc.player.chunkPosition().x, pcz = mc.player.chunkPosition().z;
        int rings = RINGS.length;
        long[] total = new long[rings], known = new long[rings], fine = new long[rings],
                atlas = new long[rings], pred = new long[rings], paint = new long[rings], surface = new long[rings];
        int maxR = RINGS[rings - 1];
        // Couche de surface : présence de la région sur le disque (sans lire les tuiles).
        SurfaceMapStore store = SurfaceMapLayer.isReady() ? SurfaceMapLayer.store() : null;
        // The scan covers a 1024×1024 square of chunk offsets, about a million lookups. Because
        // the range is half-open, dx = -512 gives d = 512, which falls past the last ring and is
        // skipped.
        for (int dz = -maxR; dz < maxR; dz++) {
            for (int dx = -maxR; dx < maxR; dx++) {
                // Chebyshev distance picks the ring. Ring r holds d in [RINGS[r-1], RINGS[r]), and
                // ring 0 holds d < 8. For example, dx = -20 and dz = 5 give d = 20, which lands in
                // ring 2 (16–32).
                int d = Math.max(Math.abs(dx), Math.abs(dz));
                int r = 0;
                while (r < rings && d >= RINGS[r]) r++;
                if (r >= rings) continue;
                int cx = pcx + dx, cz = pcz + dz;
                total[r]++;
                VoxelLodCache.Entry e = VoxelLodCache.get(cx, cz);
                if (e != null) {
                    known[r]++;
                    // The three classes do not overlap. Predicted wins whatever the resolution;
                    // otherwise res ≤ ATLAS_RES_MAX counts as atlas and anything finer as fine.
                    if (VoxelLodCache.isPredicted(cx, cz)) pred[r]++;
                    else if (e.res() <= VoxelLodCache.ATLAS_RES_MAX) atlas[r]++;
                    else fine[r]++;
                }
                // The region check is made for every chunk, so one region file on disk counts once
                // for each of its chunks that falls in the ring.
                if (store != null && store.hasRegion(SurfaceTile.regionOf(cx), SurfaceTile.regionOf(cz))) surface[r]++;
                // (dx | dz) & 3 == 0 keeps offsets where both are multiples of 4, negatives
                // included (-4 & 3 = 0). That is one chunk in each 4×4 block, so later paint
                // counts are multiplied by 16.
                if (((dx | dz) & 3) == 0 && LodChunkCache.get(cx, cz) != null) paint[r]++;
            }
        }
        w.write(String.format(Locale.ROOT, "%-12s %9s %8s %8s %8s %8s %9s %10s%n",
                "anneau", "chunks", "voxel", "fins", "atlas", "prédits", "surface°", "peinture*"));
        // Holds the previous bound for the row label, giving "0–8", then "8–16", and so on.
        int inner = 0;
        for (int r = 0; r < rings; r++) {
            w.write(String.format(Locale.ROOT, "%-12s %9d %7.1f%% %8d %8d %8d %8.1f%% %9.1f%%%n",
                    inner + "–" + RINGS[r], total[r], pct(known[r], total[r]), fine[r], atlas[r], pred[r],
                    pct(surface[r], total[r]), pct(paint[r] * 16, total[r])));
            inner = RINGS[r];
        }
        w.write("(° chunks dont la région de surface est sur le disque · * peinture estimée sur un chunk sur 16)\n\n");
    }

    private static void writeStorage(BufferedWriter w) throws java.io.IOException {
        w.write("=== STOCKAGE ===\n");
        VoxelDiskStore d = VoxelLodStore.disk();
        // Three states: no store yet, a store in error, or the number of chunks it holds. The
        // reload status is then nested: finished, loading near the horizon, or loading in the
        // background.
        w.write("cache voxel disque : " + (d == null ? "non ouvert" : (d.isOk() ? d.size() + " chunks" : "en erreur"))
                + " · relecture : " + (VoxelLodStore.isFullyLoaded() ? "terminée"
                : (VoxelLodStore.isLoading() ? "en cours (horizon proche)" : "en cours (arrière-plan)"))
                + (VoxelLodStore.isRestoring() ? " · restauration en cours" : "") + "\n");
        w.write("couche de surface : " + SurfaceMapLayer.status() + "\n");
        w.write("inventaire annoncé au serveur : " + LodInventoryClient.status() + "\n");
        w.write("affinage à la demande : " + LodMapFocus.status() + "\n\n");
    }

    private static void writeRendering(BufferedWriter w) throws java.io.IOException {
        w.write("=== PEINTURE ET MAILLAGES ===\n");
        w.write("grille de peinture : " + LodChunkCache.size() + " chunks · maillages : " + LodMeshManager.meshCount()
                + " · à reconstruire : " + LodMeshManager.dirtyCount() + "\n");
        w.write("pré-génération : recette " + (LodPregenScheduler.hasRecipe() ? "reçue" : "absente")
                + " · en vol : " + LodPregenScheduler.inFlight() + "\n");
        w.write("abandons depuis le démarrage : " + LodTextureAudit.CELLS_DROPPED.get() + " cellules, "
                + LodTextureAudit.MESHES_DROPPED.get() + " maillages\n\n");
    }

    private static void writeMemory(BufferedWriter w) throws java.io.IOException {
        Runtime rt = Runtime.getRuntime();
        // Every figure is divided by a mebibyte with integer division, so values are truncated to
        // whole units.
        long mb = 1024L * 1024L;
        w.write("=== MÉMOIRE ===\n");
        // Used memory is allocated heap minus its free part. Max is the heap ceiling the JVM may
        // grow to.
        w.write("utilisée : " + (rt.totalMemory() - rt.freeMemory()) / mb + " Mo · allouée : " + rt.totalMemory() / mb
                + " Mo · max : " + rt.maxMemory() / mb + " Mo · processeurs : " + rt.availableProcessors() + "\n");
    }

    private static String yes(boolean b) { return b ? "oui" : "non"; }

    private static double pct(long part, long whole) {
        // A zero total gives 0 rather than NaN. The cap at 100 matters for the scaled paint
        // estimate, which can exceed the ring's real total.
        return whole == 0 ? 0.0 : Math.min(100.0, 100.0 * part / whole);
    }
}
