package fr.lordatra.lordatra.util;

import fr.lordatra.lordatra.LordaTra;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumSet;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Serializes and deserializes a {@link ProtoChunk} to/from a byte array.
 *
 * <p>Only the vanilla-managed data is stored:</p>
 * <ul>
 *   <li>Block sections — via {@link LevelChunkSection#write(FriendlyByteBuf)}</li>
 *   <li>The heightmaps listed in {@code SERIALIZED_HEIGHTMAPS}</li>
 * </ul>
 *
 * <h3>Serialized format</h3>
 * <pre>
 * int      chunkX
 * int      chunkZ
 * int      sectionCount
 * int      minSectionY        (getMinSection())
 * for each section:
 *   boolean hasSection
 *   [only if hasSection]
 *   int      sectionByteLen
 *   byte[]   sectionBytes     (output of section.write(friendlyBuf))
 * int      heightmapCount
 * for each heightmap:
 *   String   name             (Heightmap.Types.name())
 *   int      len
 *   long[]   rawData
 * int      FOOTER             (0xDEADBEEF — integrity sentinel)
 * </pre>
 *
 * <p>The {@link RegistryAccess} is required for deserialization to resolve
 * the {@link net.minecraft.world.level.biome.Biome} registry used when
 * reading {@link LevelChunkSection} data from the section buffer.</p>
 */
public final class ChunkDataSerializer {

    /** Integrity sentinel written after every chunk — detects silent truncation. */
    private static final int FOOTER_MAGIC = 0xDEAD_BEEF;

    /**
     * Name of the primary surface heightmap.
     */
    private static final String SEAM_HEIGHTMAP_NAME = "WORLD_SURFACE";

    private ChunkDataSerializer() {}

    // ==================== Heightmap types to serialize ====================

    /**
     * Heightmaps that are written by {@link #serialize(ProtoChunk)}.
     * On deserialization every stored heightmap is restored from the byte array.
     */
    private static final EnumSet<Heightmap.Types> SERIALIZED_HEIGHTMAPS = EnumSet.of(
            Heightmap.Types.WORLD_SURFACE,          // primary surface
            Heightmap.Types.WORLD_SURFACE_WG,        // worldgen surface
            Heightmap.Types.OCEAN_FLOOR,              // ocean floor
            Heightmap.Types.OCEAN_FLOOR_WG,           // worldgen ocean floor
            Heightmap.Types.MOTION_BLOCKING,          // entity spawn / move collision
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES // movement (ignores leaves)
    );

    // ==================== Serialize ====================

    /**
     * Serializes a {@link ProtoChunk} to a byte array.
     *
     * @param chunk the chunk to serialize
     * @return the serialized bytes
     * @throws IOException if serialization fails
     */
    public static byte[] serialize(ProtoChunk chunk) throws IOException {
        // Initial capacity of 256 KiB to limit ByteArrayOutputStream growth.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256 * 1024);
        DataOutputStream dos = new DataOutputStream(baos);

        ChunkPos pos = chunk.getPos();
        dos.writeInt(pos.x);
        dos.writeInt(pos.z);

        // ---- Sections ----
        LevelChunkSection[] sections = chunk.getSections();
        dos.writeInt(sections.length);
        // The minimum section index is stored so deserialize can rebuild the height range as
        // minSection * 16 to sectionCount * 16. For example, -4 and 24 sections give a minimum Y
        // of -64 and a height of 384.
        dos.writeInt(chunk.getMinSection());

        for (LevelChunkSection section : sections) {
            // Les sections d'air aussi : leur palette de biomes doit survivre au transfert.
            boolean hasSection = section != null;
            // One flag is written for every array slot, so the section indices line up on read. A
            // null slot costs only this single byte.
            dos.writeBoolean(hasSection);
            if (hasSection) {
                // Use a temporary FriendlyByteBuf to serialize the section
                // via its canonical writer (includes palette + block states).
                // Pre-allocate 4 KiB; the buffer grows automatically if needed.
                FriendlyByteBuf sectionBuf = new FriendlyByteBuf(Unpooled.buffer(4096));
                try {
                    // The buffer is drained into an exact-size array. The length prefix lets
                    // readers either skip the section or read it back with readFully without
                    // parsing it.
                    section.write(sectionBuf);
                    // Read back the written bytes for storage
                    int readableBytes = sectionBuf.readableBytes();
                    byte[] sectionBytes = new byte[readableBytes];
                    sectionBuf.readBytes(sectionBytes);
                    dos.writeInt(sectionBytes.length);
                    dos.write(sectionBytes);
                } finally {
                    // The buffer is released in finally, so the Netty buffer is freed even when
                    // write throws.
                    sectionBuf.release();
                }
            }
        }

        // ---- Heightmaps ----
        dos.writeInt(SERIALIZED_HEIGHTMAPS.size());
        for (Heightmap.Types type : SERIALIZED_HEIGHTMAPS) {
            // Readers match heightmaps by name, not position, so the EnumSet iteration order can
            // change without breaking stored data.
            dos.writeUTF(type.name());
            // The heightmap is created if it is absent, so every listed type is always written and
            // the count above always matches.
            long[] data = chunk.getOrCreateHeightmapUnprimed(type).getRawData();
            dos.writeInt(data.length);
            for (long l : data) {
                dos.writeLong(l);
            }
        }

        // ---- Footer magic — truncation sentinel ----
        dos.writeInt(FOOTER_MAGIC);

        dos.flush();
        LordaTra.LOGGER.debug("[ChunkDataSerializer] Serialized chunk ({},{}) — {} bytes", pos.x, pos.z, baos.size());
        return baos.toByteArray();
    }

    // ==================== Fast heightmap-only extraction (no registry, no footer) ====================

    /**
     * Reads the WORLD_SURFACE heightmap directly from the serialized bytes without
     * running the full {@link #deserialize} pipeline, so no {@link RegistryAccess} is needed.
     *
     * <p>Returns {@code null} if the data cannot be read (corrupt data, missing
     * heightmap).
     */
    public static long[] extractHeightmapFast(byte[] data) {
        long[][] pair = extractHeightmapPair(data);
        return (pair != null) ? pair[0] : null;
    }

    /**
     * Reads WORLD_SURFACE and OCEAN_FLOOR heightmaps directly from the serialized
     * bytes in a single pass.
     *
     * <p>Returns {@code null} if data is null, shorter than 16 bytes or cannot be read.
     *
     * @return pair {@code [WORLD_SURFACE, OCEAN_FLOOR]}; either entry may be
     *         {@code null} if not found in the serialized bytes.
     */
    public static long[][] extractHeightmapPair(byte[] data) {
        // Sixteen bytes is the four header ints. Shorter or null input returns null here instead
        // of throwing.
        if (data == null || data.length < 16) return null;
        long[] worldSurface = null;
        long[] oceanFloor   = null;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.readInt(); // chunkX
            dis.readInt(); // chunkZ

            int sectionCount = dis.readInt();
            dis.readInt(); // minSection
            // Sections are skipped using their length prefix only, so no biome registry is needed.
            for (int i = 0; i < sectionCount; i++) {
                boolean hasSection = dis.readBoolean();
                if (hasSection) {
                    int sectionLen = dis.readInt();
                    long remaining = sectionLen;
                    while (remaining > 0) {
                        long s = dis.skip(remaining);
                        if (s <= 0) break;
                        remaining -= s;
                    }
                }
            }

            // ---- Heightmaps ----
            // Fast path: stop once both WORLD_SURFACE and OCEAN_FLOOR are found.
            int heightmapCount = dis.readInt();
            // The footer is never read on this path. Input cut off after the needed heightmaps
            // still yields a result.
            for (int i = 0; i < heightmapCount; i++) {
                String name = dis.readUTF();
                int len = dis.readInt();
                if ("WORLD_SURFACE".equals(name) || "OCEAN_FLOOR".equals(name)) {
                    long[] result = new long[len];
                    for (int j = 0; j < len; j++) result[j] = dis.readLong();
                    if ("WORLD_SURFACE".equals(name)) worldSurface = result;
                    else                              oceanFloor   = result;
                    if (worldSurface != null && oceanFloor != null) break; // stop early
                } else {
                    // The cast to long comes before the multiplication. From len 268435456 upward,
                    // an int product would overflow.
                    long toSkip = (long) len * 8;
                    long skipped = 0;
                    while (skipped < toSkip) {
                        long s = dis.skip(toSkip - skipped);
                        if (s <= 0) break;
                        skipped += s;
                    }
                }
            }

        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[ChunkDataSerializer] extractHeightmapPair failed: {}", t.getMessage());
            return null;
        }
        // An entry is null when that heightmap name never appeared.
        return new long[][]{ worldSurface, oceanFloor };
    }


    // ==================== Deserialize ====================

    /**
     * Deserializes a byte array back to a {@link ProtoChunk}.
     *
     * @param data           the bytes produced by {@link #serialize(ProtoChunk)}
     * @param registryAccess the active registry access (required to resolve biome IDs)
     * @return the rebuilt ProtoChunk
     * @throws IOException if the data is corrupt or has an invalid format
     */
    public static ProtoChunk deserialize(byte[] data, RegistryAccess registryAccess) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        int chunkX = dis.readInt();
        int chunkZ = dis.readInt();
        int sectionCount = dis.readInt();
        int minSection   = dis.readInt();

        ChunkPos pos = new ChunkPos(chunkX, chunkZ);

        // This throws before any bytes are parsed if the biome registry is absent.
        Registry<Biome> biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);

        // ---- Sections ----
        LevelChunkSection[] sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            boolean hasSection = dis.readBoolean();
            if (hasSection) {
                int sectionLen = dis.readInt();
                byte[] sectionBytes = new byte[sectionLen];
                // readFully throws EOFException when fewer than sectionLen bytes remain, so a
                // short section never reaches section.read.
                dis.readFully(sectionBytes);

                FriendlyByteBuf sectionBuf = new FriendlyByteBuf(Unpooled.wrappedBuffer(sectionBytes));
                try {
                    LevelChunkSection section = new LevelChunkSection(biomeRegistry);
                    section.read(sectionBuf);
                    sections[i] = section;
                } finally {
                    // The wrapped buffer is released even when section.read throws.
                    sectionBuf.release();
                }
            } else {
                sections[i] = null;
            }
        }

        // ---- Heightmaps ----
        int heightmapCount = dis.readInt();
        long[][] heightmapData = new long[heightmapCount][];
        String[] heightmapNames = new String[heightmapCount];
        for (int i = 0; i < heightmapCount; i++) {
            heightmapNames[i] = dis.readUTF();
            int len = dis.readInt();
            heightmapData[i] = new long[len];
            for (int j = 0; j < len; j++) {
                heightmapData[i][j] = dis.readLong();
            }
        }

        // ---- Footer magic check (truncation sentinel) ----
        int magic = dis.readInt();
        // The footer is checked only after every field has been consumed, and before any chunk is
        // built. A mismatch means the reads drifted out of step with the written layout.
        if (magic != FOOTER_MAGIC) {
            throw new IOException(String.format(
                    "[ChunkDataSerializer] Footer magic mismatch for chunk (%d,%d): expected 0x%X got 0x%X",
                    chunkX, chunkZ, FOOTER_MAGIC, magic));
        }

        // ---- Construire le ProtoChunk ----
        LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(minSection * 16, sectionCount * 16);
        ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, heightAccessor, biomeRegistry, null);

        // Restore sections
        LevelChunkSection[] protoSections = proto.getSections();
        // Math.min keeps indexing inside both arrays if the counts differ. Null stored slots leave
        // the chunk's own section in place.
        for (int i = 0; i < Math.min(sections.length, protoSections.length); i++) {
            if (sections[i] != null) {
                protoSections[i] = sections[i];
            }
        }

        // Restore heightmaps; unknown type names are skipped
        for (int i = 0; i < heightmapCount; i++) {
            try {
                // valueOf throws IllegalArgumentException for names not in this enum. Those
                // entries are logged and skipped, and the rest are still applied.
                Heightmap.Types type = Heightmap.Types.valueOf(heightmapNames[i]);
                proto.setHeightmap(type, heightmapData[i]);
            } catch (IllegalArgumentException e) {
                LordaTra.LOGGER.warn("[ChunkDataSerializer] Unknown heightmap type '{}' — skipping.", heightmapNames[i]);
            }
        }

        LordaTra.LOGGER.debug("[ChunkDataSerializer] Deserialized chunk ({},{}) from {} bytes", chunkX, chunkZ, data.length);
        return proto;
    }
}
