/*
 * Sends a center chunk position and a radius in chunks as three VarInts, in the order
 * centerChunkX, centerChunkZ, safeRadiusChunks.
 */
package fr.lordatra.lordatra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SafeDistancePayload(int centerChunkX, int centerChunkZ, int safeRadiusChunks) implements CustomPacketPayload {

    public static final Type<SafeDistancePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "safe_distance"));

    /**
     * VarInts keep small values short: a radius of 8 takes one byte, while any negative coordinate
     * takes five. The order of the pairs here fixes the wire order.
     */
    public static final StreamCodec<ByteBuf, SafeDistancePayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SafeDistancePayload::centerChunkX,
            ByteBufCodecs.VAR_INT, SafeDistancePayload::centerChunkZ,
            ByteBufCodecs.VAR_INT, SafeDistancePayload::safeRadiusChunks,
            SafeDistancePayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
