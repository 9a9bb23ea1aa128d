package fr.lordatra.lordatra.client.lod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory store of per-chunk LOD entries.
 * Key = chunkX<<32 ^ (chunkZ & 0xFFFFFFFF). Persisted to disk by {@link LodCacheStore}.
 */
public final class LodChunkCache {

    /**
     * Only static members. Entries are keyed by chunk coordinates packed into one long.
     */
    private LodChunkCache() {}

    /** Terrain columns for one chunk: surface heights and top-face colours, plus optional
     *  canopy, sprite, tint and tree-voxel grids, all res*res. */
    public static final class Entry {
        /** Grid resolution per axis. */
        public final int res;
        public final int[] heights;            // res*res, integer surface Y
        public final float[] rArr, gArr, bArr; // res*res, terrain top-face colors
        /** Canopy heights per column (res*res). {@link #NO_CANOPY} on bare columns.
         *  Null when the entry carries no canopy data. */
        public final int[] canopyH;
        /** Canopy colour (RGB) per column (res*res), paired with {@link #canopyH}.
         *  Null when absent. */
        public final int[] canopyCol;
        /** Sprite palette indices (res*res) — which block texture this column's top
         *  face samples. Null = none. */
        public final int[] spriteIdx;
        /** Biome tint RGB (res*res). Null = no tint. */
        public final int[] tintRgb;
        /** Sprite palette index (res*res) of the canopy (leaf) block. Null = none. */
        public final int[] canopySpriteIdx;
        /** Tree voxels (res*res longs), or null when absent. Each long packs
         *  {@link #VOX_SLICES} slices at {@link #VOX_BITS} bits each: 1 = trunk, 2 = leaf, 3 = an X-cross plant. */
        public final long[] treeVoxels;

        public static final int NO_CANOPY = Integer.MIN_VALUE;

        /** Slices packed in one long. */
        public static final int VOX_SLICES = 32;
        /** Bits per slice: trunk 1, leaf 2, X-cross plant 3. */
        public static final int VOX_BITS = 2;
        /**
         * Each state fits in 2 bits, matching VOX_BITS.
         */
        public static final int VOX_EMPTY = 0, VOX_LOG = 1, VOX_LEAF = 2, VOX_XPLANT = 3;

        /**
         * Slice 0 sits in the lowest bits. Example: slice 3 reads bits 6–7. An out-of-range slice
         * reads as VOX_EMPTY.
         */
        public static int voxSlice(long packed, int slice) {
            if (slice < 0 || slice >= VOX_SLICES) return VOX_EMPTY;
            return (int) ((packed >>> (slice * VOX_BITS)) & 3L);
        }
        /**
         * state is masked to 2 bits, so 5 is stored as 1. An out-of-range slice returns packed
         * unchanged.
         */
        public static long voxSet(long packed, int slice, int state) {
            if (slice < 0 || slice >= VOX_SLICES) return packed;
            int sh = slice * VOX_BITS;
            long mask = 3L << sh;
            return (packed & ~mask) | (((long) (state & 3)) << sh);
        }

        /** Per-column packed slice occupancy (low bits = slice 0), or 0 when there are no tree voxels. */
        public long treeVoxAt(int ix, int iz) { return treeVoxels == null ? 0 : treeVoxels[iz * res + ix]; }

        // ── Optional ceiling payload, set after construction by {@link #setCeiling}. Null when absent. ──
        public volatile int[] ceilingH;         // per column: integer ceiling world-Y (underside)
        /**
         * The three ceiling fields are written one after another without a lock, so a reader can
         * briefly see arrays from different setCeiling calls. LodCacheStore does not save them.
         */
        public volatile int[] ceilingSprite;    // per column: underside sprite palette index (or -1)
        public volatile int[] ceilingTint;      // per column: biome tint RGB of the ceiling (0xFFFFFF = none)

        /** Attach (or refresh) the ceiling payload for this chunk. All three arrays
         *  are res*res and index in lockstep; pass nulls to drop it. */
        public void setCeiling(int[] cH, int[] cSprite, int[] cTint) {
            this.ceilingH = cH; this.ceilingSprite = cSprite; this.ceilingTint = cTint;
        }
        /** True when this entry carries a ceiling. */
        public boolean hasCeiling() { return ceilingH != null; }
        /**
         * A missing ceiling reads as NO_CANOPY, the same sentinel used for canopy heights.
         */
        public int ceilingAt(int ix, int iz) { return ceilingH == null ? NO_CANOPY : ceilingH[iz * res + ix]; }
        public int ceilingSpriteAt(int ix, int iz) { return ceilingSprite == null ? -1 : ceilingSprite[iz * res + ix]; }
        public int ceilingTintAt(int ix, int iz) { return ceilingTint == null ? 0xFFFFFF : ceilingTint[iz * res + ix]; }

