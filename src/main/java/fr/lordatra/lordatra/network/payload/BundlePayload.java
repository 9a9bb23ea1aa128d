/*
 * Carries the world-generation inputs sent as the "lordatra:lod_bundle" payload: the seed, the
 * dimension, the noise-settings key with its raw NBT bytes, and the biome key. Encode and decode
 * handle the fields in the same fixed order, and only the NBT array has a size bound when read.
 */
package fr.lordatra.lordatra.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BundlePayload(
        long seed,
        ResourceLocation dimensionId,
        ResourceLocation noiseSettingsKey,
        byte[] noiseSettingsNbt,
        ResourceLocation biomeKey) implements CustomPacketPayload {

    public static final Type<BundlePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "lod_bundle"));

    /** Taille maximale acceptée pour le NBT des noise settings au décodage. */
    public static final int MAX_BUNDLE_BYTES = 8 * 1024 * 1024; // 8 MiB

    /**
     * Both directions delegate to the private methods below, so the field order is defined in one
     * place each for writing and reading.
     */
    public static final StreamCodec<FriendlyByteBuf, BundlePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> encode(buf, payload),
            buf -> decode(buf)
    );

    private static void encode(FriendlyByteBuf buf, BundlePayload p) {
        buf.writeLong(p.seed());
        buf.writeResourceLocation(p.dimensionId());
        buf.writeResourceLocation(p.noiseSettingsKey());
        // Written as a length prefix followed by the bytes, which is what the bounded
        // readByteArray in decode expects.
        buf.writeByteArray(p.noiseSettingsNbt());
        buf.writeResourceLocation(p.biomeKey());
    }

    private static BundlePayload decode(FriendlyByteBuf buf) {
        long seed = buf.readLong();
        ResourceLocation dimensionId = buf.readResourceLocation();
        ResourceLocation noiseSettingsKey = buf.readResourceLocation();
        // A declared length above 8 MiB makes the read throw, so decoding fails before such an
        // array is allocated.
        byte[] noiseSettingsNbt = buf.readByteArray(MAX_BUNDLE_BYTES);
        ResourceLocation biomeKey = buf.readResourceLocation();
        return new BundlePayload(seed, dimensionId, noiseSettingsKey, noiseSettingsNbt, biomeKey);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
