/*
 * Holds the top surface of one region of 32×32 chunks at 16 cells per chunk side: a 512×512 grid
 * of block id, height and the resolution that supplied each cell. Absolute cell coordinates wrap
 * into the region, and writeCell keeps finer observations over coarser ones. serialize writes a
 * header of magic, version and region followed by the three arrays, all deflated; deserialize
 * reverses this and returns null on any mismatch.
 */
package fr.lordatra.lordatra.client.lod;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class SurfaceTile {

    public static final int REGION_CHUNKS = 32;
    public static final int CELLS_PER_CHUNK = 16;
    public static final int SIDE = REGION_CHUNKS * CELLS_PER_CHUNK;
    public static final int AREA = SIDE * SIDE;   // 512 × 512
    /**
     * Marks a cell never written; writeCell clamps heights to at least MIN_VALUE+1, so a real
     * height never equals it.
     */
    public static final short UNKNOWN_H = Short.MIN_VALUE;

    private static final int MAGIC = 0x4F4D5346;
    private static final int VERSION = 1;

    public final int rx;
    public final int rz;

    final int[] blockId = new int[AREA];
    final short[] height = new short[AREA];
    /**
     * One byte per cell; 0 means the cell has no observation yet.
     */
    final byte[] srcRes = new byte[CELLS_PER_CHUNK * CELLS_PER_CHUNK * REGION_CHUNKS * REGION_CHUNKS];

    volatile boolean dirty = false;
    /**
     * The store evicts the tile with the smallest value first.
     */
    volatile long lastUse = System.currentTimeMillis();

    SurfaceTile(int rx, int rz) {
        this.rx = rx;
        this.rz = rz;
        Arrays.fill(height, UNKNOWN_H);
    }

    /**
     * floorDiv keeps negative chunks correct: chunk -1 maps to region -1, chunk 31 to region 0 and
     * chunk 32 to region 1.
     */
    public static int regionOf(int chunkCoord) {
        return Math.floorDiv(chunkCoord, REGION_CHUNKS);
    }

    /**
     * rx takes the low 32 bits and rz the high 32 bits; for example, (-1, 2) gives
     * 0x00000002FFFFFFFF, and keyRx and keyRz reverse this.
     */
    public static long regionKey(int rx, int rz) {
        return (rx & 0xFFFFFFFFL) | ((rz & 0xFFFFFFFFL) << 32);
    }

    public static int keyRx(long k) { return (int) (k & 0xFFFFFFFFL); }
    public static int keyRz(long k) { return (int) (k >>> 32); }

    /**
     * floorMod maps any absolute cell into 0..511, so -1 becomes 511. The row-major index is
     * lz*512+lx.
     */
    private static int idx(int absCellX, int absCellZ) {
        int lx = Math.floorMod(absCellX, SIDE);
        int lz = Math.floorMod(absCellZ, SIDE);
        return lz * SIDE + lx;
    }

    /**
     * Returns true only when the cell changed. A coarser res never overwrites a finer one: a cell
     * set at res 16 rejects a later res 4, while an equal or finer res may replace it.
     */
    boolean writeCell(int absCellX, int absCellZ, int id, int y, int res) {
        int i = idx(absCellX, absCellZ);
        int known = srcRes[i] & 0xFF;
        if (known > res) return false;                 // observation plus grossière : on garde la meilleure
        short h = (short) Math.max(Short.MIN_VALUE + 1, Math.min(Short.MAX_VALUE, y));
        if (known == res && blockId[i] == id && height[i] == h) return false;
        blockId[i] = id;
        height[i] = h;
        srcRes[i] = (byte) Math.max(0, Math.min(255, res));
        return true;
    }

    long readCell(int absCellX, int absCellZ) {
        int i = idx(absCellX, absCellZ);
        short h = height[i];
        if (h == UNKNOWN_H) return Long.MIN_VALUE;
        return ((long) h << 32) | (blockId[i] & 0xFFFFFFFFL);
    }

    int resAtCell(int absCellX, int absCellZ) {
        return srcRes[idx(absCellX, absCellZ)] & 0xFF;
    }

    int filledCells() {
        int n = 0;
        for (short h : height) if (h != UNKNOWN_H) n++;
        return n;
    }

    byte[] serialize() {
        try {
            // The raw size is 13 header bytes + 1,048,576 + 524,288 + 262,144, which is 1,835,021
            // bytes before compression.
            ByteBuffer bb = ByteBuffer.allocate(4 + 1 + 8 + AREA * 4 + AREA * 2 + srcRes.length);
            bb.putInt(MAGIC);
            bb.put((byte) VERSION);
            bb.putInt(rx);
            bb.putInt(rz);
            for (int v : blockId) bb.putInt(v);
            for (short v : height) bb.putShort(v);
            bb.put(srcRes);

            Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION);
            try {
                def.setInput(bb.array());
                def.finish();
                ByteArrayOutputStream out = new ByteArrayOutputStream(AREA);
                byte[] buf = new byte[65536];
                while (!def.finished()) {
                    int c = def.deflate(buf);
                    // Stops when no output is produced, so the loop cannot spin.
                    if (c <= 0) break;
                    out.write(buf, 0, c);
                }
                return out.toByteArray();
            } finally {
                def.end();
            }
        } catch (Throwable t) {
            // A null result makes the store mark the tile dirty again.
            return null;
        }
    }

    /**
     * The region comes from the blob's own header, not from the key it was stored under.
     */
    static SurfaceTile deserialize(byte[] blob) {
        try {
            Inflater inf = new Inflater();
            byte[] raw;
            try {
                inf.setInput(blob);
                ByteArrayOutputStream out = new ByteArrayOutputStream(AREA * 8);
                byte[] buf = new byte[65536];
                while (!inf.finished()) {
                    // Stops once the stream ends or more input or a dictionary is needed;
                    // truncated data then fails the size checks below.
                    int c = inf.inflate(buf);
                    if (c > 0) out.write(buf, 0, c);
                    else if (inf.needsInput() || inf.needsDictionary()) break;
                }
                raw = out.toByteArray();
            } finally {
                inf.end();
            }
            ByteBuffer bb = ByteBuffer.wrap(raw);
            // 13 bytes are needed for the magic, version, rx and rz.
            if (bb.remaining() < 13 || bb.getInt() != MAGIC) return null;
            if ((bb.get() & 0xFF) != VERSION) return null;
            int rx = bb.getInt();
            int rz = bb.getInt();
            // The three full arrays must be present; any trailing bytes are ignored.
            if (bb.remaining() < AREA * 4 + AREA * 2 + AREA) return null;
            SurfaceTile t = new SurfaceTile(rx, rz);
            for (int i = 0; i < AREA; i++) t.blockId[i] = bb.getInt();
            for (int i = 0; i < AREA; i++) t.height[i] = bb.getShort();
            bb.get(t.srcRes);   // taille fixe AREA, toujours égale à srcRes.length
            return t;
        } catch (Throwable t) {
            return null;
        }
    }
}
