/*
 * Asks for one chunk of a dimension to be generated, together with the requester's recipe
 * fingerprint. Decode reads the fields in the same order that encode writes them: the dimension, X
 * and Z as VarInts, and the fingerprint as a fixed eight-byte long.
 */
package fr.lordatra.lordatra.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Demande de génération d'un chunk.
 *
 * @param dimensionId  Dimension cible
 * @param chunkX       Chunk X demandé
 * @param chunkZ       Chunk Z demandé
 * @param recipeHash   Empreinte de recette du demandeur ; 0 = pas d'empreinte.
 */
public record GenRequestPayload(
        ResourceLocation dimensionId,
        int chunkX,
        int chunkZ,
        long recipeHash
) implements CustomPacketPayload {

    public static final Type<GenRequestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "gen_request"));

    public static final StreamCodec<FriendlyByteBuf, GenRequestPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> encode(buf, payload),
                    buf -> decode(buf));

    private static void encode(FriendlyByteBuf buf, GenRequestPayload p) {
        buf.writeResourceLocation(p.dimensionId());
        // As VarInts, small non-negative coordinates take fewer bytes, while any negative
        // coordinate takes five.
        buf.writeVarInt(p.chunkX());
        buf.writeVarInt(p.chunkZ());
        // Written at full width, so even the "no fingerprint" value 0 costs eight bytes.
        buf.writeLong(p.recipeHash());
    }

    private static GenRequestPayload decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, which is what keeps this read order
        // the same as the write order in encode.
        return new GenRequestPayload(
                buf.readResourceLocation(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
