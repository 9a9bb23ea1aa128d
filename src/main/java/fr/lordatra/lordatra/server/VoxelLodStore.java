/*
 * Persists per-chunk voxel column data for a server level in an append-only data file, plus a
 * separate index file that maps each chunk key to an offset and length. Instances are cached per
 * dimension id, one plain and one with "-atlas", in a shared static map. put serializes and
 * deflates the columns and appends them to the data file; get reads the blob back at the indexed
 * location and inflates it. The index lives in memory and reaches disk only through flushIndex or
 * closeAll, so new entries survive a restart only after a flush. A failure while opening leaves
 * the store disabled, and its reads return empty results.
 */
package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

public final class VoxelLodStore {
    /**
     * Heads both the serialized blob and the index file; a mismatch makes deserialize return null
     * and loadIndex ignore the file.
     */
    private static final int MAGIC = 0x4F4D5658;
    private static final int VERSION = 1;
    /**
     * Keyed by dimension id, with "-atlas" appended for the atlas store, so both stores of one
     * dimension coexist; closeAll empties it.
     */
    private static final Map<String, VoxelLodStore> STORES = new ConcurrentHashMap<>();
    private final String dimLabel;
    private final Path datPath;
    private final Path idxPath;
    /**
     * Chunk key to {offset, length} in the data file. invalidate only drops the entry, so its
     * bytes stay in the file, and a later put appends a new blob instead of reusing that space.
     */
    private final Map<Long, long[]> index = new ConcurrentHashMap<>();
    /**
     * put, readBlob and wipe are synchronized so that a seek and its following read or write are
     * not interleaved between threads.
     */
    private RandomAccessFile raf;
    /**
     * Set to true only after the data file is open and the index is loaded; while false, lookups
     * return empty results and put does nothing.
     */
    private volatile boolean ok = false;
    /**
     * Set by put and invalidate, cleared by flushIndex before writing and by wipe.
     */
    private volatile boolean idxDirty = false;

    private VoxelLodStore(ServerLevel level, String dim, String suffix) {
        this.dimLabel = dim + suffix;
        Path dir;
        try {
            Path worldRoot = level.getServer().getWorldPath(LevelResource.ROOT);
            dir = worldRoot.resolve("lordatra_voxelstore");
            Files.createDirectories(dir);
        } catch (Throwable t) {
            this.datPath = null;
            this.idxPath = null;
            LordaTra.LOGGER.warn("[LordaTra/VoxelStore] Impossible de créer le dossier store ({}): {}", dim, t.toString());
            return;
        }
        // For example "minecraft:the_nether" with "-atlas" gives minecraft_the_nether-atlas.dat
        // and minecraft_the_nether-atlas.idx.
        String safe = (dim + suffix).replace(':', '_').replace('/', '_');
        this.datPath = dir.resolve(safe + ".dat");
        this.idxPath = dir.resolve(safe + ".idx");
        try {
            this.raf = new RandomAccessFile(datPath.toFile(), "rw");
            // Must follow opening raf, because loadIndex checks each entry against the current
            // data file length.
            loadIndex();
            this.ok = true;
            LordaTra.LOGGER.info("[LordaTra/VoxelStore] {} ouvert — {} chunks indexés ({} Ko sur disque).",
                    dim, index.size(), datLenKo());
        } catch (Throwable t) {
            this.ok = false;
            LordaTra.LOGGER.warn("[LordaTra/VoxelStore] Ouverture échouée ({}) — store désactivé pour cette dim: {}",
                    dim, t.toString());
        }
    }

    public static VoxelLodStore forDim(ServerLevel level) {
        String dim = level.dimension().location().toString();
        return STORES.computeIfAbsent(dim, d -> new VoxelLodStore(level, d, ""));
    }

    public static VoxelLodStore forDimAtlas(ServerLevel level) {
        String dim = level.dimension().location().toString();
        // The bare dim and the suffix are passed separately, so log messages show the dimension
        // while dimLabel and the file names carry the suffix.
        return STORES.computeIfAbsent(dim + "-atlas", d -> new VoxelLodStore(level, dim, "-atlas"));
    }

    public List<Long> allKeys() {
        return ok ? new ArrayList<>(index.keySet()) : Collections.emptyList();
    }

    public int size() {
        return index.size();
    }

    public boolean isOk() {
        return ok;
    }

    public Path storeDir() {
        return datPath == null ? null : datPath.getParent();
    }

    public String label() {
        return dimLabel.replace(':', '_').replace('/', '_');
    }

    /**
     * Length in KiB, rounded down; -1 if the length cannot be read.
     */
    private long datLenKo() {
        try {
            return raf.length() / 1024L;
        } catch (Throwable t) {
            return -1L;
        }
    }

    /**
     * ChunkPos.asLong packs both coordinates into one long, which is the index key and what
     * allKeys returns.
     */
    private static long key(int cx, int cz) {
        return ChunkPos.asLong(cx, cz);
    }

    public boolean has(int cx, int cz) {
        return ok && index.containsKey(key(cx, cz));
    }

