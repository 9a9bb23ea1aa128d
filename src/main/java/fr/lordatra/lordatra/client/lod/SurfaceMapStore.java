/*
 * Keeps a persistent surface map split into regions. Each region is a SurfaceTile; up to 48 tiles
 * stay in memory, and on disk each one is a compressed blob appended to surface.dat, with
 * surface.idx mapping each region key to an offset and a length. feed turns a chunk's column spans
 * into top-surface cells inside the tile. surfaceAt and resAt read cells back, and tile() serves
 * each of them by loading a region from disk or creating it. Dirty tiles reach disk on eviction,
 * flushDirty or close, and the index file is rewritten through a temporary file followed by a
 * move.
 */
package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SurfaceMapStore {

    private static final int IDX_MAGIC = 1330467657;
    /**
     * Each tile holds 512×512 cells at 7 bytes each, about 1.75 MiB, so 48 tiles come to roughly
     * 84 MiB of cell data.
     */
    private static final int MAX_TILES = 48;

    private final Path datPath;
    private final Path idxPath;
    private RandomAccessFile raf;

    /**
     * Maps a region key to {offset, length} of its latest blob in surface.dat; an entry means the
     * region has been written at least once.
     */
    private final ConcurrentHashMap<Long, long[]> index = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, SurfaceTile> tiles = new ConcurrentHashMap<>();

    /**
     * Stays false when opening failed or after close(), and every operation then returns its empty
     * result.
     */
    private volatile boolean ok = false;
    private volatile boolean idxDirty = false;
    private volatile boolean closed = false;

    /**
     * Any failure leaves ok false and the paths possibly null. The index loads only once the data
     * file is open, because loadIndex checks each entry against the data file's length.
     */
    public SurfaceMapStore(Path dir) {
        Path dp = null, ip = null;
        try {
            Files.createDirectories(dir);
            dp = dir.resolve("surface.dat");
            ip = dir.resolve("surface.idx");
            raf = new RandomAccessFile(dp.toFile(), "rw");
            ok = true;
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Carte] Ouverture de la couche de surface impossible : {}", t.toString());
        }
        this.datPath = dp;
        this.idxPath = ip;
        if (ok) loadIndex();
    }

    public boolean isOk() { return ok; }
    public int regionsOnDisk() { return index.size(); }
    public int tilesInMemory() { return tiles.size(); }

    public boolean hasRegion(int rx, int rz) {
        return ok && index.containsKey(SurfaceTile.regionKey(rx, rz));
    }

    /**
     * Shortcut for repeated lookups in the same region; it is cleared whenever its tile leaves the
     * map.
     */
    private volatile SurfaceTile memoTile = null;

    /**
     * Lookup order is memo, then the in-memory map, then the disk blob, then a fresh blank tile
     * when create is true. putIfAbsent makes concurrent loaders of one region agree on a single
     * instance.
     */
    SurfaceTile tile(int rx, int rz, boolean create) {
        if (!ok || closed) return null;
        long k = SurfaceTile.regionKey(rx, rz);
        SurfaceTile memo = memoTile;
        // Région lue sur la tuile elle-même : une clé à part pourrait appartenir à une autre tuile.
        if (memo != null && memo.rx == rx && memo.rz == rz) return memo;
        SurfaceTile t = tiles.get(k);
        if (t != null) {
            t.lastUse = System.currentTimeMillis();
            memoTile = t;
            return t;
        }
        // When create is false, a region absent from the index is never read from disk or created.
        if (!index.containsKey(k) && !create) return null;
        byte[] blob = readBlob(k);
        if (blob != null) {
            SurfaceTile loaded = SurfaceTile.deserialize(blob);
            if (loaded != null) {
                SurfaceTile prev = tiles.putIfAbsent(k, loaded);
                SurfaceTile winner = (prev != null) ? prev : loaded;
                winner.lastUse = System.currentTimeMillis();
                // trim runs only when this call actually added a tile.
                if (prev == null) trim();
                return winner;
            }
            // Blob illisible (intégrité) : mieux vaut une région vierge qu'un blocage.
        }
        // An unreadable blob yields a blank tile only when create is true; that tile's next write
        // appends a new blob and repoints the index.
        if (!create) return null;
        SurfaceTile fresh = new SurfaceTile(rx, rz);
        SurfaceTile prev = tiles.putIfAbsent(k, fresh);
        if (prev != null) {
            prev.lastUse = System.currentTimeMillis();
            return prev;
        }
        trim();
        return fresh;
    }

    /**
     * Evicts the least recently used tiles until at most MAX_TILES remain. Each eviction scans
     * every tile for the smallest lastUse.
     */
    private void trim() {
        while (tiles.size() > MAX_TILES) {
            long oldestKey = 0; long oldest = Long.MAX_VALUE;
            for (java.util.Map.Entry<Long, SurfaceTile> me : tiles.entrySet()) {
                long u = me.getValue().lastUse;
                if (u < oldest) { oldest = u; oldestKey = me.getKey(); }
            }
            // No entry was found because the map emptied concurrently, so the loop stops.
            if (oldest == Long.MAX_VALUE) return;
            SurfaceTile victim = tiles.remove(oldestKey);
            if (memoTile == victim) memoTile = null;
            // Éviction d'une tuile souillée : écriture sur disque.
            if (victim != null && victim.dirty) writeTile(victim);
        }
    }

    /**
     * res is the number of cells per chunk side in the entry and must divide 16 (1, 2, 4, 8 or
     * 16). Each source cell fills a span×span block of tile cells. For example, with res 4 the
     * span is 4, and source cell gx=2, gz=1 covers x from cx*16+8 to +11 and z from cz*16+4 to +7.
     * Returns true if any cell changed.
     */
    public boolean feed(int cx, int cz, VoxelLodCache.Entry e) {
        if (!ok || closed || e == null) return false;
        final int res = e.res();
        if (res <= 0 || res > 16) return false;
        if (16 % res != 0) return false;
        final int[] cellStart = e.cellStart();
        final int[] cellCount = e.cellCount();
        final int[] spanY1 = e.spanY1();
        final int[] spanBid = e.spanBlockId();
        if (cellStart == null || cellCount == null || spanY1 == null || spanBid == null) return false;
        // The source arrays are indexed row-major as gz*res+gx.
        if (cellStart.length < res * res || cellCount.length < res * res) return false;

        SurfaceTile t = tile(SurfaceTile.regionOf(cx), SurfaceTile.regionOf(cz), true);
        if (t == null) return false;

        final int baseCellX = cx * 16;
        final int baseCellZ = cz * 16;
        final int span = 16 / res;
        boolean changed = false;

        for (int gz = 0; gz < res; gz++) {
            for (int gx = 0; gx < res; gx++) {
                long packed = surfaceOfCell(cellStart, cellCount, spanY1, spanBid, gz * res + gx);
                // Cells with no known surface leave the tile unchanged.
                if (packed == Long.MIN_VALUE) continue;
                int y = (int) (packed >> 32);
                int id = (int) (packed & 0xFFFFFFFFL);
                for (int dz = 0; dz < span; dz++) {
                    for (int dx = 0; dx < span; dx++) {
                        if (t.writeCell(baseCellX + gx * span + dx, baseCellZ + gz * span + dz, id, y, res)) {
                            changed = true;
                        }
                    }
                }
            }
        }
        if (changed) {
            t.dirty = true;
            // Tuile évincée entre-temps par un autre thread : écrite ici, sinon ces cellules seraient perdues.
            if (tiles.get(SurfaceTile.regionKey(t.rx, t.rz)) != t) {
                if (memoTile == t) memoTile = null;
                writeTile(t);
            }
        }
        return changed;
    }

    // (y << 32) | blockId ; MIN_VALUE = cellule sans surface connue.
    private static long surfaceOfCell(int[] cellStart, int[] cellCount, int[] spanY1, int[] spanBid, int cell) {
        // Picks the span with the greatest spanY1 among indices [start, start+count), and the
        // first one wins on ties. For example, y1 {62,70,65} with ids {3,9,4} gives (70<<32)|9.
        // Out-of-range spans give MIN_VALUE instead of throwing.
        int start = cellStart[cell];
        int count = cellCount[cell];
        if (count <= 0 || start < 0) return Long.MIN_VALUE;
        int end = start + count;
        if (end > spanY1.length || end > spanBid.length) return Long.MIN_VALUE;
        int bestY = Integer.MIN_VALUE;
        int bestId = -1;
        for (int s = start; s < end; s++) {
            if (spanY1[s] > bestY) { bestY = spanY1[s]; bestId = spanBid[s]; }
        }
        // A negative id, or no span above Integer.MIN_VALUE, counts as an unknown surface.
        if (bestId < 0) return Long.MIN_VALUE;
        return ((long) bestY << 32) | (bestId & 0xFFFFFFFFL);
    }

    /**
     * fx and fz are positions inside the chunk and are clamped to cells 0..15; for example, fx 0.5
     * gives gx 8. The lookup never creates a region, and it returns MIN_VALUE when the region or
     * the cell is unknown.
     */
    public long surfaceAt(int cx, int cz, double fx, double fz) {
        SurfaceTile t = tile(SurfaceTile.regionOf(cx), SurfaceTile.regionOf(cz), false);
        if (t == null) return Long.MIN_VALUE;
        final int n = SurfaceTile.CELLS_PER_CHUNK;
        int gx = Math.max(0, Math.min(n - 1, (int) (fx * n)));
        int gz = Math.max(0, Math.min(n - 1, (int) (fz * n)));
        return t.readCell(cx * n + gx, cz * n + gz);
    }

    /**
     * Returns the resolution that last wrote the cell, or 0 when the cell or the region was never
     * written.
     */
    public int resAt(int cx, int cz, double fx, double fz) {
        SurfaceTile t = tile(SurfaceTile.regionOf(cx), SurfaceTile.regionOf(cz), false);
        if (t == null) return 0;
        final int n = SurfaceTile.CELLS_PER_CHUNK;
        int gx = Math.max(0, Math.min(n - 1, (int) (fx * n)));
        int gz = Math.max(0, Math.min(n - 1, (int) (fz * n)));
        return t.resAtCell(cx * n + gx, cz * n + gz);
    }

    /**
     * Always appends at the end of surface.dat and repoints the index, so the tile's previous blob
     * stays in the file unreferenced. Any failure marks the tile dirty again.
     */
    private void writeTile(SurfaceTile t) {
        if (!ok || t == null) return;
        // Une écriture à la fois par tuile (flush, éviction, alimentation) : la dernière sérialisée est la dernière indexée.
        synchronized (t) {
            // Propre AVANT la sérialisation : une cellule écrite pendant celle-ci resouille la tuile.
            t.dirty = false;
            try {
                byte[] blob = t.serialize();
                if (blob == null) { t.dirty = true; return; }
                long k = SurfaceTile.regionKey(t.rx, t.rz);
                synchronized (this) {
                    if (raf == null) { t.dirty = true; return; }
                    long off = raf.length();
                    raf.seek(off);
                    raf.write(blob);
                    index.put(k, new long[]{ off, blob.length });
                }
                // Lets the next flushIndex persist the new offset.
                idxDirty = true;
            } catch (Throwable ignored) {
                t.dirty = true;
            }
        }
    }

    /**
     * The count includes tiles whose write failed and were marked dirty again.
     */
    public int flushDirty() {
        if (!ok || closed) return 0;
        int n = 0;
        for (SurfaceTile t : tiles.values()) {
            if (t.dirty) { writeTile(t); n++; }
        }
        flushIndex();
        return n;
    }

    /**
     * Synchronized like the write block in writeTile, because both seek the single shared
     * RandomAccessFile.
     */
    private synchronized byte[] readBlob(long k) {
        if (!ok || raf == null) return null;
        long[] loc = index.get(k);
        if (loc == null) return null;
        try {
            raf.seek(loc[0]);
            byte[] blob = new byte[(int) loc[1]];
            raf.readFully(blob);
            return blob;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Skips entries with a non-positive length or one that ends beyond the data file; with datLen
     * 1000, offset 900 and length 200 is dropped. A read error keeps the entries already loaded.
     */
    private void loadIndex() {
        if (idxPath == null || !Files.exists(idxPath)) return;
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(Files.newInputStream(idxPath), 65536))) {
            if (d.readInt() != IDX_MAGIC) return;
            int n = d.readInt();
            // A negative or oversized count rejects the whole file rather than allocating for it.
            if (n < 0 || n > 5_000_000) return;
            long datLen = raf.length();
            for (int i = 0; i < n; i++) {
                long k = d.readLong();
                long off = d.readLong();
                int len = d.readInt();
                if (len <= 0 || off < 0 || off + len > datLen) continue;
                index.put(k, new long[]{ off, len });
            }
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Carte] Index de la couche de surface partiellement lu ({}) — les régions valides restent utilisables.", t.toString());
        }
    }

    /**
     * Lets only one index write run at a time; a concurrent caller returns immediately.
     */
    private final java.util.concurrent.atomic.AtomicBoolean flushing = new java.util.concurrent.atomic.AtomicBoolean(false);

    public void flushIndex() {
        if (!ok || !idxDirty || idxPath == null) return;
        if (!flushing.compareAndSet(false, true)) return;
        // Cleared before the snapshot so that a tile written afterwards sets it again; the catch
        // block restores it on failure.
        idxDirty = false;
        // nanoTime gives each attempt its own name; leftovers from interrupted runs are removed by
        // sweepStaleTemps.
        Path tmp = idxPath.resolveSibling("surface.idx." + System.nanoTime() + ".tmp");
        try {
            Map<Long, long[]> snap;
            synchronized (this) { snap = new HashMap<>(index); }
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 65536))) {
                out.writeInt(IDX_MAGIC);
                out.writeInt(snap.size());
                for (java.util.Map.Entry<Long, long[]> me : snap.entrySet()) {
                    out.writeLong(me.getKey());
                    out.writeLong(me.getValue()[0]);
                    out.writeInt((int) me.getValue()[1]);
                }
            }
            // surface.idx is replaced only after the temporary file is fully written and closed.
            Files.move(tmp, idxPath,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable t) {
            idxDirty = true;
            LordaTra.LOGGER.debug("[LordaTra/Carte] Écriture de l'index de surface échouée : {}", t.toString());
        } finally {
            // After a successful move the temporary is already gone; this removes it when writing
            // or moving failed.
            try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {}
            flushing.set(false);
        }
    }

    /** Fermeture ordonnée : vidage des tuiles souillées restantes et écriture de l'index. */
    public void close() {
        if (closed) return;
        closed = true;
        try {
            for (SurfaceTile t : tiles.values()) if (t.dirty) writeTile(t);
            // Forces flushIndex to run even when no tile was written here.
            idxDirty = true;
            // Une écriture périodique en cours a pu figer l'index avant ces tuiles : on attend sa fin.
            while (flushing.get()) Thread.sleep(1L);
            flushIndex();
        } catch (Throwable ignored) {}
        memoTile = null;
        tiles.clear();
        // Taken under the store lock so that no readBlob or writeTile uses the file while it
        // closes.
        synchronized (this) {
            try { if (raf != null) raf.close(); } catch (Throwable ignored) {}
            raf = null;
            ok = false;
        }
    }

    /**
     * Deletes every file ending in .tmp in the directory, and ignores errors.
     */
    public static void sweepStaleTemps(Path dir) {
        try {
            if (!Files.isDirectory(dir)) return;
            try (java.util.stream.Stream<Path> s = Files.list(dir)) {
                s.filter(p -> p.getFileName().toString().endsWith(".tmp"))
                 .forEach(p -> { try { Files.deleteIfExists(p); } catch (Throwable ignored) {} });
            }
        } catch (Throwable ignored) {
        }
    }
}