        /**
         * Each shorter constructor passes null for the grids it omits. "Absent" is always null,
         * never an empty array.
         */
        Entry(int res, int[] heights, float[] r, float[] g, float[] b, long now) {
            this(res, heights, r, g, b, null, null, null, null, null, now);
        }

        Entry(int res, int[] heights, float[] r, float[] g, float[] b,
              int[] canopyH, int[] canopyCol, long now) {
            this(res, heights, r, g, b, canopyH, canopyCol, null, null, null, now);
        }

        Entry(int res, int[] heights, float[] r, float[] g, float[] b,
              int[] canopyH, int[] canopyCol, int[] spriteIdx, long now) {
            this(res, heights, r, g, b, canopyH, canopyCol, spriteIdx, null, null, now);
        }

        Entry(int res, int[] heights, float[] r, float[] g, float[] b,
              int[] canopyH, int[] canopyCol, int[] spriteIdx, int[] tintRgb, long now) {
            this(res, heights, r, g, b, canopyH, canopyCol, spriteIdx, tintRgb, null, now);
        }

        Entry(int res, int[] heights, float[] r, float[] g, float[] b,
              int[] canopyH, int[] canopyCol, int[] spriteIdx, int[] tintRgb, int[] canopySpriteIdx, long now) {
            this(res, heights, r, g, b, canopyH, canopyCol, spriteIdx, tintRgb, canopySpriteIdx, null, now);
        }

        Entry(int res, int[] heights, float[] r, float[] g, float[] b,
              int[] canopyH, int[] canopyCol, int[] spriteIdx, int[] tintRgb, int[] canopySpriteIdx,
              long[] treeVoxels, long now) {
            this.res = res; this.heights = heights; this.rArr = r; this.gArr = g; this.bArr = b;
            this.canopyH = canopyH; this.canopyCol = canopyCol; this.spriteIdx = spriteIdx;
            this.tintRgb = tintRgb; this.canopySpriteIdx = canopySpriteIdx;
            this.treeVoxels = treeVoxels;
            this.lastSeenMs = now;
        }

        /** Surface sprite at {@code (ix, iz)}. -1 = none. */
        public int spriteAt(int ix, int iz) { return spriteIdx == null ? -1 : spriteIdx[iz * res + ix]; }

        /** Canopy (leaf) sprite at {@code (ix, iz)}. -1 = none. */
        public int canopySpriteAt(int ix, int iz) { return canopySpriteIdx == null ? -1 : canopySpriteIdx[iz * res + ix]; }

        /** Canopy colour (RGB) at {@code (ix, iz)}. 0 when there is no canopy colour grid. */
        public int canopyColAt(int ix, int iz) { return canopyCol == null ? 0 : canopyCol[iz * res + ix]; }

        /** Surface biome tint (RGB) at {@code (ix, iz)}. 0xFFFFFF = none. */
        public int tintAt(int ix, int iz) { return tintRgb == null ? 0xFFFFFF : tintRgb[iz * res + ix]; }

        /**
         * All per-column grids are row-major by z: index = iz * res + ix. Example: res 4 with (ix
         * 1, iz 2) gives index 9. No bounds check beyond the array's own.
         */
        public int canopyAt(int ix, int iz) { return canopyH == null ? NO_CANOPY : canopyH[iz * res + ix]; }

        /**
         * For even res this is not the geometric centre. Example: res 4 gives index 8 = (ix 0, iz
         * 2). res 1 gives 0, and res 3 gives 4, the true centre.
         */
        private int center() { return (res * res) / 2; }
        // Center-sample accessors.
        public int height() { return heights[center()]; }
        public float r() { return rArr[center()]; }
        public float g() { return gArr[center()]; }
        public float b() { return bArr[center()]; }

        // Per-column accessors.
        public int heightAt(int ix, int iz) { return heights[iz * res + ix]; }
        public float rAt(int ix, int iz) { return rArr[iz * res + ix]; }
        public float gAt(int ix, int iz) { return gArr[iz * res + ix]; }
        public float bAt(int ix, int iz) { return bArr[iz * res + ix]; }

        /** Last time this entry was read or written (ms) — for LRU pruning. */
        public volatile long lastSeenMs;
    }

