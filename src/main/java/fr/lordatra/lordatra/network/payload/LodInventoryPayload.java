package fr.lordatra.lordatra.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Inventaire LOD : la liste des régions disponibles pour une dimension, sous la forme
 * {@code regionKey} + masque {@code long}. {@code last} marque le dernier paquet de la liste.
 */
public record LodInventoryPayload(
    ResourceLocation dimension,
    long[] regionKeys,
    long[] masks,
    boolean last
) implements CustomPacketPayload {

    public static final Type<LodInventoryPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "lod_inventory"));

    public static final StreamCodec<FriendlyByteBuf, LodInventoryPayload> STREAM_CODEC =
        StreamCodec.of(LodInventoryPayload::encode, LodInventoryPayload::decode);

    /** Nombre maximal de régions par paquet (2 longs = 16 octets par région). */
    public static final int REGIONS_PER_PACKET = 2048;

    private static void encode(FriendlyByteBuf buf, LodInventoryPayload p) {
        buf.writeUtf(p.dimension().toString());
        int n = Math.min(p.regionKeys().length, p.masks().length);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeLong(p.regionKeys()[i]);
            buf.writeLong(p.masks()[i]);
        }
        buf.writeBoolean(p.last());
    }

    private static LodInventoryPayload decode(FriendlyByteBuf buf) {
        ResourceLocation dim = ResourceLocation.parse(buf.readUtf());
        int n = buf.readVarInt();
        // Taille hors bornes : traitée comme un inventaire vide
        if (n < 0 || n > 65536) n = 0;
        long[] keys = new long[n];
        long[] masks = new long[n];
        for (int i = 0; i < n; i++) {
            keys[i] = buf.readLong();
            masks[i] = buf.readLong();
        }
        boolean last = buf.readBoolean();
        return new LodInventoryPayload(dim, keys, masks, last);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
