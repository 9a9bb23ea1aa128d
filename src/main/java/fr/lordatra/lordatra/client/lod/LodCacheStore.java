/*
 * Saves the in-memory LOD chunk cache to one gzip file per world and dimension, and reads it back.
 * onWorldJoin does three things in order: it runs a one-time purge, computes the key with worldId
 * and prunes old world directories, then loads the file. Loading imports the sprite palette into
 * LodSpriteRegistry and puts the entries into LodChunkCache. onClientTick and onWorldLeave take a
 * snapshot on the calling thread and pass it to a daemon thread, which writes a temp file and
 * moves it over lod.bin. currentWorldId is the shared state: while it is null, nothing is saved.
 */
package fr.lordatra.lordatra.client.lod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * LOD DISK CACHE — persists the LOD chunk cache so the LOD map is available again
 * on the next visit (and accumulates across sessions).
 *
 * <p>Stored per world under {@code .minecraft/lordatra/lod/<worldId>/lod.bin} (gzip).
 * Loaded on world join, saved on world leave and periodically from the client tick.
 */
public final class LodCacheStore {

    private LodCacheStore() {}

    /**
     * First int of the file. If load reads a different value it returns without touching either
     * cache.
     */
    private static final int MAGIC = 0x4F4D4C44; // "OMLD"
                                                 // v3 = adds per-column voxel-tree grids (treeVoxels[]). A file
                                                 // with another version is ignored.
    private static final int VERSION = 3;
    /**
     * onClientTick compares this against the time since lastSaveMs. A tick 120 000 ms or more
     * after the last save starts one save.
     */
    private static final long SAVE_INTERVAL_MS = 120_000; // every 2 min
    /** Keep only the most recent N per-world caches; evict the oldest on world entry. */
    private static final int MAX_CACHE_WORLDS = 12;

    /**
     * Set on join and cleared on leave. While null, ticks and leave write nothing.
     */
    private static volatile String currentWorldId = null;
    /**
     * Reset on join, so the first periodic save comes one full interval after entering a world.
     */
    private static volatile long lastSaveMs = 0;
    private static volatile boolean dirtyLoaded = false;

