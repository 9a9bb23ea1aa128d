package fr.lordatra.lordatra.server.inject;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.server.DistributedChunkGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * Injects {@link DistributedChunkGenerator} into all server levels.
 *
 * <h2>Design principle — source transparency</h2>
 * <p>LordaTra works with any existing {@code NoiseBasedChunkGenerator}: the
 * replacement is built from its biome source and generator settings.
 *
 * <h2>Injection strategy — chunkMap swap</h2>
 * <p>The {@code ChunkMap} of a {@code ServerChunkCache} stores a {@code WorldGenContext}
 * record carrying the {@code ChunkGenerator} reference. We swap <em>inside</em> the stored
 * context record by creating a new instance with the replacement generator and
 * writing it back via {@code Field.set()}.</p>
 *
 * <h2>Field targeting — by type, not name</h2>
 * <p>The field holding a {@code WorldGenContext} is found by scanning for any
 * field whose type is assignable to {@code WorldGenContext.class}, rather than
 * relying on a fixed name, so the injector survives field renaming.
 * If the field is {@code final} and plain {@code Field.set()} fails to write,
 * {@link sun.misc.Unsafe} is used as a fallback.</p>
 *
 * <h2>What LordaTra injects</h2>
 * <ul>
 *   <li>✅ {@link NoiseBasedChunkGenerator} (and its subclasses)</li>
 * </ul>
 */
public final class GeneratorInjector {

    private GeneratorInjector() {}

    // ── Lazy-initialised reflective handles ───────────────────────────

    /**
     * Field in {@link ServerChunkCache} whose declared type is (assignable to) {@link ChunkMap}.
     * Resolved by type-scan so renaming never breaks it.
     */
    private static Field chunkMapField = null;

    /**
     * Field in {@link ChunkMap} whose declared type is (assignable to) {@link WorldGenContext}.
     * Resolved by type-scan, with a name-based fallback.
     */
    private static Field worldGenCtxField = null;

    /**
     * Unsafe instance used as a last-resort fallback for writing fields that are
     * declared {@code final}.
     * Only acquired when plain {@link Field#set} fails.
     */
    private static sun.misc.Unsafe UNSAFE = null;

    // ── Main entry point ──────────────────────────────────────────────

    public static void injectAll(MinecraftServer server) {
        List<ResourceKey<Level>> injected = new ArrayList<>();
        List<ResourceKey<Level>> skipped  = new ArrayList<>();

        for (ServerLevel level : server.getAllLevels()) {
            ChunkGenerator existing = level.getChunkSource().getGenerator();

            if (existing instanceof DistributedChunkGenerator) {
                // Already injected (idempotent) — still mark as success
                injected.add(level.dimension());
                continue;
            }

            if (!(existing instanceof NoiseBasedChunkGenerator noiseGen)) {
                LordaTra.LOGGER.warn(
                    "[LordaTra] Générateur non supporté pour {} : {} — LordaTra inactif pour cette dimension. "
                    + "Mods de génération comme Tectonic/BYG/BoP étendent généralement "
                    + "NoiseBasedChunkGenerator et sont compatibles. "
                    + "Si votre mod utilise un générateur custom, ouvrez une issue.",
                    level.dimension().location(),
                    existing.getClass().getName()
                );
                skipped.add(level.dimension());
                continue;
            }

            BiomeSource  biomeSource = noiseGen.getBiomeSource();
            Holder<NoiseGeneratorSettings> settings = noiseGen.generatorSettings();

            DistributedChunkGenerator replacement = new DistributedChunkGenerator(biomeSource, settings);

            boolean ok = swapGenerator(level, replacement);
            if (ok) {
                replacement.setAttachedLevel(level);
                injected.add(level.dimension());
                LordaTra.LOGGER.info(
                    "[GeneratorInjector] ✓ Injected DistributedChunkGenerator into level {}.",
                    level.dimension().location()
                );
            } else {
                skipped.add(level.dimension());
                LordaTra.LOGGER.error(
                    "[GeneratorInjector] ✗ Failed to inject into level {} — vanilla fallback.",
                    level.dimension().location()
                );
            }
        }

        LordaTra.LOGGER.info(
            "[GeneratorInjector] Injection complete — distributed: {}, skipped: {}",
            injected.size(), skipped.size()
        );
    }

    // ── Generator swap implementation ────────────────────────────────