    public int blobLength(int cx, int cz) {
        if (!ok) return -1;
        long[] loc = index.get(key(cx, cz));
        // The stored, compressed length; -1 both when the store is disabled and when the chunk is
        // absent.
        return loc == null ? -1 : (int) loc[1];
    }

    public void invalidate(int cx, int cz) {
        if (!ok) return;
        // Removes only the index entry; the store is marked dirty only if an entry was actually
        // removed.
        if (index.remove(key(cx, cz)) != null) idxDirty = true;
    }

    /**
     * An existing key is kept as is, so replacing data needs invalidate first. On a write failure
     * the error is logged at debug level and the index is not updated.
     */
    public synchronized void put(int cx, int cz, ServerLodGenerator.ServerVoxelColumns vox) {
        if (!ok || vox == null) return;
        long k = key(cx, cz);
        if (index.containsKey(k)) return;
        try {
            byte[] blob = serialize(vox);
            // Writing at the current end of file means offsets only grow and earlier blobs are
            // never overwritten.
            long off = raf.length();
            raf.seek(off);
            raf.write(blob);
            index.put(k, new long[]{ off, blob.length });
            idxDirty = true;
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[LordaTra/VoxelStore] put ({},{}) échoué: {}", cx, cz, t.toString());
        }
    }

    /**
     * Returns null when the store is disabled, the chunk is absent, the read fails, or the blob is
     * rejected by deserialize's header checks.
     */
    public ServerLodGenerator.ServerVoxelColumns get(int cx, int cz) {
        byte[] blob = readBlob(cx, cz);
        if (blob == null) return null;
        try {
            return deserialize(blob);
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[LordaTra/VoxelStore] deserialize ({},{}) échoué: {}", cx, cz, t.toString());
            return null;
        }
    }

    private synchronized byte[] readBlob(int cx, int cz) {
        if (!ok) return null;
        long[] loc = index.get(key(cx, cz));
        if (loc == null) return null;
        try {
            raf.seek(loc[0]);
            // The length is stored as a long but read into an int-sized array.
            byte[] blob = new byte[(int) loc[1]];
            raf.readFully(blob);
            return blob;
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[LordaTra/VoxelStore] readBlob ({},{}) échoué: {}", cx, cz, t.toString());
            return null;
        }
    }

    // Layout: magic, version byte, res, then five length-prefixed int arrays (-1 for null), all deflated.
    private static byte[] serialize(ServerLodGenerator.ServerVoxelColumns v) throws Exception {
        // The order matters: deserialize reads the arrays back in this same order and passes them
        // to the constructor positionally.
        final int[][] arrays = { v.cellStart(), v.cellCount(), v.spanY0(), v.spanY1(), v.spanBlockId() };
        // 9 is 4 bytes of magic, 1 of version and 4 of res. Each array adds a 4-byte length plus 4
        // bytes per element; arrays of 16, 16, 40, 40 and 40 ints give 9 + 20 + 608 = 637 bytes.
        int size = 9;
        for (int[] a : arrays) size += 4 + (a == null ? 0 : a.length * 4);
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.putInt(MAGIC);
        bb.put((byte) VERSION);
        bb.putInt(v.res());
        for (int[] a : arrays) {
            if (a == null) { bb.putInt(-1); continue; }
            bb.putInt(a.length);
            for (int x : a) bb.putInt(x);
        }
        Deflater def = new Deflater(Deflater.BEST_SPEED);
        try {
            def.setInput(bb.array());
            def.finish();
            ByteArrayOutputStream out =
                    new ByteArrayOutputStream(Math.max(64, size / 3));
            byte[] buf = new byte[16384];
            while (!def.finished()) {
                int c = def.deflate(buf);
                // Stops the loop if deflate produces nothing, so it cannot spin.
                if (c <= 0) break;
                out.write(buf, 0, c);
            }
            return out.toByteArray();
        } finally {
            def.end();
        }
    }

    private static ServerLodGenerator.ServerVoxelColumns deserialize(byte[] blob) throws Exception {
        Inflater inf = new Inflater();
        byte[] raw;
        try {
            inf.setInput(blob);
            ByteArrayOutputStream out =
                    new ByteArrayOutputStream(Math.max(1024, blob.length * 4));
            byte[] buf = new byte[16384];
            while (!inf.finished()) {
                int c = inf.inflate(buf);
                if (c > 0) { out.write(buf, 0, c); continue; }
                // Stops on a truncated stream or one that needs a preset dictionary; whatever was
                // inflated is then judged by the header checks below.
                if (inf.needsInput() || inf.needsDictionary()) break;
            }
            raw = out.toByteArray();
        } finally {
            inf.end();
        }
        ByteBuffer bb = ByteBuffer.wrap(raw);
        if (bb.remaining() < 9 || bb.getInt() != MAGIC) return null;
        if ((bb.get() & 0xFF) != VERSION) return null;
        int res = bb.getInt();
        // Only resolutions from 1 to 64 are accepted; anything else makes get return null.
        if (res <= 0 || res > 64) return null;
        int[] cellStart = readIntArray(bb);
        int[] cellCount = readIntArray(bb);
        int[] spanY0 = readIntArray(bb);
        int[] spanY1 = readIntArray(bb);
        // A missing or invalid array comes back as null rather than throwing, so the columns
        // object can hold null arrays.
        int[] spanBid = readIntArray(bb);
        return new ServerLodGenerator.ServerVoxelColumns(res, cellStart, cellCount, spanY0, spanY1, spanBid);
    }

