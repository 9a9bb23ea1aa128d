/*
 * Carries a dimension and four chunk coordinates cx0, cz0, cx1 and cz1 in one message, and encode
 * and decode handle them in the same order.
 */
package fr.lordatra.lordatra.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MapFocusPayload(
    ResourceLocation dimension,
    int cx0, int cz0, int cx1, int cz1
) implements CustomPacketPayload {

    public static final Type<MapFocusPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "map_focus"));

    public static final StreamCodec<FriendlyByteBuf, MapFocusPayload> STREAM_CODEC =
        StreamCodec.of(MapFocusPayload::encode, MapFocusPayload::decode);

    private static void encode(FriendlyByteBuf buf, MapFocusPayload p) {
        // The dimension goes as its string form, and decode rebuilds it with
        // ResourceLocation.parse, which throws on a malformed id.
        buf.writeUtf(p.dimension().toString());
        // Coordinates use fixed 4-byte ints, so each costs 4 bytes whatever its value or sign.
        buf.writeInt(p.cx0());
        buf.writeInt(p.cz0());
        buf.writeInt(p.cx1());
        buf.writeInt(p.cz1());
    }

    private static MapFocusPayload decode(FriendlyByteBuf buf) {
        ResourceLocation dim = ResourceLocation.parse(buf.readUtf());
        int cx0 = buf.readInt(), cz0 = buf.readInt();
        int cx1 = buf.readInt(), cz1 = buf.readInt();
        return new MapFocusPayload(dim, cx0, cz0, cx1, cz1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
