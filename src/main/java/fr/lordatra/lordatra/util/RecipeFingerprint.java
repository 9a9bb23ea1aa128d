package fr.lordatra.lordatra.util;

import net.minecraft.resources.ResourceLocation;

/**
 * Produces a compact fingerprint for a reconstruction recipe —
 * the set of inputs that deterministically define what a terrain-gen chunk's
 * "clean" vanilla noise should look like.
 *
 * <p>Differences in any input (seed, dimension, noise settings key, recipe
 * identity string, gen-config NBT bytes) produce a different fingerprint.
 *
 * <p>The components are mixed in sequentially into a 64-bit accumulator;
 * byte arrays are hashed with a 64-bit multiplicative hash (similar to
 * Java's {@link String#hashCode()} but 64-bit).
 *
 * <p>The recipe identity string ({@link #RECIPE_IDENTITY}) encodes the namespace
 * and version of the recipe generation code.  Changing it produces a different
 * fingerprint without touching binary data.
 */
public final class RecipeFingerprint {

    /**
     * This seeds the accumulator, so changing it changes every fingerprint.
     */
    private static final long FP_VERSION = 1L;

    /**
     * Identity prefix for this recipe implementation.
     * Format: {@code "<namespace>-gen-<version>"}.
     * Changing this string changes every fingerprint.
     */
    public static final String RECIPE_IDENTITY = "lordatra-gen-1";

    private RecipeFingerprint() {}

    // ==================== Bundle fingerprint ====================

    /**
     * Computes the bundle-level fingerprint from the seed, dimension, noise
     * settings key, {@link #RECIPE_IDENTITY} and the hash of the gen-config NBT.
     */
    public static long ofBundle(
            long seed,
            ResourceLocation dimensionId,
            ResourceLocation noiseSettingsKey,
            byte[] noiseNbt) {
        return compute(seed, dimensionId, noiseSettingsKey,
                RECIPE_IDENTITY, hashBytes(noiseNbt));
    }

    // ==================== Core hash ====================

    /**
     * Computes a 64-bit fingerprint from the recipe components.
     *
     * @param seed             world seed
     * @param dimensionId      dimension resource location (may be null → hashed as 0)
     * @param noiseSettingsKey {@code NoiseBasedChunkGenerator} preset key
     *                         (e.g. {@code minecraft:amplified}; may be null → hashed as 0)
     * @param recipeIdentity   recipe identity / version string (may be null → hashed as 0)
     * @param noiseNbtHash     hash of the {@code NoiseGeneratorSettings} NBT bytes
     * @return fingerprint
     */
    public static long compute(
            long seed,
            ResourceLocation dimensionId,
            ResourceLocation noiseSettingsKey,
            String recipeIdentity,
            long noiseNbtHash) {

        // mix is order-sensitive, so swapping two components yields a different fingerprint. A
        // null component and a string whose hashCode is 0 contribute the same value.
        long h = FP_VERSION;
        h = mix(h, seed);
        // Only the 32-bit String hash of each id is mixed. It is widened to long with sign
        // extension.
        h = mix(h, dimensionId      == null ? 0 : dimensionId.toString().hashCode());
        h = mix(h, noiseSettingsKey == null ? 0 : noiseSettingsKey.toString().hashCode());
        h = mix(h, recipeIdentity   == null ? 0 : recipeIdentity.hashCode());
        h = mix(h, noiseNbtHash);
        return h;
    }

    /**
     * Computes a 64-bit hash of the given byte array using the same
     * multiplicative constant as Java's {@link String#hashCode()} (31×), but
     * in 64 bits.
     *
     * @param data byte array to hash — safe to pass {@code null} (returns 0)
     * @return 64-bit hash, 0 for null or empty input
     */
    public static long hashBytes(byte[] data) {
        // Null and empty input both hash to 0, so ofBundle treats them alike.
        if (data == null || data.length == 0) return 0L;
        long h = 1125899906842597L;
        for (byte b : data) {
            // Java bytes are signed, so a byte 0x80 adds -128. Overflow wraps silently.
            h = 31L * h + b;
        }
        return h;
    }

    /**
     * Mixes a new value into the accumulator hash.
     */
    private static long mix(long h, long v) {
        // The shifted copies of h make each step depend on all earlier input.
        h ^= v + 0x9e37_79b9_7f4a_7c15L + (h << 6) + (h >>> 2);
        h *= -4658895280553007687L;
        // This folds the high bits from the multiplication back into the low bits.
        h ^= h >>> 27;
        return h;
    }
}
