/*
 * Tests the payload StreamCodecs by encoding values into a fresh FriendlyByteBuf and decoding them
 * back through roundTrip(), which also demands that every written byte is read. That second check
 * catches an encoder and decoder that disagree on a field even when the decoded values compare
 * equal. The cases cover simple payloads, null and optional fields, the ChunkTaskPayload rules for
 * short heightmaps and the 5×5 layout, and a voxel resolution the decoder must refuse.
 */
package fr.lordatra.lordatra.network.payload;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Les codecs des payloads relisent ce qu'ils écrivent, y compris les champs optionnels. */
class PayloadCodecTest {

    /**
     * The default namespace gives "minecraft:overworld".
     */
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    private static <T> T roundTrip(StreamCodec<? super FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // Bytes left over mean the decoder read fewer fields than the encoder wrote.
        assertEquals(0, buf.readableBytes(), "octets non lus");
        return back;
    }

    /**
     * Returns n longs counting up from base, for example heightmap(37, 100) holds 100 to 136, so a
     * misplaced or reordered array fails the comparison.
     */
    private static long[] heightmap(int n, long base) {
        long[] hm = new long[n];
        for (int i = 0; i < n; i++) hm[i] = base + i;
        return hm;
    }

    @Test
    void simplePayloadsRoundTrip() {
        UUID id = UUID.randomUUID();
        assertEquals(new SafeDistancePayload(-12, 340, 7),
            roundTrip(SafeDistancePayload.STREAM_CODEC, new SafeDistancePayload(-12, 340, 7)));
        assertTrue(roundTrip(ServerThrottlePayload.STREAM_CODEC, new ServerThrottlePayload(ServerThrottlePayload.PAUSE)).isPause());
        // The 'é' makes the check cover a non-ASCII string, which takes two bytes in UTF-8.
        assertEquals(new PingPayload("salut é"), roundTrip(PingPayload.STREAM_CODEC, new PingPayload("salut é")));
        assertEquals(TaskCancelPayload.fromServer(id, "queue_full"),
            roundTrip(TaskCancelPayload.STREAM_CODEC, TaskCancelPayload.fromServer(id, "queue_full")));
        assertEquals(new MapFocusPayload(OVERWORLD, -5, -6, 7, 8),
            roundTrip(MapFocusPayload.STREAM_CODEC, new MapFocusPayload(OVERWORLD, -5, -6, 7, 8)));
        assertEquals(new GenRequestPayload(OVERWORLD, 3, -4, 99L),
            roundTrip(GenRequestPayload.STREAM_CODEC, new GenRequestPayload(OVERWORLD, 3, -4, 99L)));
        // optimalDimension null traverse comme « pas de préférence »
        assertEquals(new WorkerCapacityPayload(8, 3, 120L, 2048, null),
            roundTrip(WorkerCapacityPayload.STREAM_CODEC, new WorkerCapacityPayload(8, 3, 120L, 2048, null)));

        BundlePayload bundle = roundTrip(BundlePayload.STREAM_CODEC, new BundlePayload(42L, OVERWORLD,
            OVERWORLD, new byte[] {1, 2, 3}, ResourceLocation.withDefaultNamespace("plains")));
        // Arrays are compared by content, since array equals only compares references.
        assertArrayEquals(new byte[] {1, 2, 3}, bundle.noiseSettingsNbt());
        assertEquals("minecraft:plains", bundle.biomeKey().toString());

        LodInventoryPayload inv = roundTrip(LodInventoryPayload.STREAM_CODEC,
            new LodInventoryPayload(OVERWORLD, new long[] {1L, -2L << 32}, new long[] {0xFFL, -1L}, true));
        assertArrayEquals(new long[] {1L, -2L << 32}, inv.regionKeys());
        assertArrayEquals(new long[] {0xFFL, -1L}, inv.masks());
        assertTrue(inv.last());
    }

    @Test
    void chunkResultKeepsGridExtrasAndRecipeHash() {
        UUID id = UUID.randomUUID();
        ChunkResultPayload.ExtraChunk[] extras = {
            new ChunkResultPayload.ExtraChunk(4, 5, new byte[] {9}),
            new ChunkResultPayload.ExtraChunk(-4, 6, new byte[] {8, 7})
        };
        ChunkResultPayload back = roundTrip(ChunkResultPayload.STREAM_CODEC,
            new ChunkResultPayload(id, 4, 4, OVERWORLD, 55L, new byte[] {1, 2}, true, extras, 0x1234L));
        assertEquals(id, back.taskId());
        assertTrue(back.gridMode());
        assertEquals(2, back.extraChunks().length);
        assertEquals(-4, back.extraChunks()[1].cx());
        assertArrayEquals(new byte[] {8, 7}, back.extraChunks()[1].data());
        assertEquals(0x1234L, back.recipeHash());

        // Mode simple : pas de grille, empreinte conservée
        ChunkResultPayload single = roundTrip(ChunkResultPayload.STREAM_CODEC,
            new ChunkResultPayload(id, 1, 2, OVERWORLD, 5L, new byte[] {3}, false, null, 77L));
        assertFalse(single.gridMode());
        assertNull(single.extraChunks());
        assertEquals(77L, single.recipeHash());
    }

