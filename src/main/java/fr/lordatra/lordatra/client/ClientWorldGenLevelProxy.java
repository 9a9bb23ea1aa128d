/*
 * Lets world-generation code run against one in-memory proto chunk instead of a live server level.
 * create wraps a Handler in a JDK proxy, so every WorldGenLevel call lands in Handler.invoke.
 * invoke dispatches on the method name alone and uses the argument types to tell overloads apart.
 * Block and fluid calls are bounds-checked against the chunk, which setBlock changes in place.
 * Time, light, biome and entity calls return fixed answers, and any other name falls back to a
 * default chosen by return type. Registry lookups go through a second proxy, so structures and
 * features look empty. Each handler keeps its own seeded random and a lazily cached dimension
 * type.
 */
package fr.lordatra.lordatra.client;

import com.mojang.serialization.Lifecycle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Builds a {@link WorldGenLevel} instance backed by a JDK dynamic proxy that
 * reads and writes a single {@link ProtoChunk} in memory. Block and fluid
 * access outside the chunk's 16x16 columns or build height is ignored.
 *
 * <p>The proxy's fallback behaviour for methods it does not handle by name:
 * <ul>
 *   <li>For any {@code void} method: no-op.</li>
 *   <li>For boolean methods: returns {@code false}.</li>
 *   <li>For numeric and char methods: returns {@code 0}.</li>
 *   <li>For {@code List}, {@code Set} and {@code Optional} return types:
 *       returns an empty instance.</li>
 *   <li>Everything else: returns {@code null}.</li>
 * </ul>
 */
public final class ClientWorldGenLevelProxy {

    /**
     * Not instantiable; create is the only entry point.
     */
    private ClientWorldGenLevelProxy() {}

    /**
     * Each call builds a fresh Handler, so every proxy gets its own random stream, registry
     * wrapper and dimension-type cache. Writes through the proxy go straight into the chunk passed
     * in, so the caller sees them afterwards.
     */
    public static WorldGenLevel create(ProtoChunk chunk, RegistryAccess registryAccess, Holder<Biome> plains, BiomeManager biomeManager, long seed) {
        Handler handler = new Handler(chunk, registryAccess, plains, biomeManager, seed);
        // The proxy implements only WorldGenLevel and its superinterfaces, so casting it to a
        // concrete level class throws ClassCastException.
        return (WorldGenLevel) Proxy.newProxyInstance(
                WorldGenLevel.class.getClassLoader(),
                new Class[]{WorldGenLevel.class},
                handler
        );
    }

    /**
     * Holds the per-proxy state; invoke reads the chunk and the cached values and is the only
     * place that writes to them.
     */
    private static final class Handler implements InvocationHandler {
        private final ProtoChunk chunk;
        private final RegistryAccess registryAccess;
        private final Holder<Biome> plains;
        private final BiomeManager biomeManager;
        private final long seed;
        /**
         * Seeded with the world seed XORed with the packed chunk position, so the same seed and
         * chunk replay the same sequence and neighbouring chunks get different ones. One instance
         * serves every getRandom call, so the values drawn depend on call order.
         */
        private final RandomSource random;
        /**
         * Cached wrapper for registryAccess that answers structure, placed-feature and
         * configured-feature registry lookups with empty frozen registries.
         */
        private final RegistryAccess safeRegistryAccess;
        /**
         * Stays null until the first dimensionType call. If the lookup fails it stays null and is
         * tried again on the next call.
         */
        private Object cachedDimensionType = null;

        Handler(ProtoChunk chunk, RegistryAccess registryAccess, Holder<Biome> plains, BiomeManager biomeManager, long seed) {
            this.chunk = chunk;
            this.registryAccess = registryAccess;
            this.plains = plains;
            this.biomeManager = biomeManager;
            this.seed = seed;
            this.random = RandomSource.create(seed ^ chunk.getPos().toLong());
            // Built once here and reused, so the three empty registries are created only once per
            // handler.
            this.safeRegistryAccess = makeSafeRegistryAccess(registryAccess);
        }

