package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class SurfaceMapLayer {
    private SurfaceMapLayer() {}

    /** Couche de surface activée. Désactivée : rien n'est ouvert ni écrit. */
    public static volatile boolean ENABLED = true;

    /** Période d'écriture disque (ms). */
    private static final long FLUSH_INTERVAL_MS = 30_000L;

    private static volatile SurfaceMapStore STORE = null;
    private static volatile String currentWorldId = null;
    private static volatile long lastFlushMs = 0L;
    /** Reprise du cache voxel en cours (une seule à la fois). */
    private static volatile boolean bootstrapRunning = false;

    public static SurfaceMapStore store() { return STORE; }
    public static boolean isReady() { SurfaceMapStore s = STORE; return ENABLED && s != null && s.isOk(); }

    private static Path root() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("lordatra").resolve("surface");
    }

    public static void onWorldJoin() {
        currentWorldId = LodCacheStore.worldId();
        lastFlushMs = System.currentTimeMillis();
        if (!ENABLED || currentWorldId == null) return;
        final String id = currentWorldId;
        Thread t = new Thread(() -> {
            try {
                Path dir = root().resolve(id);
                SurfaceMapStore.sweepStaleTemps(dir);
                SurfaceMapStore s = new SurfaceMapStore(dir);
                boolean current;
                // Test et publication sous le verrou de onWorldLeave : un départ ne peut s'y glisser.
                synchronized (SurfaceMapLayer.class) {
                    current = id.equals(currentWorldId);
                    if (current) STORE = s;
                }
                if (!current) { s.close(); return; } // changement de monde entre-temps
                if (!s.isOk()) return;
                LordaTra.LOGGER.info("[LordaTra/Carte] Couche de surface ouverte : {} r\u00e9gions sur le disque.", s.regionsOnDisk());
                // Reprise unique du cache voxel déjà connu dans la couche, en tâche de fond.
                maybeBootstrap(dir, s, id);
            } catch (Throwable ex) {
                LordaTra.LOGGER.warn("[LordaTra/Carte] Ouverture de la couche de surface abandonn\u00e9e : {}", ex.toString());
            }
        }, "LordaTra-Surface-Open");
        t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY + 1); t.start();
    }

    /**
     * This shares the class lock with the publish step in onWorldJoin, so a leave cannot land
     * between its world-id check and its STORE assignment.
     */
    public static synchronized void onWorldLeave() {
        SurfaceMapStore s = STORE;
        // Both fields are cleared before the close starts, so feed and the lookups see no store
        // while it shuts down.
        STORE = null; currentWorldId = null;
        if (s == null) return;
        // Fermeture sur un thread à part : le thread appelant n'attend jamais le disque.
        Thread t = new Thread(s::close, "LordaTra-Surface-Close");
        t.setDaemon(true); t.start();
    }

    /** Tick client : au plus un flush par FLUSH_INTERVAL_MS, sur un thread à part. */
    public static void onClientTick() {
        if (!ENABLED || currentWorldId == null) return;
        long now = System.currentTimeMillis();
        if (now - lastFlushMs < FLUSH_INTERVAL_MS) return;
        // The timestamp advances even when no store is open yet. Since it is also set on join, the
        // first flush comes at least 30 s after joining.
        lastFlushMs = now;
        SurfaceMapStore s = STORE;
        if (s == null) return;
        Thread t = new Thread(() -> {
            try {
                int n = s.flushDirty();
                if (n > 0) LordaTra.LOGGER.debug("[LordaTra/Carte] {} tuile(s) de surface \u00e9crite(s).", n);
            } catch (Throwable ignored) {}
        }, "LordaTra-Surface-Flush");
        t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); t.start();
    }

    /** Point d'alimentation de la couche par une entrée voxel du chunk (cx,cz). */
    public static void feed(int cx, int cz, VoxelLodCache.Entry e) {
        if (!ENABLED) return;
        SurfaceMapStore s = STORE;
        if (s == null) return;
        // Ignoré pour les entrées de la restauration du cache voxel (pas pour le serveur pendant celle-ci).
        if (VoxelLodStore.isRestoringThread()) return;
        try { s.feed(cx, cz, e); } catch (Throwable ignored) {}
    }

    /** Altitude de surface codée à (fx,fz) du chunk (cx,cz), ou {@code Long.MIN_VALUE} si indisponible. */
    public static long surfaceAt(int cx, int cz, double fx, double fz) {
        if (!ENABLED) return Long.MIN_VALUE;
        SurfaceMapStore s = STORE;
        if (s == null) return Long.MIN_VALUE;
        // Long.MIN_VALUE is the "unavailable" value for both a closed layer and any failure in the
        // lookup.
        try { return s.surfaceAt(cx, cz, fx, fz); } catch (Throwable t) { return Long.MIN_VALUE; }
    }

    /**
     * Repli unique du cache voxel disque dans la couche de surface, sur un thread de fond.
     *
     *  • Attend que le {@link VoxelLodStore} soit entièrement chargé (au plus 5 minutes).
     *  • Le marqueur {@code bootstrap.done} dans le dossier du monde empêche de rejouer la reprise.
     *  • Une interruption ne pose pas le marqueur : la reprise recommencera au prochain lancement.
     */
    private static void maybeBootstrap(Path dir, SurfaceMapStore s, String id) {
        Path done = dir.resolve("bootstrap.done");
        // If the marker check itself fails, the replay is skipped for this join.
        try { if (Files.exists(done)) return; } catch (Throwable ignored) { return; }
        if (bootstrapRunning) return;
        bootstrapRunning = true;
        Thread t = new Thread(() -> {
            try {
                // Attend la fin du chargement du cache voxel, au plus 5 minutes.
                long waitStart = System.currentTimeMillis();
                // After 300 000 ms the loop gives up and the replay goes ahead even if the voxel
                // cache is not fully loaded.
                while (!VoxelLodStore.isFullyLoaded() && System.currentTimeMillis() - waitStart < 300_000L) {
                    if (!id.equals(currentWorldId)) return; // changement de monde
                    Thread.sleep(1_000L);
                }
                if (!id.equals(currentWorldId)) return;
                VoxelDiskStore vd = VoxelLodStore.disk();
                // Here no marker is written, so the replay is tried again on the next join.
                if (vd == null || !vd.isOk()) return; // cache voxel indisponible : rien à rejouer
                List<Long> keys = vd.keys();
                if (keys.isEmpty()) {
                    // An empty voxel cache still writes the marker, so this world is never
                    // replayed later, even if chunks are added afterwards.
                    Files.writeString(done, "vide\n");
                    return;
                }
                LordaTra.LOGGER.info("[LordaTra/Carte] Reprise du cache voxel vers la couche de surface : {} chunks \u00e0 replier. Une seule fois, en t\u00e2che de fond.", keys.size());
                long t0 = System.currentTimeMillis();
                // Tri par région : les chunks d'une même région sont repliés à la suite.
                keys.sort(Comparator.comparingLong((Long k) ->
                        SurfaceTile.regionKey(SurfaceTile.regionOf(VoxelDiskStore.keyCx(k)), SurfaceTile.regionOf(VoxelDiskStore.keyCz(k)))));
                int fed = 0;
                for (Long k : keys) {
                    // Store fermé (monde quitté, même s'il a été rejoint depuis) : pas de marqueur.
                    if (!id.equals(currentWorldId) || STORE != s || !ENABLED) return;
                    VoxelLodCache.Entry e = vd.getByKey(k);
                    if (e == null) continue;
                    if (s.feed(VoxelDiskStore.keyCx(k), VoxelDiskStore.keyCz(k), e)) fed++;
                    // This runs once every 8192 fed chunks. It is also true while fed is still 0,
                    // so until the first chunk is fed it flushes and sleeps after every key.
                    if ((fed & 0x1FFF) == 0) {
                        // Écrit l'index et cède brièvement la main.
                        s.flushIndex();
                        Thread.sleep(1L);
                    }
                }
                s.flushDirty();
                // The marker is written only after every dirty tile has been flushed.
                Files.writeString(done, "chunks=" + fed + "\n");
                LordaTra.LOGGER.info("[LordaTra/Carte] Reprise termin\u00e9e : {} chunks repli\u00e9s en {} ms, {} r\u00e9gions sur le disque. La carte garde d\u00e9sormais tout ce que vous voyez.", fed, System.currentTimeMillis() - t0, s.regionsOnDisk());
            } catch (InterruptedException ie) {
                // The interrupt flag is restored and no marker is written, so the replay restarts
                // next time.
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                LordaTra.LOGGER.warn("[LordaTra/Carte] Reprise interrompue ({}) \u2014 ce qui a \u00e9t\u00e9 repris est conserv\u00e9, et la reprise recommencera au prochain lancement.", ex.toString());
            } finally {
                // The flag is cleared on every exit path, including early returns, so a later join
                // can start a new replay.
                bootstrapRunning = false;
            }
        }, "LordaTra-Surface-Bootstrap");
        t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); t.start();
    }

    /** Résolution de la tuile à (fx,fz) (0 = vide ou indisponible). */
    public static int resAt(int cx, int cz, double fx, double fz) {
        if (!ENABLED) return 0;
        SurfaceMapStore s = STORE;
        if (s == null) return 0;
        try { return s.resAt(cx, cz, fx, fz); } catch (Throwable t) { return 0; }
    }

    /** Résumé d'état : régions sur disque, tuiles en mémoire, reprise en cours. */
    public static String status() {
        SurfaceMapStore s = STORE;
        if (!ENABLED) return "coup\u00e9e";
        if (s == null || !s.isOk()) return "non ouverte";
        return s.regionsOnDisk() + " r\u00e9gions sur disque, " + s.tilesInMemory() + " tuiles en m\u00e9moire"
                + (bootstrapRunning ? ", reprise en cours" : "");
    }
}
