package fr.lordatra.lordatra.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Synchro LOD par chunk MC : hauteurs, biomes, masque d'eau et ids de blocs
 * par cellule.
 *
 * <p>Pour les colonnes voxel, voir {@link LodVoxelChunkPayload} qui transporte des spans.</p>
 */
public record LodChunkPayload(
    ResourceLocation dimensionId,
    int chunkX,
    int chunkZ,
    int res,
    int[] heights,
    byte[] biomeKind,
    byte[] waterMask,      // null si absent
    int[] blockIds         // null si absent
) implements CustomPacketPayload {

    public static final Type<LodChunkPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "lod_chunk"));

    /** Cap défensif : res² ne doit jamais dépasser 256. */
    public static final int MAX_CELLS = 256;

    public static final StreamCodec<FriendlyByteBuf, LodChunkPayload> STREAM_CODEC =
        StreamCodec.of(LodChunkPayload::encode, LodChunkPayload::decode);

    private static void encode(FriendlyByteBuf buf, LodChunkPayload p) {
        buf.writeResourceLocation(p.dimensionId());
        buf.writeVarInt(p.chunkX());
        buf.writeVarInt(p.chunkZ());
        buf.writeVarInt(p.res());
        // heights : VarInt par cellule
        int n = p.res() * p.res();
        for (int i = 0; i < n; i++) buf.writeVarInt(p.heights()[i]);
        // biomeKind / waterMask : bruts ; blockIds : VarInt
        buf.writeBytes(p.biomeKind(), 0, n);
        byte[] wm = p.waterMask();
        boolean hasWater = (wm != null && wm.length == n);
        buf.writeBoolean(hasWater);
        if (hasWater) buf.writeBytes(wm, 0, n);
        int[] bids = p.blockIds();
        boolean hasBlocks = (bids != null && bids.length == n);
        buf.writeBoolean(hasBlocks);
        if (hasBlocks) for (int i = 0; i < n; i++) buf.writeVarInt(bids[i]);
    }

    private static LodChunkPayload decode(FriendlyByteBuf buf) {
        ResourceLocation dim = buf.readResourceLocation();
        int cx = buf.readVarInt();
        int cz = buf.readVarInt();
        int res = buf.readVarInt();
        if (res < 1 || res * res > MAX_CELLS) {
            throw new IllegalArgumentException("LodChunkPayload res invalide: " + res);
        }
        int n = res * res;
        int[] heights = new int[n];
        for (int i = 0; i < n; i++) heights[i] = buf.readVarInt();
        byte[] biomeKind = new byte[n];
        buf.readBytes(biomeKind, 0, n);
        byte[] waterMask = null;
        if (buf.readBoolean()) {
            waterMask = new byte[n];
            buf.readBytes(waterMask, 0, n);
        }
        int[] blockIds = null;
        // Le champ blocks peut être absent (pas de marqueur de version) :
        // on ne le lit que s'il reste des octets.
        if (buf.readableBytes() >= 1) {
            boolean hasBlocks = buf.readBoolean();
            if (hasBlocks) {
                blockIds = new int[n];
                for (int i = 0; i < n; i++) blockIds[i] = buf.readVarInt();
            }
        }
        return new LodChunkPayload(dim, cx, cz, res, heights, biomeKind, waterMask, blockIds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