        /** Wraps the real RegistryAccess, replacing structure/placed-feature/configured-feature registry lookups with empty frozen registries. */
        private static RegistryAccess makeSafeRegistryAccess(RegistryAccess real) {
            // Build a set of frozen empty registries once, keyed by registry key.
            WritableRegistry<Structure> emptyStructWritable =
                    new MappedRegistry<>(
                            Registries.STRUCTURE, Lifecycle.stable());
            // Nothing is registered before freeze, so the frozen registry is empty and can no
            // longer be changed.
            var emptyStruct = emptyStructWritable.freeze();

            WritableRegistry<PlacedFeature> emptyPFWritable =
                    new MappedRegistry<>(
                            Registries.PLACED_FEATURE, Lifecycle.stable());
            var emptyPF = emptyPFWritable.freeze();

            WritableRegistry<ConfiguredFeature<?, ?>> emptyCFWritable =
                    new MappedRegistry<>(
                            Registries.CONFIGURED_FEATURE, Lifecycle.stable());
            var emptyCF = emptyCFWritable.freeze();

            // Only methods whose first argument equals one of the three registry keys are
            // intercepted. Every other call, including calls for any other key, reaches the real
            // RegistryAccess.
            return (RegistryAccess) Proxy.newProxyInstance(
                    RegistryAccess.class.getClassLoader(),
                    new Class[]{RegistryAccess.class},
                    (proxy, method, args) -> {
                        String mn = method.getName();
                        // equals / hashCode / toString must operate on the proxy itself
                        if ("equals".equals(mn)) return proxy == (args != null ? args[0] : null);
                        if ("hashCode".equals(mn)) return System.identityHashCode(proxy);
                        if ("toString".equals(mn)) return "SafeRegistryAccess";
                        if (args != null && args.length >= 1) {
                            Object key = args[0];
                            if (Registries.STRUCTURE.equals(key)) {
                                if ("registryOrThrow".equals(mn)) return emptyStruct;
                                if ("registry".equals(mn)) return Optional.of(emptyStruct);
                                // lookup reports the registry as absent, while registry and
                                // registryOrThrow hand back the empty frozen one. Callers that go
                                // through lookup therefore see no registry at all rather than an
                                // empty one.
                                if ("lookup".equals(mn)) return Optional.empty();
                            }
                            if (Registries.PLACED_FEATURE.equals(key)) {
                                if ("registryOrThrow".equals(mn)) return emptyPF;
                                if ("registry".equals(mn)) return Optional.of(emptyPF);
                                if ("lookup".equals(mn)) return Optional.empty();
                            }
                            if (Registries.CONFIGURED_FEATURE.equals(key)) {
                                if ("registryOrThrow".equals(mn)) return emptyCF;
                                if ("registry".equals(mn)) return Optional.of(emptyCF);
                                if ("lookup".equals(mn)) return Optional.empty();
                            }
                        }
                        // Delegate everything else to the real RegistryAccess
                        try {
                            // A method name that is not matched, even when it is called with one
                            // of the three keys, falls through to here.
                            return method.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            // Rethrows the target's own exception so callers do not see the
                            // reflective wrapper.
                            Throwable cause = e.getCause();
                            throw cause != null ? cause : e;
                        }
                    }
            );
        }

        /**
         * Half-open range over the chunk's 16 columns. For chunk x = 2, minX is 32: x = 47 is
         * inside and x = 48 is not. Y is not checked here.
         */
        private boolean isInChunk(int blockX, int blockZ) {
            int minX = chunk.getPos().getMinBlockX();
            int minZ = chunk.getPos().getMinBlockZ();
            return blockX >= minX && blockX < minX + 16 && blockZ >= minZ && blockZ < minZ + 16;
        }

