/*
 * Serializes a chunk's LOD voxel columns as a res×res grid of cells, where each cell points into
 * shared flat span arrays by a start offset and a count. STREAM_CODEC wires encode and decode,
 * which must keep the same field order: header, the two per-cell arrays, the span total, then the
 * three span arrays. decode bounds the cell count and the span total before allocating anything,
 * so a malformed length fails with IllegalArgumentException instead of allocating huge arrays.
 */
package fr.lordatra.lordatra.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Wire-format réseau voxel LOD : colonnes d'un chunk MC sous forme de spans par cellule.
 *
 * <p>Layout binaire :</p>
 * <pre>
 *   resourceLocation  dimensionId
 *   varInt            chunkX, chunkZ, res
 *   res² × varInt     cellStart[i]      (offset dans le tableau des spans)
 *   res² × varInt     cellCount[i]
 *   varInt            total_spans
 *   total × short     spanY0[i]
 *   total × short     spanY1[i]
 *   total × varInt    spanBlockId[i]
 * </pre>
 */
public record LodVoxelChunkPayload(
        ResourceLocation dimensionId,
        int chunkX,
        int chunkZ,
        int res,
        int[] cellStart,
        int[] cellCount,
        int[] spanY0,
        int[] spanY1,
        int[] spanBlockId
) implements CustomPacketPayload {

    public static final Type<LodVoxelChunkPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "lod_voxel_chunk"));

    /** Cap défensif : res² max 256 (cohérent avec {@link LodChunkPayload#MAX_CELLS}). */
    public static final int MAX_CELLS = 256;
    /** Cap défensif total spans : 16 384. */
    public static final int MAX_SPANS_TOTAL = 16_384;

    public static final StreamCodec<FriendlyByteBuf, LodVoxelChunkPayload> STREAM_CODEC =
            StreamCodec.of(LodVoxelChunkPayload::encode, LodVoxelChunkPayload::decode);

    private static void encode(FriendlyByteBuf buf, LodVoxelChunkPayload p) {
        buf.writeResourceLocation(p.dimensionId());
        buf.writeVarInt(p.chunkX());
        buf.writeVarInt(p.chunkZ());
        buf.writeVarInt(p.res());
        // Precondition: cellStart and cellCount hold at least res² entries, and only the first
        // res² are sent.
        int n = p.res() * p.res();
        for (int i = 0; i < n; i++) buf.writeVarInt(p.cellStart()[i]);
        for (int i = 0; i < n; i++) buf.writeVarInt(p.cellCount()[i]);
        // The span total is taken from spanY0, so spanY1 and spanBlockId must be at least as long.
        int total = p.spanY0().length;
        buf.writeVarInt(total);
        // Y bounds travel as 16-bit shorts, so only the low 16 bits are kept, and decode reads
        // them back sign-extended into -32768..32767.
        for (int i = 0; i < total; i++) buf.writeShort(p.spanY0()[i]);
        for (int i = 0; i < total; i++) buf.writeShort(p.spanY1()[i]);
        for (int i = 0; i < total; i++) buf.writeVarInt(p.spanBlockId()[i]);
    }

    private static LodVoxelChunkPayload decode(FriendlyByteBuf buf) {
        ResourceLocation dim = buf.readResourceLocation();
        int cx = buf.readVarInt();
        int cz = buf.readVarInt();
        int res = buf.readVarInt();
        // With res 16 the grid has 256 cells, which is the allowed maximum. Res 17 gives 289 cells
        // and is rejected, as is a res of 0 or below.
        if (res < 1 || res * res > MAX_CELLS) {
            throw new IllegalArgumentException("LodVoxelChunkPayload res invalide: " + res);
        }
        int n = res * res;
        int[] cellStart = new int[n];
        for (int i = 0; i < n; i++) cellStart[i] = buf.readVarInt();
        int[] cellCount = new int[n];
        for (int i = 0; i < n; i++) cellCount[i] = buf.readVarInt();
        int total = buf.readVarInt();
        // This is checked before the three span arrays are allocated, so each holds at most 16 384
        // entries.
        if (total < 0 || total > MAX_SPANS_TOTAL) {
            throw new IllegalArgumentException("LodVoxelChunkPayload total spans invalide: " + total);
        }
        int[] spanY0 = new int[total];
        for (int i = 0; i < total; i++) spanY0[i] = buf.readShort();
        int[] spanY1 = new int[total];
        for (int i = 0; i < total; i++) spanY1[i] = buf.readShort();
        int[] spanBlockId = new int[total];
        for (int i = 0; i < total; i++) spanBlockId[i] = buf.readVarInt();
        return new LodVoxelChunkPayload(dim, cx, cz, res, cellStart, cellCount, spanY0, spanY1, spanBlockId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
