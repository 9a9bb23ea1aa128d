/*
 * Identifies a task by UUID and carries a short reason plus the side that started the
 * cancellation. fromServer and fromClient fix the origin. encode writes the UUID, the reason and
 * the origin ordinal in that order, and decode reads them back in the same order.
 */
package fr.lordatra.lordatra.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Annulation explicite d'une task, envoyée du client vers le serveur ou
 * inversement.
 *
 * <h2>Direction</h2>
 * <ul>
 *   <li>client → server : "annule task X"</li>
 *   <li>server → client : "task X annulée côté serveur"</li>
 * </ul>
 */
public record TaskCancelPayload(UUID taskId, String reason, Origin origin) implements CustomPacketPayload {

    public enum Origin {
        /** Cancel déclenché côté serveur. */
        SERVER,
        /** Cancel déclenché côté client. */
        CLIENT
    }

    public static final Type<TaskCancelPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "task_cancel"));

    /**
     * This limit is shared by encode and decode. A reason longer than 128 characters makes
     * writeUtf throw when sending, and readUtf rejects it when receiving.
     */
    private static final int MAX_REASON_LENGTH = 128;

    public static final StreamCodec<FriendlyByteBuf, TaskCancelPayload> STREAM_CODEC =
        StreamCodec.of(TaskCancelPayload::encode, TaskCancelPayload::decode);

    private static void encode(FriendlyByteBuf buf, TaskCancelPayload p) {
        buf.writeUUID(p.taskId());
        buf.writeUtf(p.reason(), MAX_REASON_LENGTH);
        // The origin travels as its ordinal, so SERVER is 0 and CLIENT is 1. Reordering or
        // inserting constants changes what these bytes mean to the other side.
        buf.writeByte(p.origin().ordinal());
    }

    private static TaskCancelPayload decode(FriendlyByteBuf buf) {
        UUID taskId = buf.readUUID();
        String reason = buf.readUtf(MAX_REASON_LENGTH);
        // A byte outside 0..1 makes this array lookup throw ArrayIndexOutOfBoundsException.
        Origin origin = Origin.values()[buf.readByte()];
        return new TaskCancelPayload(taskId, reason, origin);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static TaskCancelPayload fromServer(UUID taskId, String reason) {
        return new TaskCancelPayload(taskId, reason, Origin.SERVER);
    }

    public static TaskCancelPayload fromClient(UUID taskId, String reason) {
        return new TaskCancelPayload(taskId, reason, Origin.CLIENT);
    }
}
