/*
 * Minimal payload holding one text message under the id lordatra:ping.
 */
package fr.lordatra.lordatra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PingPayload(String message) implements CustomPacketPayload {
    public static final Type<PingPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "ping"));

    /**
     * The composite codec reads and writes only the message as UTF-8 and builds the record through
     * its constructor, so any new record field has to be added here too.
     */
    public static final StreamCodec<ByteBuf, PingPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PingPayload::message,
            PingPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
