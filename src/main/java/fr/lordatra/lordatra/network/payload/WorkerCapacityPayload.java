/*
 * Reports a client's worker pool: thread count, free slots, mean generation time, free heap and an
 * optional preferred dimension. snapshot builds one from live JVM memory figures. encode and
 * decode carry the fields in declaration order, with the dimension sent as a string.
 */
package fr.lordatra.lordatra.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Capacité des workers du client : threads, slots libres, temps moyen de génération,
 * mémoire libre et dimension préférée.
 */
public record WorkerCapacityPayload(
        int workerThreads,
        int availableSlots,           // threads non occupés
        long avgGenerationMs,
        int freeMemoryMiB,
        ResourceLocation optimalDimension  // null si aucune préférence
) implements CustomPacketPayload {

    public static final Type<WorkerCapacityPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "worker_capacity"));

    public static final StreamCodec<FriendlyByteBuf, WorkerCapacityPayload> STREAM_CODEC =
        StreamCodec.of(WorkerCapacityPayload::encode, WorkerCapacityPayload::decode);

    /** Sentinelle pour optimalDimension null (au lieu d'introduire un boolean intermédiaire). */
    private static final String NO_PREFERENCE_SENTINEL = "";

    private static void encode(FriendlyByteBuf buf, WorkerCapacityPayload p) {
        buf.writeVarInt(p.workerThreads());
        buf.writeVarInt(p.availableSlots());
        // The average time is sent as a fixed 8-byte long, unlike the VarInt counters around it.
        buf.writeLong(p.avgGenerationMs());
        buf.writeVarInt(p.freeMemoryMiB());
        buf.writeUtf(p.optimalDimension() != null ? p.optimalDimension().toString() : NO_PREFERENCE_SENTINEL);
    }

    private static WorkerCapacityPayload decode(FriendlyByteBuf buf) {
        int workerThreads = buf.readVarInt();
        int availableSlots = buf.readVarInt();
        long avgGenerationMs = buf.readLong();
        int freeMemoryMiB = buf.readVarInt();
        String dimStr = buf.readUtf();
        ResourceLocation dim = dimStr.isEmpty() ? null : ResourceLocation.parse(dimStr);
        return new WorkerCapacityPayload(workerThreads, availableSlots, avgGenerationMs, freeMemoryMiB, dim);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Capture la capacité courante. */
    public static WorkerCapacityPayload snapshot(int workerThreads, int busyCount,
                                                 long avgGenerationMs, ResourceLocation optimalDimension) {
        Runtime rt = Runtime.getRuntime();
        // Free heap is the JVM maximum minus the memory in use, which is total minus free. With
        // max 4096 MiB, total 2048 and free 512, used is 1536 and the result is 2560 MiB.
        long freeMiB = (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024 * 1024);
        return new WorkerCapacityPayload(
            workerThreads,
            Math.max(0, workerThreads - busyCount),
            avgGenerationMs,
            (int) Math.min(freeMiB, Integer.MAX_VALUE),
            optimalDimension
        );
    }
}