    /**
     * Replaces the {@link ChunkGenerator} stored inside the {@link WorldGenContext}
     * of the given level's {@link ChunkMap}.
     *
     * <p>Fields are resolved by <em>type</em> rather than by name so that field
     * renaming does not break the injector.</p>
     *
     * @param level       The level to inject into
     * @param replacement The replacement generator
     * @return {@code true} if the swap succeeded
     */
    private static boolean swapGenerator(ServerLevel level, DistributedChunkGenerator replacement) {
        try {
            ServerChunkCache chunkCache = level.getChunkSource();

            // ── 1. Find the field in ServerChunkCache whose type is ChunkMap ──
            if (chunkMapField == null) {
                chunkMapField = findFieldByType(chunkCache.getClass(), ChunkMap.class);
                if (chunkMapField == null) {
                    LordaTra.LOGGER.error("[GeneratorInjector] Cannot find ChunkMap field in ServerChunkCache.");
                    return false;
                }
                chunkMapField.setAccessible(true);
            }

            Object chunkMap = chunkMapField.get(chunkCache);
            if (chunkMap == null) return false;

            // ── 2. Find the field in ChunkMap whose type is WorldGenContext ──
            if (worldGenCtxField == null) {
                worldGenCtxField = findFieldByType(chunkMap.getClass(), WorldGenContext.class);
                if (worldGenCtxField == null) {
                    // Fallback — lookup by name
                    worldGenCtxField = findFieldByName(chunkMap.getClass(), "worldGenContext");
                }
                if (worldGenCtxField == null) {
                    LordaTra.LOGGER.error("[GeneratorInjector] Cannot find WorldGenContext field in ChunkMap.");
                    return false;
                }
                worldGenCtxField.setAccessible(true);
                LordaTra.LOGGER.debug("[GeneratorInjector] Found WorldGenContext field: {}#{}",
                    worldGenCtxField.getDeclaringClass().getSimpleName(),
                    worldGenCtxField.getName());
            }

            // Read existing context (it's a Record)
            Object existingCtx = worldGenCtxField.get(chunkMap);
            if (existingCtx == null) return false;

            // ── 3. Build a new WorldGenContext with the replacement generator ──
            // Records are immutable: create a new instance and write it back.
            RecordComponent[] components = existingCtx.getClass().getRecordComponents();
            Class<?>[] paramTypes = new Class[components.length];
            Object[]   args       = new Object[components.length];

            for (int i = 0; i < components.length; i++) {
                RecordComponent rc = components[i];
                paramTypes[i] = rc.getType();

                if (ChunkGenerator.class.isAssignableFrom(rc.getType())) {
                    args[i] = replacement; // swapped!
                    LordaTra.LOGGER.debug(
                        "[GeneratorInjector] Replacing component '{}' (ChunkGenerator).",
                        rc.getName()
                    );
                } else {
                    // Use the record accessor to read the original value
                    args[i] = rc.getAccessor().invoke(existingCtx);
                }
            }

            Constructor<?> ctor = existingCtx.getClass().getDeclaredConstructor(paramTypes);
            ctor.setAccessible(true);
            Object newCtx = ctor.newInstance(args);

            // ── 4. Write the new context back into ChunkMap ───────────────────
            // Try Field.set first; if the field is final, fall back to Unsafe.
            try {
                worldGenCtxField.set(chunkMap, newCtx);
            } catch (IllegalAccessException ex) {
                LordaTra.LOGGER.warn(
                    "[GeneratorInjector] worldGenContext field is final — using Unsafe fallback."
                );
                sun.misc.Unsafe unsafe = getUnsafe();
                if (unsafe == null) {
                    LordaTra.LOGGER.error("[GeneratorInjector] Unsafe unavailable, cannot write final field.");
                    return false;
                }
                long offset = unsafe.objectFieldOffset(worldGenCtxField);
                unsafe.putObject(chunkMap, offset, newCtx);
            }

            return true;

        } catch (Exception e) {
            LordaTra.LOGGER.error("[GeneratorInjector] Reflection error: {}", e.getMessage(), e);
            return false;
        }
    }

    // ── Reflection helpers ────────────────────────────────────────────

    /**
     * Walks the class hierarchy of {@code clazz} looking for a field whose
     * declared type is assignable to {@code fieldType}.
     *
     * <p>Unlike name-based lookup, this survives field renaming because the
     * field's type is unchanged.</p>
     */
    private static Field findFieldByType(Class<?> clazz, Class<?> fieldType) {
        Class<?> cursor = clazz;
        while (cursor != null && cursor != Object.class) {
            for (Field f : cursor.getDeclaredFields()) {
                if (fieldType.isAssignableFrom(f.getType())) {
                    return f;
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    /**
     * Fallback: walks up the hierarchy looking for a field by exact name.
     * Used when the type-scan fails.
     */
    private static Field findFieldByName(Class<?> clazz, String name) {
        Class<?> cursor = clazz;
        while (cursor != null && cursor != Object.class) {
            try {
                return cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {}
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    /**
     * Returns the {@link sun.misc.Unsafe} singleton, acquiring it once.
     * Used only as a last resort when writing a {@code final} field.
     */
    private static sun.misc.Unsafe getUnsafe() {
        if (UNSAFE != null) return UNSAFE;
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) f.get(null);
            return UNSAFE;
        } catch (Exception e) {
            LordaTra.LOGGER.error("[GeneratorInjector] Cannot access Unsafe: {}", e.getMessage());
            return null;
        }
    }
}
