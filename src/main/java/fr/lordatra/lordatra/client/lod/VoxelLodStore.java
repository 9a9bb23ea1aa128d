package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;

/**
 * Stockage et RELECTURE du cache voxel LOD client (format index\u00e9).
 *
 * <h3>Relecture en spirale</h3>
 * <p>La relecture suit la spirale : les chunks les plus proches du joueur
 * rejoignent la m\u00e9moire en premier et l'horizon proche appara\u00eet ; le reste se
 * charge en arri\u00e8re-plan, pendant que le jeu d\u00e9marre.</p>
 *
 * <h3>Reprise de l'ancien format (voxel.bin)</h3>
 * <p>Un ancien fichier tout-en-un est d\u00e9tect\u00e9, relu une fois, et son contenu est
 * d\u00e9vers\u00e9 dans le nouveau cache index\u00e9. Apr\u00e8s quoi \u00ab voxel.bin \u00bb est renomm\u00e9
 * \u00ab voxel.bin.migrated \u00bb (conserv\u00e9, pas supprim\u00e9), pour ne pas \u00eatre relu \u00e0
 * chaque lancement.</p>
 */
public final class VoxelLodStore {

    /**
     * Static holder only; all state is per world and is reset by onWorldJoin and onWorldLeave.
     */
    private VoxelLodStore() {}

    // ═══ Identifiant de monde et root ═════════════════════════════════════

    private static volatile String currentWorldId = null;