        private BlockState safeBlockState(BlockPos pos) {
            // Positions outside the columns or the build height read as air, and so does any
            // exception thrown by the chunk.
            if (!isInChunk(pos.getX(), pos.getZ()) || chunk.isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
            try { return chunk.getBlockState(pos); } catch (Throwable ignored) { return Blocks.AIR.defaultBlockState(); }
        }

        private FluidState safeFluidState(BlockPos pos) {
            // Same rules as safeBlockState, with the empty fluid standing in for air.
            if (!isInChunk(pos.getX(), pos.getZ()) || chunk.isOutsideBuildHeight(pos)) return Fluids.EMPTY.defaultFluidState();
            try { return chunk.getFluidState(pos); } catch (Throwable ignored) { return Fluids.EMPTY.defaultFluidState(); }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Replaces null with an empty array so the args.length test under getHeight works for
            // zero-argument calls.
            if (args == null) args = new Object[0];
            String name = method.getName();

            // --- Special methods based on method name ---
            switch (name) {
                case "equals":           return proxy == args[0];
                case "hashCode":         return System.identityHashCode(proxy);
                case "toString":         return "ClientWorldGenLevelProxy[" + chunk.getPos() + "]";
                case "setBlock":
                    // Writes only when both arguments have the expected types and the position
                    // lies inside the chunk and its height. TRUE is returned even when the write
                    // is skipped or throws, so callers cannot tell a dropped write from a real
                    // one.
                    if (args[0] instanceof BlockPos pos && args[1] instanceof BlockState state
                            && isInChunk(pos.getX(), pos.getZ()) && !chunk.isOutsideBuildHeight(pos)) {
                        try { chunk.setBlockState(pos, state, false); } catch (Throwable ignored) {}
                    }
                    return Boolean.TRUE;
                // Both names clear the block to air; any extra arguments, such as a drop flag, are
                // ignored.
                case "removeBlock":
                case "destroyBlock":
                    if (args[0] instanceof BlockPos pos
                            && isInChunk(pos.getX(), pos.getZ()) && !chunk.isOutsideBuildHeight(pos)) {
                        try { chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false); } catch (Throwable ignored) {}
                    }
                    return Boolean.TRUE;
                case "getBlockState":    return args[0] instanceof BlockPos pos ? safeBlockState(pos) : Blocks.AIR.defaultBlockState();
                // Columns outside this chunk report null, meaning not loaded. A position inside
                // the columns but outside the build height still gets air from safeBlockState.
                case "getBlockStateIfLoaded":
                    if (args[0] instanceof BlockPos pos) {
                        if (!isInChunk(pos.getX(), pos.getZ())) return null;
                        return safeBlockState(pos);
                    }
                    return null;
                case "getFluidState":    return args[0] instanceof BlockPos pos ? safeFluidState(pos) : Fluids.EMPTY.defaultFluidState();
                case "getFluidStateIfLoaded":
                    if (args[0] instanceof BlockPos pos) {
                        if (!isInChunk(pos.getX(), pos.getZ())) return null;
                        return safeFluidState(pos);
                    }
                    return null;
                // Picked by return type, so an overload declared to return Optional gets an empty
                // one and the others get null.
                case "getBlockEntity":   return defaultForType(method.getReturnType());
                case "setBlockEntity":   return null;
                case "removeBlockEntity": return null;
                case "blockEntityChanged": return null;
                // Out-of-bounds positions read as air, so they count as empty.
                case "isEmptyBlock":     return args[0] instanceof BlockPos pos ? safeBlockState(pos).isAir() : false;
                case "isStateAtPosition":
                    // Unchecked cast: the predicate is applied to the safe state, so positions out
                    // of bounds are tested against air.
                    if (args[0] instanceof BlockPos pos && args[1] instanceof Predicate<?> pred) {
                        @SuppressWarnings("unchecked") Predicate<BlockState> p = (Predicate<BlockState>) pred;
                        return p.test(safeBlockState(pos));
                    }
                    return false;
                case "isFluidAtPosition":
                    if (args[0] instanceof BlockPos pos && args[1] instanceof Predicate<?> pred) {
                        @SuppressWarnings("unchecked") Predicate<FluidState> p = (Predicate<FluidState>) pred;
                        return p.test(safeFluidState(pos));
                    }
                    return false;
                // The build-height and section queries answer straight from the chunk.
                case "getMinBuildHeight": return chunk.getMinBuildHeight();
                case "getMaxBuildHeight": return chunk.getMaxBuildHeight();
                case "getSectionsCount": return chunk.getSectionsCount();
                // Block-to-section is a shift by 4. With heights from -64 to 320 this gives -4,
                // and getMaxSection below gives (319 >> 4) + 1 = 20.
                case "getMinSection":    return SectionPos.blockToSectionCoord(chunk.getMinBuildHeight());
                // getMaxSection() is exclusive (last valid SectionPos.y + 1),
                // unlike getMinSection() which is inclusive.
                case "getMaxSection":    return SectionPos.blockToSectionCoord(chunk.getMaxBuildHeight() - 1) + 1;
                case "getSectionIndex":
                    // A y argument that is not an Integer gives section index 0.
                    if (args[0] instanceof Integer y) return chunk.getSectionIndex(y);
                    return 0;
                case "getSectionIndexFromSectionY":
                    if (args[0] instanceof Integer sy) return chunk.getSectionIndexFromSectionY(sy);
                    return 0;
                case "getHeight":
                    // The zero-argument form is the chunk's total height; the three-argument form
                    // is a heightmap query.
                    if (args.length == 0) return chunk.getHeight();
                    // Hauteur du niveau : premier Y libre, un au-dessus du bloc le plus haut du chunk.
                    if (args[0] instanceof Heightmap.Types type
                            && args[1] instanceof Integer x && args[2] instanceof Integer z) {
                        // x & 15 and z & 15 turn world coordinates into chunk-local columns.
                        // Coordinates from other chunks wrap onto this one: x = 49 reads column 1.
                        // If the heightmap read throws, the minimum build height is returned.
                        try { return chunk.getHeight(type, x & 15, z & 15) + 1; }
                        catch (Throwable ignored) { return chunk.getMinBuildHeight(); }
                    }
                    // Arguments that match no known form also get the minimum build height.
                    return chunk.getMinBuildHeight();
                case "isOutsideBuildHeight":
                    // Handles both the BlockPos overload and the plain-y overload; anything else
                    // counts as inside.
                    if (args[0] instanceof BlockPos pos) return chunk.isOutsideBuildHeight(pos);
                    if (args[0] instanceof Integer y) return chunk.isOutsideBuildHeight(y);
                    return false;
                case "canSeeSky":
                    if (args[0] instanceof BlockPos pos) {
                        try {
                            // Uses the raw WORLD_SURFACE value without the +1 added in getHeight.
                            // With surf = 70, y = 70 counts as seeing the sky and y = 69 does not.
                            // Columns wrap the same way as in getHeight.
                            int surf = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX() & 15, pos.getZ() & 15);
                            return pos.getY() >= surf;
                        } catch (Throwable ignored) { return false; }
                    }
                    return false;
                case "getLightEngine":   return null;
                // Fixed light: both brightness queries report 15 and the base brightness is 0,
                // whatever the position.
                case "getBrightness":
                case "getRawBrightness": return 15;
                case "getBaseBrightness": return 0;
                case "getBiome":
                // Every position gets the plains holder, whatever getBiomeManager's manager would
                // say for it.
                case "getNoiseBiome":    return plains;
                case "getBiomeManager":  return biomeManager;
                case "getChunk":
                case "getChunkForCollisions":
                                          // Returns this one chunk whatever coordinates or status
                                          // are asked for.
                                          return chunk;
                case "hasChunk":
                // Every chunk counts as present, although isLoaded below accepts only this chunk's
                // columns.
                case "hasChunkAt":       return Boolean.TRUE;
                case "isLoaded":
                    if (args[0] instanceof BlockPos pos) return isInChunk(pos.getX(), pos.getZ());
                    // A non-BlockPos argument counts as loaded here but as not loaded in
                    // isLoadedAndInBounds below.
                    return Boolean.TRUE;
                case "isLoadedAndInBounds":
                    if (args[0] instanceof BlockPos pos) return isInChunk(pos.getX(), pos.getZ());
                    return Boolean.FALSE;
                // Allows writes everywhere, even where setBlock will quietly skip them.
                case "ensureCanWrite":   return Boolean.TRUE;
                case "getSection":
                    if (args[0] instanceof Integer i) {
                        // A failing section lookup, for example an index out of range, yields
                        // null.
                        try { return chunk.getSection(i); } catch (Throwable ignored) { return null; }
                    }
                    return null;
                case "getSections":
                    try { return chunk.getSections(); } catch (Throwable ignored) { return null; }
                // Generation code asking for registries gets the wrapper, so structure and feature
                // registries look empty. dimensionType below still reads the real registry.
                case "registryAccess":   return safeRegistryAccess;
                case "dimensionType":
                    if (cachedDimensionType == null) {
                        try {
                            // Resolves the overworld type from the real registry; any failure
                            // leaves the cache null.
                            cachedDimensionType = registryAccess.registryOrThrow(Registries.DIMENSION_TYPE)
                                    .getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD)
                                    .value();
                        } catch (Throwable ignored) {}
                    }
                    return cachedDimensionType;
                case "getSeed":          return seed;
                case "getRandom":        return random;
                // Reports a server-side level.
                case "isClientSide":     return Boolean.FALSE;
                // The level, world border, tick schedulers and chunk source are all null, so none
                // of these services is available through the proxy.
                case "getLevel":         return null;
                case "isDay":            return Boolean.TRUE;
                case "isNight":          return Boolean.FALSE;
                case "getGameTime":      return 0L;
                // Game time is 0 and day time is 6000, which agrees with isDay returning true.
                case "getDayTime":       return 6000L;
                case "getWorldBorder":   return null;
                case "getBlockTicks":
                case "getFluidTicks":    return null;
                case "getChunkSource":   return null;
                case "scheduleTick":   return null;
                // Update and notification hooks do nothing; null satisfies their void returns.
                case "markAndNotifyBlock":
                case "sendBlockUpdated":
                case "neighborChanged":
                case "updateNeighborsAt":
                case "updateNeighborsAtExceptFromFacing":
                case "onBlockStateChange":
                case "blockUpdated":     return null;
                // Sounds, particles and level or game events are dropped.
                case "playSound":
                case "playLocalSound":
                case "addParticle":
                case "levelEvent":
                case "gameEvent":
                case "broadcastEntityEvent":
                                          return null;
                // Entities are always refused with FALSE, so nothing is spawned.
                case "addFreshEntity":
                case "addEntity":        return Boolean.FALSE;
                case "getEntities":
                case "getEntitiesOfClass":
                case "getNearbyEntities":
                // Entity queries always return an empty list, whatever their filters.
                case "getNearbyPlayers": return Collections.emptyList();
                case "noCollision":
                // Collision checks always report a free path, and suffocation checks report no
                // blocking block.
                case "noBlockCollision": return Boolean.TRUE;
                case "collidesWithSuffocatingBlock": return Boolean.FALSE;
                // Game rules and level data are null, like the other services above.
                case "getGameRules":     return null;
                case "getLevelData":     return null;
            }