    private static int[] readIntArray(ByteBuffer bb) {
        if (bb.remaining() < 4) return null;
        int len = bb.getInt();
        if (len < 0) return null;
        // The long multiply avoids int overflow. A length of 1000 needs 4000 bytes remaining, and
        // more than 4,000,000 elements is rejected outright.
        if (len > 4_000_000 || len * 4L > bb.remaining()) return null;
        int[] a = new int[len];
        for (int i = 0; i < len; i++) a[i] = bb.getInt();
        return a;
    }

    private void loadIndex() {
        if (idxPath == null || !Files.exists(idxPath)) return;
        try (DataInputStream d = new DataInputStream(Files.newInputStream(idxPath))) {
            // A wrong magic or version leaves the index empty without logging.
            if (d.readInt() != MAGIC) return;
            if ((d.readUnsignedByte()) != VERSION) return;
            int count = d.readInt();
            long datLen = raf.length();
            for (int i = 0; i < count; i++) {
                long k = d.readLong();
                long off = d.readLong();
                long len = d.readLong();
                // Drops entries pointing outside the current data file; for example offset 1000
                // with length 200 is skipped when the file is 1100 bytes long.
                if (off < 0 || len <= 0 || off + len > datLen) continue;
                index.put(k, new long[]{ off, len });
            }
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/VoxelStore] Index illisible ({}) — reconstruit à vide: {}",
                    dimLabel, t.toString());
            // Entries read before the failure are discarded too, so the store starts with an empty
            // index while the data file keeps its bytes.
            index.clear();
        }
    }

    public void flushIndex() {
        if (!ok || !idxDirty || idxPath == null) return;
        idxDirty = false; // une modification pendant l'écriture redemandera un flush
        // Writes to a sibling .tmp file and then moves it over the index, so a failed write leaves
        // the previous index file intact.
        Path tmp = idxPath.resolveSibling(idxPath.getFileName() + ".tmp");
        try (DataOutputStream d = new DataOutputStream(Files.newOutputStream(tmp))) {
            d.writeInt(MAGIC);
            d.writeByte(VERSION);
            // Copie : le compte écrit est celui des entrées écrites, même si l'index change entre-temps.
            List<Map.Entry<Long, long[]>> entries = new ArrayList<>(index.entrySet());
            d.writeInt(entries.size());
            for (Map.Entry<Long, long[]> e : entries) {
                d.writeLong(e.getKey());
                d.writeLong(e.getValue()[0]);
                d.writeLong(e.getValue()[1]);
            }
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[LordaTra/VoxelStore] flushIndex écriture échouée ({}): {}", dimLabel, t.toString());
            // Restores the dirty flag so the next flush retries.
            idxDirty = true;
            return;
        }
        try {
            Files.move(tmp, idxPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable t) {
            idxDirty = true;
            LordaTra.LOGGER.debug("[LordaTra/VoxelStore] flushIndex rename échoué ({}): {}", dimLabel, t.toString());
        }
    }

    /**
     * Discards all stored chunks and reopens an empty data file, which also re-enables a store
     * whose paths were set. If the paths were never set, reopening fails and ok ends false.
     */
    public synchronized boolean wipe() {
        try {
            index.clear();
            idxDirty = false;
            try { if (raf != null) raf.close(); } catch (Throwable ignored) {}
            try { Files.deleteIfExists(datPath); } catch (Throwable ignored) {}
            try { Files.deleteIfExists(idxPath); } catch (Throwable ignored) {}
            this.raf = new RandomAccessFile(datPath.toFile(), "rw");
            this.ok = true;
            LordaTra.LOGGER.info("[LordaTra/VoxelStore] {} EFFACÉ — sera reconstruit de zéro.", dimLabel);
            return true;
        } catch (Throwable t) {
            this.ok = false;
            LordaTra.LOGGER.warn("[LordaTra/VoxelStore] Effacement échoué ({}): {}", dimLabel, t.toString());
            return false;
        }
    }

    /**
     * Failures are swallowed per store so that one store cannot stop the others from flushing.
     */
    public static void flushAll() {
        for (VoxelLodStore s : STORES.values()) {
            try { s.flushIndex(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Clearing the map makes the next forDim or forDimAtlas call build a fresh instance that
     * reopens the files.
     */
    public static void closeAll() {
        for (VoxelLodStore s : STORES.values()) {
            try { s.flushIndex(); } catch (Throwable ignored) {}
            try { if (s.raf != null) s.raf.close(); } catch (Throwable ignored) {}
        }
        STORES.clear();
    }
}