    @Test
    void chunkTaskDropsShortHeightmapsAndExpands5x5() {
        // The 3×3 slots are indexed (dX + 1) * 3 + (dZ + 1), so 4 is the centre and (dX 0, dZ +1)
        // is slot 5.
        long[][] hms = new long[9][];
        hms[4] = heightmap(37, 100);          // centre, transmis
        hms[(0 + 1) * 3 + (1 + 1)] = heightmap(37, 500); // (dX=0, dZ=+1)
        // Ten values are shorter than the 37 of the other heightmaps; the codec drops it and the
        // assertion below expects null.
        hms[0] = heightmap(10, 0);            // trop court : envoyé vide
        byte[][] ncd = new byte[9][];
        // Slot 8 is (dX +1, dZ +1), the only neighbour with chunk data.
        ncd[8] = new byte[] {5, 5};
        ChunkTaskPayload task = new ChunkTaskPayload(UUID.randomUUID(), 10, -20, 7L, OVERWORLD, OVERWORLD,
            new byte[] {0x01}, ResourceLocation.withDefaultNamespace("plains"), 123456789L, true,
            hms, null, ncd, false);
        ChunkTaskPayload back = roundTrip(ChunkTaskPayload.STREAM_CODEC, task);
        assertEquals(-20, back.chunkZ());
        assertArrayEquals(new byte[] {0x01}, back.noiseSettingsNbt());
        assertArrayEquals(hms[4], back.neighborHeightmaps()[4]);
        assertArrayEquals(hms[5], back.neighborHeightmaps()[5]);
        assertNull(back.neighborHeightmaps()[0]);
        assertArrayEquals(new byte[] {5, 5}, back.neighborChunkData()[8]);
        assertFalse(back.block5x5());

        // 5×5 : la couronne extérieure arrive, le 3×3 est replacé dans la disposition 25
        byte[][] ncd25 = new byte[25][];
        ncd25[0] = new byte[] {1};                   // (dX=-2, dZ=-2)
        ncd25[(0 + 2) * 5 + (0 + 2)] = new byte[] {2}; // centre
        long[][] hm25 = new long[25][];
        hm25[12] = heightmap(37, 9);
        ChunkTaskPayload wide = roundTrip(ChunkTaskPayload.STREAM_CODEC, new ChunkTaskPayload(UUID.randomUUID(),
            0, 0, 7L, OVERWORLD, OVERWORLD, new byte[] {0x01}, OVERWORLD, 1L, true, hm25, null, ncd25, true));
        assertTrue(wide.block5x5());
        assertEquals(25, wide.neighborChunkData().length);
        assertArrayEquals(new byte[] {1}, wide.neighborChunkData()[0]);
        assertArrayEquals(new byte[] {2}, wide.neighborChunkData()[12]);
        assertArrayEquals(hm25[12], wide.neighborHeightmaps()[12]);
    }

    @Test
    void lodGridsRoundTripAndRejectBadResolution() {
        // Resolution 2 gives 4 cells; their span counts 1 + 1 + 1 + 2 add up to 5, matching the
        // five entries of each span array.
        LodVoxelChunkPayload vox = roundTrip(LodVoxelChunkPayload.STREAM_CODEC, new LodVoxelChunkPayload(
            OVERWORLD, -3, 9, 2, new int[] {0, 1, 2, 3}, new int[] {1, 1, 1, 2},
            new int[] {-64, 10, 62, 0, 5}, new int[] {60, 12, 63, 4, 9}, new int[] {1, 2, 3, 4, 5}));
        assertArrayEquals(new int[] {-64, 10, 62, 0, 5}, vox.spanY0());
        assertArrayEquals(new int[] {1, 1, 1, 2}, vox.cellCount());

        // A null water mask must come back as null.
        LodChunkPayload lod = roundTrip(LodChunkPayload.STREAM_CODEC, new LodChunkPayload(OVERWORLD, 1, 2, 1,
            new int[] {70}, new byte[] {3}, null, new int[] {12}));
        assertNull(lod.waterMask());
        assertArrayEquals(new int[] {12}, lod.blockIds());

        // Hand-written prefix: dimension, chunk x 0, chunk z 0, resolution 17; no array data
        // follows, so the expected IllegalArgumentException has to come from the resolution check
        // and not from running out of bytes.
        FriendlyByteBuf bad = new FriendlyByteBuf(Unpooled.buffer());
        bad.writeResourceLocation(OVERWORLD);
        bad.writeVarInt(0);
        bad.writeVarInt(0);
        bad.writeVarInt(17); // 17² > 256 cellules
        assertThrows(IllegalArgumentException.class, () -> LodVoxelChunkPayload.STREAM_CODEC.decode(bad));
    }
}