            // Return defaults based on return type to avoid null crashes
            return defaultForType(method.getReturnType());
        }

        /**
         * A JDK proxy throws NullPointerException when a method with a primitive return type gets
         * null, so each primitive and its wrapper gets a zero value instead.
         */
        private static Object defaultForType(Class<?> type) {
            if (type == void.class || type == Void.class) return null;
            if (type == boolean.class || type == Boolean.class) return false;
            if (type == int.class || type == Integer.class) return 0;
            if (type == long.class || type == Long.class) return 0L;
            if (type == float.class || type == Float.class) return 0f;
            if (type == double.class || type == Double.class) return 0d;
            if (type == byte.class || type == Byte.class) return (byte) 0;
            if (type == short.class || type == Short.class) return (short) 0;
            if (type == char.class || type == Character.class) return '\0';
            // Reference types — return null or empty collections
            if (type.isAssignableFrom(List.class)) return Collections.emptyList();
            // Only reached when the declared type is not a supertype of List, so in practice Set
            // itself and its supertypes that List lacks.
            if (type.isAssignableFrom(Set.class)) return Collections.emptySet();
            // Optional is final, so only methods declared to return Optional or one of its
            // supertypes reach this.
            if (type.isAssignableFrom(Optional.class)) return Optional.empty();
            return null;
        }
    }
}