    /**
     * Concurrent, because the save thread's snapshot copy and the render/tick paths access it at
     * the same time.
     */
    private static final ConcurrentHashMap<Long, Entry> CACHE = new ConcurrentHashMap<>();
    /** Hard ceiling on cached chunks. Above this, the least-recently-seen chunks are evicted. */
    private static final int MAX_ENTRIES = 30000;

    /**
     * The low 32 bits of cx << 32 are zero, so the XOR with the masked cz acts as an OR. Example:
     * cx 1, cz -1 gives 0x00000001FFFFFFFF. keyCx uses an arithmetic shift, so negative cx
     * round-trips.
     */
    private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }
    public static int keyCx(long k) { return (int) (k >> 32); }
    public static int keyCz(long k) { return (int) k; }

    /** Snapshot of the whole cache for disk persistence (read-only use). */
    public static Map<Long, Entry> exportEntries() {
        // A shallow copy: the map is new, but the Entry instances and their arrays are shared.
        return new HashMap<>(CACHE);
    }

    /** Load a persisted entry (disk → memory), replacing any entry at that position. */
    public static void loadEntry(int cx, int cz, Entry e) {
        if (e == null) return;
        // Unlike putGrid, there is no resolution or equality check, and no remesh mark.
        CACHE.put(key(cx, cz), e);
        if (CACHE.size() > MAX_ENTRIES) evictOldest();
    }

    /** Entry factory for the disk loader. */
    public static Entry makeEntry(int res, int[] heights, float[] r, float[] g, float[] b,
                                  int[] canopyH, int[] canopyCol, int[] spriteIdx, int[] tintRgb,
                                  int[] canopySpriteIdx, long[] treeVoxels) {
        // Every loaded entry is stamped with the load time, so entries from disk all look equally
        // recent to eviction.
        return new Entry(res, heights, r, g, b, canopyH, canopyCol, spriteIdx, tintRgb, canopySpriteIdx,
                treeVoxels, System.currentTimeMillis());
    }

    /** Store a sampled grid (res*res) for a chunk at its own resolution. */
    public static void putGrid(int cx, int cz, int res, int[] heights, float[] r, float[] g, float[] b) {
        putGrid(cx, cz, res, heights, r, g, b, false);
    }

    /** As above but with {@code force}: {@code true} stores the grid and marks it dirty even
     *  if its content equals the cached entry or its resolution is lower. */
    public static void putGrid(int cx, int cz, int res, int[] heights, float[] r, float[] g, float[] b,
                               boolean force) {
        putGrid(cx, cz, res, heights, r, g, b, null, null, force);
    }

    /** As above, plus the canopy height and canopy column grids (res*res). */
    public static void putGrid(int cx, int cz, int res, int[] heights, float[] r, float[] g, float[] b,
                               int[] canopyH, int[] canopyCol, boolean force) {
        putGrid(cx, cz, res, heights, r, g, b, canopyH, canopyCol, null, force);
    }

    /** As above, adding the per-column SPRITE-INDEX grid (res*res; -1 = none). */
    public static void putGrid(int cx, int cz, int res, int[] heights, float[] r, float[] g, float[] b,
                               int[] canopyH, int[] canopyCol, int[] spriteIdx, boolean force) {
        putGrid(cx, cz, res, heights, r, g, b, canopyH, canopyCol, spriteIdx, null, force);
    }

    /** As above, adding the per-column TOP-FACE TINT grid (res*res, RGB; 0xFFFFFF = none). */
    public static void putGrid(int cx, int cz, int res, int[] heights, float[] r, float[] g, float[] b,
                               int[] canopyH, int[] canopyCol, int[] spriteIdx, int[] tintRgb, boolean force) {
        putGrid(cx, cz, res, heights, r, g, b, canopyH, canopyCol, spriteIdx, tintRgb, null, force);
    }

    /** As above, adding the per-column CANOPY-SPRITE grid (res*res; -1 = none). */
    public static void putGrid(int cx, int cz, int res, int[] heights, float[] r, float[] g, float[] b,
                               int[] canopyH, int[] canopyCol, int[] spriteIdx, int[] tintRgb, int[] canopySpriteIdx,
                               boolean force) {
        putGrid(cx, cz, res, heights, r, g, b, canopyH, canopyCol, spriteIdx, tintRgb, canopySpriteIdx, null, force);
    }

    /** Full overload: adds the per-column {@code treeVoxels} grid (res*res, or null).
     *  Without {@code force}, a lower-resolution grid or one identical to the cached entry only
     *  refreshes the entry's last-seen time. */
    public static void putGrid(int cx, int cz, int res, int[] heights, float[] r, float[] g, float[] b,
                               int[] canopyH, int[] canopyCol, int[] spriteIdx, int[] tintRgb, int[] canopySpriteIdx,
                               long[] treeVoxels, boolean force) {
        // Without force, a call can only refresh lastSeenMs or replace the entry outright. Grids
        // are never merged.
        long now = System.currentTimeMillis();
        long k = key(cx, cz);
        Entry old = CACHE.get(k);
        if (!force && old != null && old.res > res) {   // never downgrade a higher-resolution entry
            old.lastSeenMs = now; return;
        }
        // Skip the store, the remesh mark and the paint notification when the data is unchanged.
        if (!force && old != null && old.res == res
                && Arrays.equals(old.heights, heights)
                && Arrays.equals(old.rArr, r)
                && Arrays.equals(old.gArr, g)
                && Arrays.equals(old.bArr, b)
                && Arrays.equals(old.canopyH, canopyH)
                && Arrays.equals(old.canopyCol, canopyCol)
                && Arrays.equals(old.spriteIdx, spriteIdx)
                && Arrays.equals(old.tintRgb, tintRgb)
                && Arrays.equals(old.canopySpriteIdx, canopySpriteIdx)
                && Arrays.equals(old.treeVoxels, treeVoxels)) {
            old.lastSeenMs = now; return;
        }
        // Store at the grid's own resolution (as passed).
        CACHE.put(k, new Entry(res, heights, r, g, b, canopyH, canopyCol, spriteIdx, tintRgb, canopySpriteIdx, treeVoxels, now));
        // The new entry carries the newest timestamp, and eviction removes only entries strictly
        // older than the cutoff, so the new entry survives.
        if (CACHE.size() > MAX_ENTRIES) evictOldest();
        // New paint data for this chunk → rebuild its mesh.
        LodMeshManager.markDirtyChunk(cx, cz);
        // Notify the voxel renderer; any failure there is ignored.
        try { VoxelLodRenderer.onPaintData(cx, cz); } catch (Throwable ignored) {}
    }

    /**
     * Goes through the non-force path, so it never replaces an entry with res > 1.
     */
    public static void put(int cx, int cz, int height, float r, float g, float b) {
        // Store as a 1x1 grid.
        putGrid(cx, cz, 1, new int[]{height}, new float[]{r}, new float[]{g}, new float[]{b});
    }

    public static Entry get(int cx, int cz) {
        Entry e = CACHE.get(key(cx, cz));
        // Reads count as use for LRU eviction. aggregate() bypasses this refresh.
        if (e != null) e.lastSeenMs = System.currentTimeMillis();
        return e;
    }

    public static int size() { return CACHE.size(); }
    public static void clear() { CACHE.clear(); }

    /** Evict the least-recently-seen entries, bringing the cache back to about 90% of the cap. */
    private static void evictOldest() {
        // Target is MAX_ENTRIES - MAX_ENTRIES / 10 = 27000. Example: at 30001 entries it skips
        // 3001 timestamps. The cutoff is then the 3002nd oldest, and up to 3001 entries go, fewer
        // when timestamps tie. At 27000 entries or fewer, the cutoff is the minimum and nothing is
        // removed.
        long cutoff = CACHE.values().stream()
                .mapToLong(e -> e.lastSeenMs).sorted()
                .skip(Math.max(0, CACHE.size() - (MAX_ENTRIES - MAX_ENTRIES / 10)))
                .findFirst().orElse(Long.MAX_VALUE);
        CACHE.values().removeIf(e -> e.lastSeenMs < cutoff);
    }

    /**
     * Aggregate a {@code span}×{@code span} square of chunks starting at (cx0,cz0)
     * into one averaged entry (max height, mean color). Returns null if no data.
     */
    public static Entry aggregate(int cx0, int cz0, int span) {
        // Uses only each chunk's centre sample. Colours are averaged unweighted over the chunks
        // present, and height is the maximum. The result is a new 1x1 Entry that is not stored in
        // the cache.
        int maxH = Integer.MIN_VALUE;
        double sumR = 0, sumG = 0, sumB = 0;
        int n = 0;
        for (int dx = 0; dx < span; dx++) {
            for (int dz = 0; dz < span; dz++) {
                Entry e = CACHE.get(key(cx0 + dx, cz0 + dz));
                if (e == null) continue;
                if (e.height() > maxH) maxH = e.height();
                sumR += e.r(); sumG += e.g(); sumB += e.b();
                n++;
            }
        }
        if (n == 0) return null;
        return new Entry(1, new int[]{maxH}, new float[]{(float) (sumR / n)},
                new float[]{(float) (sumG / n)}, new float[]{(float) (sumB / n)}, System.currentTimeMillis());
    }
}
