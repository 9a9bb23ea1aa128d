/*
 * Describes one chunk-generation job sent to a worker: the task id, the target chunk, the
 * generation inputs, a wall-clock deadline, and optional neighbour data in a 3x3 or 5x5 grid. On
 * the wire, a fixed header comes first, then three passes of nine length-prefixed entries
 * (heightmaps, ocean-floor heightmaps, terrain bytes), where length 0 means absent. A block5x5
 * flag follows, and when it is set, 16 ring entries come after it. Decode treats everything after
 * the first pass as optional, falling back to null or false when bytes run out or a read throws.
 * When the flag is set, decode rebuilds all three neighbour arrays in the 25-slot layout.
 */
package fr.lordatra.lordatra.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Neighbour arrays are row-major by offset: 3x3 uses index (dX+1)*3+(dZ+1), with the centre at 4,
 * and 5x5 uses (dX+2)*5+(dZ+2), with the centre at 12.
 */
public record ChunkTaskPayload(
        UUID taskId,
        int chunkX,
        int chunkZ,
        long seed,
        ResourceLocation dimensionId,
        ResourceLocation noiseSettingsKey,
        byte[] noiseSettingsNbt,
        ResourceLocation biomeKey,
        long deadlineMs,
        boolean block3x3,
        long[][] neighborHeightmaps,
        long[][] neighborOceanFloor,     // ocean floor heightmaps (nullable)
        byte[][] neighborChunkData,      // raw terrain data for border transfer (nullable)
        boolean block5x5
) implements CustomPacketPayload {

    public static final Type<ChunkTaskPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "chunk_task"));

    public static final StreamCodec<FriendlyByteBuf, ChunkTaskPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> encode(buf, payload),
                    buf -> decode(buf)
            );

    /**
     * Each of the three passes always carries this many entries, whether or not the grid is 5x5.
     */
    public static final int NEIGHBOR_COUNT = 9;
    public static final int NEIGHBOR_COUNT_5X5 = 25;
    // Nombre minimal de longs pour qu'une heightmap soit transmise.
    public static final int MIN_HEIGHTMAP_LONGS = 32;
    /**
     * Decode only allocates terrain entries whose length is between 1 and this value; any other
     * length gives a null slot.
     */
    public static final int MAX_NEIGHBOR_CHUNK_BYTES = 4 * 1024 * 1024;

    // Constante héritée ; préférer MIN_HEIGHTMAP_LONGS pour nouveau code.
    @Deprecated public static final int HEIGHTMAP_LONGS = 37;

    private static void encode(FriendlyByteBuf buf, ChunkTaskPayload payload) {
        buf.writeUUID(payload.taskId());
        buf.writeInt(payload.chunkX());
        buf.writeInt(payload.chunkZ());
        buf.writeLong(payload.seed());
        buf.writeResourceLocation(payload.dimensionId());
        buf.writeResourceLocation(payload.noiseSettingsKey());
        buf.writeByteArray(payload.noiseSettingsNbt());
        buf.writeResourceLocation(payload.biomeKey());
        buf.writeLong(payload.deadlineMs());
        buf.writeBoolean(payload.block3x3());

        long[][] hm = payload.neighborHeightmaps();
        // Pass 1: heightmaps (9 voisins 3x3, row-major, centre inclus)
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                // Only the inner nine offsets are written here, looked up in whichever layout the
                // arrays use. Example: dX=-1, dZ=0 gives index 1 in 3x3 and 1*5+2=7 in 5x5.
                int idx = payload.block5x5() ? (dX + 2) * 5 + (dZ + 2) : (dX + 1) * 3 + (dZ + 1);
                // A null outer array, or an index past its end, is sent as an absent entry.
                long[] entry = (hm != null && idx < hm.length) ? hm[idx] : null;
                // Heightmaps shorter than MIN_HEIGHTMAP_LONGS are sent as length 0; decode applies
                // the same threshold, so such entries arrive as null.
                if (entry != null && entry.length >= MIN_HEIGHTMAP_LONGS) {
                    buf.writeVarInt(entry.length);
                    for (long l : entry) buf.writeLong(l);
                } else {
                    buf.writeVarInt(0);
                }
            }
        }

        // Pass 2: ocean floor heightmaps (9 voisins, same layout) — nullable
        long[][] of = payload.neighborOceanFloor();
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                int idx = payload.block5x5() ? (dX + 2) * 5 + (dZ + 2) : (dX + 1) * 3 + (dZ + 1);
                long[] entry = (of != null && idx < of.length) ? of[idx] : null;
                if (entry != null && entry.length >= MIN_HEIGHTMAP_LONGS) {
                    buf.writeVarInt(entry.length);
                    for (long l : entry) buf.writeLong(l);
                } else {
                    buf.writeVarInt(0);
                }
            }
        }

        // Pass 3: full chunk terrain data (3x3 base)
        byte[][] ncd = payload.neighborChunkData();
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                int idx = payload.block5x5() ? (dX + 2) * 5 + (dZ + 2) : (dX + 1) * 3 + (dZ + 1);
                byte[] entry = (ncd != null && idx < ncd.length) ? ncd[idx] : null;
                // Empty arrays are sent as length 0 as well, matching decode's requirement that a
                // stored entry have length above 0.
                if (entry != null && entry.length > 0) {
                    buf.writeVarInt(entry.length);
                    buf.writeBytes(entry);
                } else {
                    buf.writeVarInt(0);
                }
            }
        }

        // Extension 5x5 : 16 voisins supplémentaires (ring dX/dZ = ±2)
        buf.writeBoolean(payload.block5x5());
        // Writes the ring in the same dX-then-dZ order that decode reads it back. Example: the
        // first ring entry is (dX=-2, dZ=-2) at index 0, and the sixth is (dX=-1, dZ=-2) at index
        // 5.
        if (payload.block5x5() && ncd != null) {
            for (int dX = -2; dX <= 2; dX++) {
                for (int dZ = -2; dZ <= 2; dZ++) {
                    // The inner 3x3 cells are skipped because pass 3 already wrote them; 25 - 9 =
                    // 16 cells remain.
                    if (Math.abs(dX) > 1 || Math.abs(dZ) > 1) {
                        int idx5 = (dX + 2) * 5 + (dZ + 2);
                        byte[] entry = (idx5 < ncd.length) ? ncd[idx5] : null;
                        if (entry != null && entry.length > 0) {
                            buf.writeVarInt(entry.length);
                            buf.writeBytes(entry);
                        } else {
                            buf.writeVarInt(0);
                        }
                    }
                }
            }
        } else if (payload.block5x5()) {
            // With the flag set but no terrain array, 16 zero lengths are still written, so the
            // decoder's fixed count of 16 ring entries stays aligned.
            for (int i = 0; i < 16; i++) buf.writeVarInt(0);
        }
    }

    private static ChunkTaskPayload decode(FriendlyByteBuf buf) {
        UUID taskId = buf.readUUID();
        int chunkX = buf.readInt();
        int chunkZ = buf.readInt();
        long seed = buf.readLong();
        ResourceLocation dimensionId = buf.readResourceLocation();
        ResourceLocation noiseSettingsKey = buf.readResourceLocation();
        byte[] noiseSettingsNbt = buf.readByteArray();
        ResourceLocation biomeKey = buf.readResourceLocation();
        long deadlineMs = buf.readLong();
        boolean block3x3 = buf.readBoolean();

        // This pass has no readableBytes guard, so a buffer that ends before it makes the whole
        // decode fail.
        long[][] neighborHeightmaps = new long[NEIGHBOR_COUNT][];
        for (int i = 0; i < NEIGHBOR_COUNT; i++) {
            int nbLongs = buf.readVarInt();
            if (nbLongs >= MIN_HEIGHTMAP_LONGS) {
                long[] data = new long[nbLongs];
                for (int j = 0; j < nbLongs; j++) {
                    data[j] = buf.readLong();
                }
                neighborHeightmaps[i] = data;
            } else {
                neighborHeightmaps[i] = null;
            }
        }

        // Pass 2: ocean floor heightmaps (optional)
        long[][] neighborOceanFloor = new long[NEIGHBOR_COUNT][];
        try {
            // Each entry needs at least one VarInt byte, so fewer than nine readable bytes means
            // the section is absent and all nine slots stay null. An exception instead turns the
            // whole array into null.
            if (buf.readableBytes() >= NEIGHBOR_COUNT) {
                for (int i = 0; i < NEIGHBOR_COUNT; i++) {
                    int nbLongs = buf.readVarInt();
                    if (nbLongs >= MIN_HEIGHTMAP_LONGS) {
                        long[] data = new long[nbLongs];
                        for (int j = 0; j < nbLongs; j++) data[j] = buf.readLong();
                        neighborOceanFloor[i] = data;
                    } else {
                        neighborOceanFloor[i] = null;
                    }
                }
            }
        } catch (Throwable ignored) {
            neighborOceanFloor = null;
        }

        // Pass 3: full neighbor chunk terrain data (optional)
        byte[][] neighborChunkData = null;
        try {
            if (buf.readableBytes() >= NEIGHBOR_COUNT) {
                neighborChunkData = new byte[NEIGHBOR_COUNT][];
                for (int i = 0; i < NEIGHBOR_COUNT; i++) {
                    int length = buf.readVarInt();
                    if (length > 0 && length <= MAX_NEIGHBOR_CHUNK_BYTES) {
                        byte[] data = new byte[length];
                        buf.readBytes(data);
                        neighborChunkData[i] = data;
                    } else {
                        neighborChunkData[i] = null;
                    }
                }
            }
        } catch (Throwable ignored) {
            neighborChunkData = null;
        }

        // Extension 5x5 (optionnelle — ignorée si absente)
        boolean block5x5 = false;
        try {
            // Without a trailing flag byte, block5x5 stays false and all arrays keep the nine-slot
            // layout.
            if (buf.readableBytes() >= 1) {
                block5x5 = buf.readBoolean();
                if (block5x5) {
                    // Lire les 16 voisins supplémentaires (ring dX/dZ = ±2)
                    byte[][] ext = new byte[16][];
                    for (int i = 0; i < 16; i++) {
                        int length = buf.readVarInt();
                        if (length > 0 && length <= MAX_NEIGHBOR_CHUNK_BYTES) {
                            byte[] data = new byte[length];
                            buf.readBytes(data);
                            ext[i] = data;
                        } else {
                            ext[i] = null;
                        }
                    }
                    // Fusionner : 3x3 (idx row-major 0..8) + ring vers le layout 5x5 (idx 0..24)
                    byte[][] full25 = new byte[NEIGHBOR_COUNT_5X5][];
                    if (neighborChunkData != null) {
                        for (int dX = -1; dX <= 1; dX++)
                            for (int dZ = -1; dZ <= 1; dZ++) {
                                int idx3 = (dX + 1) * 3 + (dZ + 1);
                                int idx5 = (dX + 2) * 5 + (dZ + 2);
                                full25[idx5] = neighborChunkData[idx3];
                            }
                    }
                    // The ring loop visits cells in the encoder's order, so the k-th ext entry
                    // lands on the k-th ring cell. Example: extIdx 5 is (dX=-1, dZ=-2), which is
                    // index 5.
                    int extIdx = 0;
                    for (int dX = -2; dX <= 2; dX++)
                        for (int dZ = -2; dZ <= 2; dZ++) {
                            if (Math.abs(dX) > 1 || Math.abs(dZ) > 1) {
                                int idx5 = (dX + 2) * 5 + (dZ + 2);
                                full25[idx5] = ext[extIdx++];
                            }
                        }
                    neighborChunkData = full25;

                    // Fusionner les heightmaps 3x3 vers le layout 5x5
                    long[][] hm25 = new long[NEIGHBOR_COUNT_5X5][];
                    long[][] of25 = new long[NEIGHBOR_COUNT_5X5][];
                    // Only the inner cells have heightmap data, so the 16 ring slots of both
                    // height arrays stay null in 5x5 mode.
                    for (int dX = -1; dX <= 1; dX++)
                        for (int dZ = -1; dZ <= 1; dZ++) {
                            int idx3 = (dX + 1) * 3 + (dZ + 1);
                            int idx5 = (dX + 2) * 5 + (dZ + 2);
                            hm25[idx5] = neighborHeightmaps != null ? neighborHeightmaps[idx3] : null;
                            of25[idx5] = neighborOceanFloor != null ? neighborOceanFloor[idx3] : null;
                        }
                    neighborHeightmaps = hm25;
                    neighborOceanFloor = of25;
                }
            }
        } catch (Throwable ignored) {
            // A failure while reading the ring resets the flag; the terrain and height arrays have
            // not been replaced yet at that point, so they stay in the nine-slot layout.
            block5x5 = false;
        }

        return new ChunkTaskPayload(taskId, chunkX, chunkZ, seed, dimensionId,
                noiseSettingsKey, noiseSettingsNbt, biomeKey, deadlineMs,
                block3x3, neighborHeightmaps, neighborOceanFloor, neighborChunkData, block5x5);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Returns true if this task's deadline has already expired.
     */
    public boolean isExpired() {
        // deadlineMs is compared with the wall clock in epoch milliseconds, and a time equal to
        // the deadline does not count as expired.
        return System.currentTimeMillis() > deadlineMs;
    }

    /**
     * Returns remaining milliseconds until this task's deadline.
     * Negative means already expired.
     */
    public long remainingMs() {
        return deadlineMs - System.currentTimeMillis();
    }
}