    /**
     * Each world key becomes one subdirectory of this root.
     */
    private static Path root() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("lordatra").resolve("lod");
    }

    /** One-time purge of every cache written before the dimension-keyed layout; a marker
     *  file records that the purge has been done. */
    private static volatile boolean migrationDone = false;

    private static void migrateOldCacheOnce() {
        if (migrationDone) return;
        // The flag is set before the work, so a failed purge is not retried in the same session.
        // The marker file is what carries the result across sessions.
        migrationDone = true;
        try {
            Path dir = root();
            Path marker = dir.resolve(".seedkey_v1");
            // If the marker exists, nothing is deleted.
            if (Files.exists(marker)) return;
            if (Files.isDirectory(dir)) {
                try (Stream<Path> s = Files.walk(dir)) {
                    // Reverse order visits children before their parent directories, so each
                    // directory is already empty when it is deleted. The root itself is kept.
                    s.sorted(Comparator.reverseOrder())
                            .filter(p -> !p.equals(dir))
                            .forEach(p -> {
                                try { Files.deleteIfExists(p); } catch (Throwable ignored) {}
                            });
                }
            }
            Files.createDirectories(dir);
            // The marker is written even when no directory existed, so later sessions skip the
            // walk.
            Files.write(marker, new byte[]{1});
            System.out.println("[LordaTra] Cache LOD migré (séparation par dimension) — purge unique effectuée.");
        } catch (Throwable t) {
            System.out.println("[LordaTra] Migration cache LOD ignorée : " + t);
        }
    }

    /** Cache key for the current world and dimension, or null when it cannot be determined. */
    public static String worldId() {
        Minecraft mc = Minecraft.getInstance();
        try {
            // Dimension is always part of the key: one cache per world per dimension.
            String dim = "ow";
            // The dimension id is sanitized, so "minecraft:the_nether" becomes
            // "minecraft_the_nether". "ow" is used only when there is no level.
            if (mc.level != null) dim = sanitize(mc.level.dimension().location().toString());
            if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
                String name = mc.getSingleplayerServer().getWorldData().getLevelName();
                long seed = 0L;
                // If reading the seed fails it stays 0, and the key then contains "_0_".
                try { seed = mc.getSingleplayerServer().getWorldData().worldGenOptions().seed(); }
                catch (Throwable ignored) {}
                // Example: level "My World", seed 255, overworld gives
                // "sp_My_World_ff_minecraft_overworld". A negative seed prints as 16 hex digits.
                return "sp_" + sanitize(name) + "_" + Long.toHexString(seed) + "_" + dim;
            }
            ServerData sd = mc.getCurrentServer();
            // With no server data the key is null, so onWorldJoin neither loads nor saves.
            if (sd == null || sd.ip == null) return null;
            return "mp_" + sanitize(sd.ip) + "_" + dim;
        } catch (Throwable t) { return null; }
    }

    private static String sanitize(String s) {
        // Every character outside letters, digits, '_', '.' and '-' becomes '_'. For example,
        // "host:25565" gives "host_25565".
        return s == null ? "unknown" : s.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    /** Keep only the {@link #MAX_CACHE_WORLDS} most-recently-modified per-world caches so
     *  disk usage stays bounded. Called on world join; never deletes
     *  {@code keepId} (the world being entered). */
    private static void pruneOldCaches(String keepId) {
        try {
            Path dir = root();
            if (!Files.isDirectory(dir)) return;
            List<Path> caches = new ArrayList<>();
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(Files::isDirectory).forEach(caches::add);
            }
            // With 12 or fewer world directories nothing is deleted.
            if (caches.size() <= MAX_CACHE_WORLDS) return;
            // Sorted oldest first by modification time. A directory whose time cannot be read
            // counts as 0 and goes first.
            caches.sort(Comparator.comparingLong(LodCacheStore::lastModifiedSafe));
            // Example: 15 directories gives 3 deletions.
            int toDelete = caches.size() - MAX_CACHE_WORLDS;
            for (Path p : caches) {
                if (toDelete <= 0) break;
                // Skipping the kept world does not use up a deletion, so the next oldest directory
                // is removed in its place.
                if (keepId != null && p.getFileName().toString().equals(keepId)) continue;
                deleteDirRecursive(p);
                toDelete--;
            }
        } catch (Throwable ignored) {}
    }

    private static long lastModifiedSafe(Path p) {
        // Returns 0 on failure, which puts that path at the front of the eviction order.
        try { return Files.getLastModifiedTime(p).toMillis(); }
        catch (Throwable t) { return 0L; }
    }

    private static void deleteDirRecursive(Path dir) {
        try (Stream<Path> stream = Files.walk(dir)) {
            // Children are deleted before parents. A failed delete is ignored, so parts of a
            // directory can remain.
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /** Call on world join: load this world's cache. */
    public static void onWorldJoin() {
        // The purge must run before the load, or a cache in the old layout would be read.
        migrateOldCacheOnce();
        currentWorldId = worldId();
        lastSaveMs = System.currentTimeMillis();
        dirtyLoaded = false;
        if (currentWorldId == null) return;
        // Enforce the "most recent N worlds" bound now that this world is (re)selected.
        pruneOldCaches(currentWorldId);
        try {
            // Entries are added into the existing in-memory cache. Each one replaces only the
            // entry at its own position.
            load(root().resolve(currentWorldId).resolve("lod.bin"));
            dirtyLoaded = true;
            // Rebuild the meshes for the freshly loaded entries.
            LodMeshManager.markLoadedRegionsDirty();
        } catch (Throwable t) {
            System.out.println("[LordaTra] LOD cache load skipped: " + t);
        }
    }

    /** Call on world leave: final save. */
    public static void onWorldLeave() {
        // The save must start before the id is cleared, because saveAsync reads currentWorldId.
        if (currentWorldId != null) saveAsync();
        currentWorldId = null;
    }

    /** Call each client tick: periodic save (async). */
    public static void onClientTick() {
        if (currentWorldId == null) return;
        long now = System.currentTimeMillis();
        if (now - lastSaveMs >= SAVE_INTERVAL_MS) {
            // The timestamp is updated before saving starts, so a failing save is retried once per
            // interval and not on every tick.
            lastSaveMs = now;
            saveAsync();
        }
    }

    private static void saveAsync() {
        // A local copy of the id keeps this save aimed at its own world even if a leave or join
        // follows.
        final String id = currentWorldId;
        if (id == null) return;
        // Snapshot the cache and sprite palette before handing them to the save thread.
        final Map<Long, LodChunkCache.Entry> entries = LodChunkCache.exportEntries();
        final List<String> spriteNames = LodSpriteRegistry.exportNames();
        // Each save gets its own thread. The synchronized write keeps two saves from writing the
        // temp file at the same time.
        Thread t = new Thread(() -> {
            try {
                Path dir = root().resolve(id);
                // Creates the world directory on the first save.
                Files.createDirectories(dir);
                write(dir.resolve("lod.bin"), entries, spriteNames);
            } catch (Throwable ex) {
                System.out.println("[LordaTra] LOD cache save failed: " + ex);
            }
        }, "LordaTra-LodSave");
        t.setDaemon(true);
        t.start();
    }

    /** Synchronisé : deux sauvegardes du même monde n'écrivent jamais ensemble le même fichier temporaire. */
    private static synchronized void write(Path file, Map<Long, LodChunkCache.Entry> entries,
                              List<String> spriteNames) throws IOException {
        // The temp file sits beside lod.bin in the same directory. If writing throws, the move is
        // never reached and the previous lod.bin stays.
        Path tmp = file.resolveSibling("lod.bin.tmp");
        try (DataOutputStream out = new DataOutputStream(
                new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp))))) {
            // Layout: magic, version, sprite count, sprite names, entry count, then for each entry
            // cx, cz and its grids. load and readEntry must read in exactly this order.
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // Sprite palette (re-interned on load so indices stay valid).
            out.writeInt(spriteNames.size());
            // A null name is written as "" and read back as null.
            for (String n : spriteNames) out.writeUTF(n == null ? "" : n);
            // Entries.
            out.writeInt(entries.size());
            for (Map.Entry<Long, LodChunkCache.Entry> me : entries.entrySet()) {
                // The packed key is split back into chunk x and z, which load passes to loadEntry.
                out.writeInt(LodChunkCache.keyCx(me.getKey()));
                out.writeInt(LodChunkCache.keyCz(me.getKey()));
                writeEntry(out, me.getValue());
            }
        }
        // The move happens after the stream closes, so the gzip trailer is complete before the
        // file is replaced.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void writeEntry(DataOutputStream out, LodChunkCache.Entry e) throws IOException {
        out.writeInt(e.res);
        // Every grid has res*res values. For example, res 4 gives 16 values per grid.
        int n = e.res * e.res;
        // The height and colour grids are written with no presence flag, unlike the optional grids
        // below.
        writeIntArr(out, e.heights, n);
        writeFloatArr(out, e.rArr, n);
        writeFloatArr(out, e.gArr, n);
        writeFloatArr(out, e.bArr, n);
        // Optional grids start with a boolean flag. The field order must match readEntry.
        writeIntArrNullable(out, e.canopyH, n);
        writeIntArrNullable(out, e.canopyCol, n);
        writeIntArrNullable(out, e.spriteIdx, n);
        writeIntArrNullable(out, e.tintRgb, n);
        writeIntArrNullable(out, e.canopySpriteIdx, n);
        writeLongArrNullable(out, e.treeVoxels, n);
    }

    private static void writeIntArr(DataOutputStream out, int[] a, int n) throws IOException {
        for (int i = 0; i < n; i++) out.writeInt(a[i]);
    }

    private static void writeFloatArr(DataOutputStream out, float[] a, int n) throws IOException {
        for (int i = 0; i < n; i++) out.writeFloat(a[i]);
    }

    private static void writeIntArrNullable(DataOutputStream out, int[] a, int n) throws IOException {
        out.writeBoolean(a != null);
        if (a != null) for (int i = 0; i < n; i++) out.writeInt(a[i]);
    }

    private static void writeLongArrNullable(DataOutputStream out, long[] a, int n) throws IOException {
        out.writeBoolean(a != null);
        if (a != null) for (int i = 0; i < n; i++) out.writeLong(a[i]);
    }

    private static void load(Path file) throws IOException {
        // If the file is missing, as on a first visit, load returns and the cache is unchanged.
        if (!Files.exists(file)) return;
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file))))) {
            if (in.readInt() != MAGIC) return;
            int version = in.readInt();
            // A file with another version is skipped until the next save replaces it.
            if (version != VERSION) return;
            // Re-intern sprite names so saved indices map back correctly.
            int nSprites = in.readInt();
            ArrayList<String> names = new ArrayList<>(nSprites);
            for (int i = 0; i < nSprites; i++) {
                String s = in.readUTF();
                // Mirrors write, so an empty string turns back into a null palette slot.
                names.add(s.isEmpty() ? null : s);
            }
            // The palette is imported before the entries, so saved sprite indices refer to it.
            LodSpriteRegistry.importNames(names);
            int nEntries = in.readInt();
            for (int i = 0; i < nEntries; i++) {
                int cx = in.readInt();
                int cz = in.readInt();
                LodChunkCache.Entry e = readEntry(in);
                // loadEntry may evict entries once the cache is over its cap.
                LodChunkCache.loadEntry(cx, cz, e);
            }
        }
    }

    private static LodChunkCache.Entry readEntry(DataInputStream in) throws IOException {
        int res = in.readInt();
        // The res read from the file sizes every grid of this entry. makeEntry stamps the entry's
        // last-seen time with the load time.
        int n = res * res;
        int[] heights = readIntArr(in, n);
        float[] r = readFloatArr(in, n);
        float[] g = readFloatArr(in, n);
        float[] b = readFloatArr(in, n);
        int[] canopyH = readIntArrNullable(in, n);
        int[] canopyCol = readIntArrNullable(in, n);
        int[] spriteIdx = readIntArrNullable(in, n);
        int[] tintRgb = readIntArrNullable(in, n);
        int[] canopySpriteIdx = readIntArrNullable(in, n);
        long[] treeVoxels = readLongArrNullable(in, n);
        return LodChunkCache.makeEntry(res, heights, r, g, b, canopyH, canopyCol, spriteIdx, tintRgb, canopySpriteIdx, treeVoxels);
    }

    private static int[] readIntArr(DataInputStream in, int n) throws IOException {
        int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return a;
    }

    private static float[] readFloatArr(DataInputStream in, int n) throws IOException {
        float[] a = new float[n]; for (int i = 0; i < n; i++) a[i] = in.readFloat(); return a;
    }

    private static int[] readIntArrNullable(DataInputStream in, int n) throws IOException {
        // A false flag gives null, matching writeIntArrNullable.
        if (!in.readBoolean()) return null;
        return readIntArr(in, n);
    }

    private static long[] readLongArrNullable(DataInputStream in, int n) throws IOException {
        if (!in.readBoolean()) return null;
        long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return a;
    }
}