    /**
     * Each world's cache lives in a subdirectory of this root, named by the world id.
     */
    private static Path root() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("lordatra").resolve("voxel");
    }

    // ═══ Fichiers et backend disque ═══════════════════════════════════════

    /**
     * Relecture en cours : lev\u00e9 au d\u00e9but du chargement, baiss\u00e9 d\u00e8s que l'horizon
     * proche est en m\u00e9moire ou que la relecture se termine.
     */
    private static volatile boolean loading = false;
    private static volatile long loadStartMs = 0L;

    /** Backend disque du monde courant ({@code null} hors monde). */
    private static volatile VoxelDiskStore DISK = null;

    /** Backend disque du monde courant, s'il existe. */
    public static VoxelDiskStore disk() { return DISK; }

    /**
     * Plafond de s\u00e9curit\u00e9 : au-del\u00e0 de 20 s, {@link #isLoading()} retombe \u00e0 faux
     * m\u00eame si la relecture n'est pas termin\u00e9e, pour qu'aucun blocage ne soit possible.
     */
    private static final long MAX_WAIT_MS = 20_000L;

    /**
     * Goes false as soon as the flag drops, or 20 s after loadStartMs even if the read is still
     * running.
     */
    public static boolean isLoading() {
        if (!loading) return false;
        return System.currentTimeMillis() - loadStartMs < MAX_WAIT_MS;
    }

    /**
     * ═══ Synchronisation de la relecture avec l'annonce d'inventaire ═════
     *
     * <p>Faux pendant toute la relecture du cache disque ; l'inventaire ne doit \u00eatre
     * annonc\u00e9 au serveur qu'une fois la relecture enti\u00e8rement termin\u00e9e.</p>
     */
    private static volatile boolean fullyLoaded = true;

    /**
     * Defaults to true, so nothing waits on the inventory announcement outside a world or without
     * a world id.
     */
    public static boolean isFullyLoaded() { return fullyLoaded; }

    // ═══ Lifecycle : ouverture et fermeture du backend ════════════════════

    public static void onWorldJoin() {
        LodInventoryClient.reset();
        // Set before the thread starts: the thread compares its captured id against this field to
        // detect a leave or a rejoin.
        currentWorldId = LodCacheStore.worldId();
        lastSaveMs = System.currentTimeMillis();
        // Lowered before the null check; with no world id it goes straight back to true and no
        // read thread runs.
        fullyLoaded = false;
        if (currentWorldId == null) { fullyLoaded = true; return; }
        final String id = currentWorldId;
        loading = true;
        loadStartMs = System.currentTimeMillis();
        Thread t = new Thread(() -> {
            final long t0 = System.currentTimeMillis();
            try {
                final Path dir = root().resolve(id);
                // Leftover temporary files are swept before the store opens the directory.
                VoxelDiskStore.sweepStaleTemps(dir);
                final VoxelDiskStore store = new VoxelDiskStore(dir);
                boolean current;
                // Test et publication sous le verrou de onWorldLeave : un départ ne peut s'y glisser.
                synchronized (VoxelLodStore.class) {
                    current = id.equals(currentWorldId);
                    if (current) DISK = store;
                }
                // The store was never published, so onWorldLeave cannot see it; it must be closed
                // here.
                if (!current) { store.close(); return; } // monde quitté pendant l'ouverture
                if (!store.isOk()) return;
                // Migration runs before the spiral read so that imported legacy chunks are among
                // the keys it reads.
                migrateLegacy(dir, store);
                loadSpiral(store, id, t0);
            } catch (Throwable ex) {
                LordaTra.LOGGER.warn("[LordaTra/Store] Relecture du cache voxel abandonn\u00e9e : {}", ex.toString());
            } finally {
                // Runs on every exit, including failure, world change or an unusable store, so
                // neither isLoading nor the inventory announcement stays blocked.
                loading = false;
                fullyLoaded = true;
                LordaTra.LOGGER.info(
                        "[LordaTra/Store] Cache enti\u00e8rement relu ({} chunks en m\u00e9moire) \u2014 l'inventaire peut \u00eatre annonc\u00e9 au serveur.",
                        VoxelLodCache.size());
            }
        }, "LordaTra-VoxelStore-Load");
        // A daemon thread never keeps the JVM alive on exit.
        t.setDaemon(true);
        // Basse priorit\u00e9 : la relecture laisse le CPU au jeu.
        t.setPriority(Thread.MIN_PRIORITY + 1);
        t.start();
        // L'apparition d\u00e9marre avec la lecture du cache.
        try { VoxelLodRenderer.beginReveal(); }
        catch (Throwable ex) {
            // A reveal failure is only logged; the read thread has already started by this point.
            LordaTra.LOGGER.warn("[LordaTra/Store] Animation d'apparition ignor\u00e9e ({}) \u2014 la lecture du cache, elle, a bien d\u00e9marr\u00e9.", ex.toString());
        }
    }

    /**
     * Shares the class lock with the publication block in onWorldJoin, so a store is either
     * published before this runs or closed by its own thread.
     */
    public static synchronized void onWorldLeave() {
        VoxelDiskStore d = DISK;
        // Cleared first so persist stops writing to a store that is about to close.
        DISK = null;
        currentWorldId = null;
        if (d != null) {
            // Closing runs on its own thread so leaving a world does not wait on the disk.
            Thread ct = new Thread(d::close, "LordaTra-VoxelClose");
            ct.setDaemon(true); ct.start();
        }
        VoxelLodCache.clear();
    }

    // ═══ Persistance ══════════════════════════════════════════════════════

    public static void persist(int cx, int cz, VoxelLodCache.Entry e) {
        // Entries read from disk by the read thread are not written back to disk.
        if (isRestoringThread()) return;
        final VoxelDiskStore d = DISK;
        // Outside a world DISK is null and the entry is only kept in memory.
        if (d != null) d.put(cx, cz, e);
    }

    /** Vrai pendant la RELECTURE du fichier au chargement du monde. */
    private static volatile boolean restoring = false;
    /** Thread de la relecture : seules ses insertions viennent du disque. */
    private static volatile Thread restoringThread = null;
    public static boolean isRestoring() { return restoring; }
    /** Vrai si l'appelant est la relecture elle-même, et non une donnée serveur reçue pendant celle-ci. */
    static boolean isRestoringThread() { return Thread.currentThread() == restoringThread; }

    // ═══ Tick client : sauvegarde de l'index et \u00e9vincement m\u00e9moire ════════════

    private static volatile long lastSaveMs = 0L;
    private static final long SAVE_INTERVAL_MS = 120_000L;

    private static long lastEvictMs = 0L;
    /**
     * MIN_VALUE means no anchor yet, so the first eligible tick always evicts.
     */
    private static int evictAnchorCx = Integer.MIN_VALUE, evictAnchorCz = Integer.MIN_VALUE;
    private static final int EVICT_MOVE_CHUNKS = 64;

    public static void onClientTick() {
        if (currentWorldId == null) return;

        long now = System.currentTimeMillis();
        // lastSaveMs is set on join, so the first index flush comes 120 s after joining.
        if (now - lastSaveMs >= SAVE_INTERVAL_MS) {
            lastSaveMs = now;
            VoxelDiskStore d = DISK;
            if (d != null) {
                Thread ct = new Thread(d::flushIndex, "LordaTra-VoxelIndex");
                ct.setDaemon(true);
                // Priorit\u00e9 minimale : l'\u00e9criture de l'index passe apr\u00e8s le jeu.
                ct.setPriority(Thread.MIN_PRIORITY);
                ct.start();
            }
        }

        // Retention is recomputed and eviction considered at most every 5 s.
        if (now - lastEvictMs >= 5_000L) {
            lastEvictMs = now;
            try {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    // R\u00e9tention li\u00e9e \u00e0 la port\u00e9e courante du rendu, pas \u00e0 un rayon
                    // fixe : on garde la port\u00e9e LOD plus une marge de 64 chunks.
                    int lod = VoxelLodRenderer.autoCeilingChunks();
                    // Clamped to 96..768: a range of 200 keeps 264, 20 keeps 96 and 800 keeps 768.
                    VoxelLodCache.evictRadiusChunks = Math.min(768, Math.max(96, lod + 64));
                    int pcx = mc.player.chunkPosition().x, pcz = mc.player.chunkPosition().z;
                    // Recentr\u00e9 seulement quand le joueur s'\u00e9loigne vraiment de
                    // l'ancre pr\u00e9c\u00e9dente.
                    int moved = Math.max(Math.abs(pcx - evictAnchorCx), Math.abs(pcz - evictAnchorCz));
                    // The sentinel is tested first, since subtracting MIN_VALUE overflows int.
                    // Moving 64 chunks on either axis re-anchors.
                    if (evictAnchorCx == Integer.MIN_VALUE || moved >= EVICT_MOVE_CHUNKS) {
                        evictAnchorCx = pcx; evictAnchorCz = pcz;
                        VoxelLodCache.evictBeyond(pcx, pcz);
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    // ═══ Relecture dans l'ordre de la spirale ═════════════════════════════

    /**
     * Remplit la m\u00e9moire depuis le disque dans l'ordre de la SPIRALE : les
     * chunks les plus proches du joueur arrivent les premiers. L'horizon proche
     * s'affiche t\u00f4t, tandis que le reste se charge en arri\u00e8re-plan.
     * S'arr\u00eate si le monde courant change en cours de route.
     */
    private static void loadSpiral(VoxelDiskStore store, String id, long t0) {
        // Sorted in place below, nearest chunks first.
        final java.util.List<Long> keys = store.keys();
        if (keys.isEmpty()) {
            LordaTra.LOGGER.info("[LordaTra/Store] Cache voxel vide \u2014 tout viendra du serveur.");
            return;
        }
        // With no player yet, distances are measured from chunk 0,0.
        int pcx = 0, pcz = 0;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                pcx = mc.player.chunkPosition().x;
                pcz = mc.player.chunkPosition().z;
            }
        } catch (Throwable ignored) {}
        final int fx = pcx, fz = pcz;
        keys.sort((a, b) -> {
            // Differences are widened to long so that squaring them cannot overflow int.
            long ax = VoxelDiskStore.keyCx(a) - fx, az = VoxelDiskStore.keyCz(a) - fz;
            long bx = VoxelDiskStore.keyCx(b) - fx, bz = VoxelDiskStore.keyCz(b) - fz;
            // Squared distance: from (0,0), (3,4) scores 25 and is read before (5,1), which scores
            // 26.
            return Long.compare(ax * ax + az * az, bx * bx + bz * bz);
        });
        int loaded = 0;
        long firstRingMs = -1L;
        // Set only for the loop and cleared in finally; persist uses the thread to skip writing
        // disk data back.
        restoring = true;
        restoringThread = Thread.currentThread();
        try {
            for (Long k : keys) {
                // Checked before every entry; returning early skips the final log, and
                // onWorldJoin's finally still lowers the flags.
                if (!id.equals(currentWorldId)) return;
                VoxelLodCache.Entry e = store.getByKey(k);
                // Entries the store cannot return are skipped and not counted.
                if (e == null) continue;
                store.noteLoaded(k, e);
                int cx = VoxelDiskStore.keyCx(k), cz = VoxelDiskStore.keyCz(k);
                VoxelLodCache.Entry cur = VoxelLodCache.get(cx, cz);
                // Donnée serveur arrivée avant la relecture : le disque ne la remplace que plus fin.
                if (cur == null || VoxelLodCache.isPredicted(cx, cz) || cur.res() < e.res()) VoxelLodCache.put(cx, cz, e);
                // After 4096 chunks the game is released once; with fewer keys, loading only drops
                // in onWorldJoin's finally.
                if (++loaded == 64 * 64 && firstRingMs < 0) {
                    firstRingMs = System.currentTimeMillis() - t0;
                    // Horizon proche en place : on lib\u00e8re le JEU ici. Le reste
                    // se charge pendant que vous jouez.
                    loading = false;
                    LordaTra.LOGGER.info(
                            "[LordaTra/Store] Horizon proche disponible en {} ms ({} chunks) \u2014 le reste se charge pendant que vous jouez.",
                            firstRingMs, loaded);
                }
            }
        } finally {
            restoring = false;
            restoringThread = null;
        }
        LordaTra.LOGGER.info("[LordaTra/Store] Cache voxel relu : {} chunks en {} ms (format index\u00e9, lecture en spirale).",
                loaded, System.currentTimeMillis() - t0);
    }

    // ═══ Reprise de l'ancien format ═══════════════════════════════════════

    /**
     * Reprend l'ancien fichier monolithique (s'il existe) dans le cache index\u00e9,
     * puis le renomme en \u00ab voxel.bin.migrated \u00bb.
     */
    private static void migrateLegacy(Path dir, VoxelDiskStore store) {
        Path legacy = dir.resolve("voxel.bin");
        try {
            if (!Files.exists(legacy)) return;
            LordaTra.LOGGER.info("[LordaTra/Store] Ancien cache d\u00e9tect\u00e9 ({} Mo) \u2014 reprise vers le format index\u00e9. Cette op\u00e9ration n'a lieu qu'une fois.",
                    Files.size(legacy) / 1_048_576);
            long t0 = System.currentTimeMillis();
            int n = importLegacy(legacy, store);
            // Il faut ATTENDRE l'\u00e9criture (et non seulement la file d'attente)
            // avant d'archiver, sinon un crash perdrait des donn\u00e9es ET la
            // sauvegarde \u00e0 la fois.
            store.awaitWritesIdle(60_000L);
            store.flushIndex();
            // Also reached when importLegacy returned 0 for a foreign header; an earlier
            // voxel.bin.migrated is overwritten.
            Files.move(legacy, dir.resolve("voxel.bin.migrated"),
                    StandardCopyOption.REPLACE_EXISTING);
            LordaTra.LOGGER.info("[LordaTra/Store] Reprise termin\u00e9e : {} chunks en {} ms. L'ancien fichier est conserv\u00e9 sous \u00ab voxel.bin.migrated \u00bb \u2014 vous pouvez le supprimer.",
                    n, System.currentTimeMillis() - t0);
        } catch (Throwable t) {
            // Non fatal : ce qui a \u00e9t\u00e9 converti reste, le reste sera redemand\u00e9 au serveur.
            LordaTra.LOGGER.warn("[LordaTra/Store] Reprise de l'ancien cache interrompue ({}) \u2014 ce qui a \u00e9t\u00e9 repris est conserv\u00e9, le reste sera redemand\u00e9 au serveur.", t.toString());
        }
    }

    /** Relit un ancien {@code voxel.bin} et l'\u00e9crit dans le store index\u00e9. */
    private static int importLegacy(Path file, VoxelDiskStore store) {
        if (!Files.exists(file)) return 0;
        int n = 0;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                new BufferedInputStream(Files.newInputStream(file), 65536)))) {
            // A header that does not match imports nothing and is not an error.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) return 0;
            int nEntries = in.readInt();
            for (int i = 0; i < nEntries; i++) {
                int cx = in.readInt(), cz = in.readInt();
                VoxelLodCache.Entry e = readEntry(in);
                if (e == null) break;
                // Written synchronously, one entry at a time, so a later failure keeps every
                // earlier chunk.
                store.putSync(cx, cz, e);
                n++;
            }
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Store] Ancien cache tronqu\u00e9 \u00e0 l'entr\u00e9e {} ({}) \u2014 les {} chunks d\u00e9j\u00e0 repris sont conserv\u00e9s, le reste sera redemand\u00e9 au serveur.",
                    n, t.toString(), n);
        }
        return n;
    }

    /** Lit une entr\u00e9e dans l'ancien format ; l\u00e8ve une {@link IOException} si elle est anormale. */
    private static VoxelLodCache.Entry readEntry(DataInputStream in) throws java.io.IOException {
        final int res = in.readInt();
        // Caps the cell grid at 256 cells: res 16 gives 256.
        if (res < 1 || res * res > 256) throw new java.io.IOException("res voxel invalide: " + res);
        final int n = res * res;
        final int[] cellStart = new int[n];
        for (int i = 0; i < n; i++) cellStart[i] = in.readInt();
        final int[] cellCount = new int[n];
        for (int i = 0; i < n; i++) cellCount[i] = in.readInt();
        final int total = in.readInt();
        // Bounds the span arrays to at most 65,536 entries before they are allocated.
        if (total < 0 || total > 256 * 256) throw new java.io.IOException("total spans voxel invalide: " + total);
        final int[] spanY0 = new int[total];
        // Heights are stored as signed 16-bit values and sign-extended into int.
        for (int i = 0; i < total; i++) spanY0[i] = in.readShort();
        final int[] spanY1 = new int[total];
        for (int i = 0; i < total; i++) spanY1[i] = in.readShort();
        final int[] spanBlockId = new int[total];
        for (int i = 0; i < total; i++) spanBlockId[i] = in.readInt();
        return new VoxelLodCache.Entry(res, cellStart, cellCount, spanY0, spanY1, spanBlockId);
    }

    /**
     * Must equal the first int of a legacy file for it to be imported.
     */
    private static final int MAGIC = 0x4F4D5658;
    /**
     * Only this legacy version is accepted; any other imports nothing.
     */
    private static final int VERSION = 4;
}
