package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Append-only chunk cache: each blob is added at the end of voxel.dat, and the map records where
 * it sits. An entry that is written again gets a new blob, and the earlier bytes stay in the file
 * unreferenced. The map is saved to voxel.idx so it survives a restart.
 */
public final class VoxelDiskStore {

    private static final int MAGIC = 0x4F4D5643; // "OMVC" (layout v1)
    private static final int VERSION = 1;
    private static final int IDX_MAGIC = 0x4F4D4958; // index persistant voxel.idx ("OMIX")

    private final Path datPath;
    private final Path idxPath;
    private RandomAccessFile raf;
    /** key -> [offset, length]. */
    private final ConcurrentHashMap<Long, long[]> index = new ConcurrentHashMap<>();
    private volatile boolean ok = false;
    /** Vrai si l'index a changé depuis le dernier flush. */
    private volatile boolean idxDirty = false;

    /** File d'écritures en attente, vidée par un THREAD UNIQUE d'écriture (drain). */
    private final ConcurrentLinkedQueue<Object[]> pending
            = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean writerRunning
            = new AtomicBoolean(false);
    private volatile boolean closed = false;

    /**
     * If any step here fails, ok stays false, the paths may be null, and every public method does
     * nothing or returns empty.
     */
    public VoxelDiskStore(Path dir) {
        Path datFile = null;
        Path idxFile = null;
        try {
            Files.createDirectories(dir);
            datFile = dir.resolve("voxel.dat");
            idxFile = dir.resolve("voxel.idx");
            raf = new RandomAccessFile(datFile.toFile(), "rw");
            ok = true;
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Store] Ouverture du cache voxel impossible : {}", t.toString());
        }
        this.datPath = datFile;
        this.idxPath = idxFile;
        if (ok) loadIndex();
    }

    public boolean isOk() { return ok; }
    public int size() { return index.size(); }

    /** Snapshot des clés indexées sur disque. */
    public List<Long> keys() { return new ArrayList<>(index.keySet()); }

    public static long key(int cx, int cz) {
        // cx fills the low 32 bits and cz the high 32 bits, with no mixing. For example, key(-1,
        // 2) = 0x00000002FFFFFFFF. This packing differs from VoxelLodCache.key, so keys from the
        // two classes cannot be used interchangeably.
        return (cx & 0xFFFFFFFFL) | ((cz & 0xFFFFFFFFL) << 32);
    }
    public static int keyCx(long k) { return (int) k; }
    public static int keyCz(long k) { return (int) (k >>> 32); }

    public boolean has(int cx, int cz) { return ok && index.containsKey(key(cx, cz)); }

    /** Résolution de l'entrée écrite par chunk. Une entrée n'est ré-écrite que si elle est
        STRICTEMENT plus fine que la version déjà connue. */
    private final ConcurrentHashMap<Long, Integer> resByKey
            = new ConcurrentHashMap<>();

    private boolean worthWriting(long k, VoxelLodCache.Entry e) {
        Integer known = resByKey.get(k);
        // Only a strictly higher res counts. A same-res entry with different content is never
        // written again through put or drain.
        return known == null || e.res() > known;
    }

    /** Écriture en ARRIÈRE-PLAN, par le thread d'écriture. */
    public void put(int cx, int cz, VoxelLodCache.Entry e) {
        if (!ok || closed || e == null) return;
        long k = key(cx, cz);
        if (!worthWriting(k, e)) return;
        // This check runs at enqueue time and again in drain, because a finer entry may be written
        // in between.
        pending.add(new Object[] { k, e });
        startWriter();
    }

    /** Enregistre la résolution d'une entrée chargée depuis le disque, pour ne pas la ré-écrire
        sans gain de finesse. */
    public void noteLoaded(long k, VoxelLodCache.Entry e) {
        if (e != null) resByKey.put(k, e.res());
    }

    /** Écriture SYNCHRONE, sur le thread appelant. */
    public void putSync(int cx, int cz, VoxelLodCache.Entry e) {
        if (!ok || closed || e == null) return;
        try {
            byte[] blob = serialize(e);
            if (blob == null) return;
            long k = key(cx, cz);
            // Taking the length, seeking, writing and updating the index must happen as one step.
            // drain, readBlob and close use the same raf and position under this lock.
            synchronized (this) {
                long off = raf.length();
                raf.seek(off);
                raf.write(blob);
                index.put(k, new long[] { off, blob.length });
            }
            resByKey.put(k, e.res());
            idxDirty = true;
        } catch (Throwable ex) { /* silencieux */ }
    }

    /** Attend la fin du DRAIN (file vide + écrivain au repos), au plus {@code timeoutMs}. */
    public void awaitWritesIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // This can return while jobs are still queued, either after the timeout or as soon as the
        // thread is interrupted.
        while ((!pending.isEmpty() || writerRunning.get()) && System.currentTimeMillis() < end) {
            try { Thread.sleep(20); } catch (InterruptedException ie) { return; }
        }
    }

    private void startWriter() {
        // The CAS allows at most one writer thread at a time. Later calls only add to the queue.
        if (!writerRunning.compareAndSet(false, true)) return;
        Thread t = new Thread(this::drain, "LordaTra-VoxelWrite");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void drain() {
        try {
            Object[] job;
            int written = 0;
            while ((job = pending.poll()) != null) {
                // Once closed, the jobs left in the queue are dropped without being written.
                if (closed) return;
                long k = (Long) job[0];
                VoxelLodCache.Entry e = (VoxelLodCache.Entry) job[1];
                // une entrée plus fine de ce chunk a pu être écrite depuis la mise en file
                if (!worthWriting(k, e)) continue;
                try {
                    byte[] blob = serialize(e);
                    if (blob == null) continue;
                    synchronized (this) {
                        long off = raf.length();
                        raf.seek(off);
                        raf.write(blob);
                        index.put(k, new long[] { off, blob.length });
                    }
                    resByKey.put(k, e.res());
                    idxDirty = true;
                    written++;
                } catch (Throwable ex) { /* une écriture ratée n'arrête pas le drain */ }
                // flush périodique de l'index, pour que les données survivent à un arrêt brutal
                if ((written & 0x3FF) == 0) flushIndex();
            }
        } catch (Throwable t) {
            // silencieux : le cache est best-effort
        } finally {
            writerRunning.set(false);
            // des écritures arrivées entre la fin du drain et le set(false) → relance
            if (!pending.isEmpty() && !closed) startWriter();
        }
    }

    /** Lecture. */
    public VoxelLodCache.Entry get(int cx, int cz) {
        byte[] blob = readBlob(key(cx, cz));
        if (blob == null) return null;
        try { return deserialize(blob); } catch (Throwable t) { return null; }
    }

    /** Lecture directe par clé. */
    public VoxelLodCache.Entry getByKey(long k) {
        byte[] blob = readBlob(k);
        if (blob == null) return null;
        try { return deserialize(blob); } catch (Throwable t) { return null; }
    }

    /**
     * This is synchronized because seek followed by readFully on the shared raf must not
     * interleave with writers or other readers.
     */
    private synchronized byte[] readBlob(long k) {
        if (!ok) return null;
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

    // Format : magic, version, res, puis les tableaux int[] bruts (longueur, ou -1 si null),
    // le tout compressé par DEFLATE.

    private static byte[] serialize(VoxelLodCache.Entry v) throws Exception {
        int[][] arrays = { v.cellStart(), v.cellCount(), v.spanY0(), v.spanY1(), v.spanBlockId() };
        // The header is magic(4) + version(1) + res(4), and each array adds a 4-byte length plus 4
        // bytes per int. For lengths 16, 16, 40, 40, 40: 9 + 20 + 152*4 = 637 bytes before
        // compression.
        int size = 4 + 1 + 4;
        for (int[] a : arrays) size += 4 + (a == null ? 0 : a.length * 4);
        // ByteBuffer defaults to big-endian, and deserialize wraps its buffer the same way.
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.putInt(MAGIC);
        bb.put((byte) VERSION);
        bb.putInt(v.res());
        for (int[] a : arrays) {
            if (a == null) { bb.putInt(-1); continue; }
            bb.putInt(a.length);
            for (int x : a) bb.putInt(x);
        }
        Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION);
        try {
            def.setInput(bb.array()); def.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, size / 3));
            byte[] buf = new byte[16384];
            while (!def.finished()) { int c = def.deflate(buf); if (c <= 0) break; out.write(buf, 0, c); }
            return out.toByteArray();
        } finally { def.end(); }
    }

    private static VoxelLodCache.Entry deserialize(byte[] blob) throws Exception {
        Inflater inf = new Inflater();
        byte[] raw;
        try {
            inf.setInput(blob);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, blob.length * 4));
            byte[] buf = new byte[16384];
            // If inflation stalls, the loop stops with whatever output it has. A truncated stream
            // then fails the magic or length checks below.
            while (!inf.finished()) {
                int c = inf.inflate(buf);
                if (c > 0) { out.write(buf, 0, c); continue; }
                if (inf.needsInput()) break;   // blob tronqué
                if (inf.needsDictionary()) break;
            }
            raw = out.toByteArray();
        } finally { inf.end(); }

        ByteBuffer bb = ByteBuffer.wrap(raw);
        // Nine bytes is the header size: magic, version byte and res.
        if (bb.remaining() < 9 || bb.getInt() != MAGIC) return null;
        if ((bb.get() & 0xFF) != VERSION) return null;
        int res = bb.getInt();
        // garde sur la résolution : une valeur corrompue est rejetée
        if (res <= 0 || res > 64) return null;
        int[] cellStart = readIntArray(bb), cellCount = readIntArray(bb), spanY0 = readIntArray(bb);
        int[] spanY1 = readIntArray(bb), spanBid = readIntArray(bb);
        // A length of -1 reads back as null here, so an entry saved with any null array cannot be
        // loaded.
        if (cellStart == null || cellCount == null || spanY0 == null || spanY1 == null || spanBid == null) return null;
        return new VoxelLodCache.Entry(res, cellStart, cellCount, spanY0, spanY1, spanBid);
    }

    private static int[] readIntArray(ByteBuffer bb) {
        if (bb.remaining() < 4) return null;
        int len = bb.getInt();
        // borne AVANT d'allouer : une longueur corrompue ou plus grande que le reste du buffer
        // fait abandonner l'entrée en silence.
        if (len < 0 || len > 4_000_000 || (long) len * 4 > bb.remaining()) return null;
        int[] a = new int[len];
        for (int i = 0; i < len; i++) a[i] = bb.getInt();
        return a;
    }

    // ---- index persistant ----------------------------------------------------------------

    private void loadIndex() {
        if (idxPath == null || !Files.exists(idxPath)) return;
        // un index PARTIELLEMENT écrit ne jette pas les entrées déjà lues
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(Files.newInputStream(idxPath), 65536))) {
            // With a wrong magic the index stays empty, and nothing already in voxel.dat can be
            // reached.
            if (d.readInt() != IDX_MAGIC) return;
            int n = d.readInt();
            if (n < 0 || n > 20_000_000) return;
            long datLen = raf.length();
            for (int i = 0; i < n; i++) {
                long k = d.readLong();
                long off = d.readLong();
                int len = d.readInt();
                // garde : une entrée dont l'extent dépasse le .dat est corrompue → ignorée
                if (len > 0 && off >= 0 && off + len <= datLen) {
                    index.put(k, new long[] { off, len });
                }
            }
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Store] Index du cache voxel partiellement lu ({}) — les entrées valides restent utilisables.", t.toString());
        }
    }

    /** Un seul flush à la fois. */
    private final AtomicBoolean flushing
            = new AtomicBoolean(false);

    /** Écrit l'index (-> .tmp puis rename atomique) si modifié. Appelable périodiquement. */
    public void flushIndex() {
        if (!ok || !idxDirty || idxPath == null) return;
        if (!flushing.compareAndSet(false, true)) return;
        // The flag is cleared before taking the snapshot. A write made during this flush sets it
        // again, so the next flush picks that write up. A failed flush sets it back in the catch.
        idxDirty = false;
        // un fichier temporaire unique par flush
        Path tmp = idxPath.resolveSibling("voxel.idx." + System.nanoTime() + ".tmp");
        try {
            Map<Long, long[]> snap;
            // The copy is taken under the same lock the writers hold while appending, so every
            // offset in it points at bytes already written.
            synchronized (this) { snap = new HashMap<>(index); }
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 65536))) {
                out.writeInt(IDX_MAGIC);
                out.writeInt(snap.size());
                for (Map.Entry<Long, long[]> me : snap.entrySet()) {
                    out.writeLong(me.getKey());
                    out.writeLong(me.getValue()[0]);
                    out.writeInt((int) me.getValue()[1]);
                }
            }
            Files.move(tmp, idxPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable t) {
            idxDirty = true;
            LordaTra.LOGGER.debug("[LordaTra/Store] Écriture de l'index échouée : {}", t.toString());
        } finally {
            // After a successful move this does nothing. After a failure it removes the partial
            // temp file.
            try { Files.deleteIfExists(tmp); } catch (Throwable ignore) {}
            flushing.set(false);
        }
    }

    public void close() {
        // Setting closed first stops drain at its next job. Forcing the dirty flag makes the final
        // flush write even when no change is recorded.
        closed = true;
        idxDirty = true;
        // un flush périodique en cours a pu figer l'index plus tôt : on attend sa fin
        while (flushing.get()) { try { Thread.sleep(1L); } catch (InterruptedException ie) { break; } }
        flushIndex();
        // sous le verrou : l'écrivain arrière-plan (drain) utilise `raf` sous ce même verrou
        synchronized (this) {
            try { if (raf != null) raf.close(); } catch (Throwable ignore) {}
            raf = null;
            ok = false;
        }
    }

    /** Purge best-effort des fichiers *.tmp laissés par des écritures interrompues. */
    public static void sweepStaleTemps(Path dir) {
        try {
            if (!Files.isDirectory(dir)) return;
            try (Stream<Path> s = Files.list(dir)) {
                // This deletes every *.tmp in the directory, including a flush temp file still in
                // use. Call it only while no store on this directory is flushing.
                s.filter(p -> p.getFileName().toString().endsWith(".tmp")).forEach(p -> {
                    try { Files.deleteIfExists(p); } catch (Throwable ignore) {}
                });
            }
        } catch (Throwable ignore) {}
    }
}
