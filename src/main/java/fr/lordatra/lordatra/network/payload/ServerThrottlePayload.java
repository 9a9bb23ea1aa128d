/*
 * Wraps one int signal with named PAUSE and RESUME values and predicates that test it. The int
 * goes on the wire as a fixed 4-byte value.
 */
package fr.lordatra.lordatra.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Back-pressure du serveur vers le client : demande de pause ou de reprise.
 *
 * <h2>Signal</h2>
 * Bool packé en int (0 = pause, 1 = resume).
 */
public record ServerThrottlePayload(int signal) implements CustomPacketPayload {

    public static final int PAUSE = 0;
    public static final int RESUME = 1;

    public static final Type<ServerThrottlePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "server_throttle"));

    public static final StreamCodec<ByteBuf, ServerThrottlePayload> STREAM_CODEC =
        StreamCodec.composite(ByteBufCodecs.INT, ServerThrottlePayload::signal, ServerThrottlePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Any signal other than 0 or 1 decodes without error and makes both isPause and isResume
     * return false, so a caller that tests only these two takes neither branch.
     */
    public boolean isPause() { return signal == PAUSE; }
    public boolean isResume() { return signal == RESUME; }
}
