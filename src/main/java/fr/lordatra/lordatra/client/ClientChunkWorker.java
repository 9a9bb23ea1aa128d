package fr.lordatra.lordatra.client;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Lifecycle;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.lod.LodPregenColor;
import fr.lordatra.lordatra.network.payload.ChunkTaskPayload;
import fr.lordatra.lordatra.util.ChunkDataSerializer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Client-side chunk generator running the vanilla noise pipeline on a worker thread.
 *
 * <p>The noise settings (and optionally the server's BiomeSource) arrive as an embedded
 * NBT bundle in the {@link ChunkTaskPayload}. The pipeline is:
 * <ol>
 *   <li>RegistryAccess from active connection</li>
 *   <li>NoiseGeneratorSettings deserialized from embedded NBT bundle</li>
 *   <li>RandomState</li>
 *   <li>BiomeSource reconstruction</li>
 *   <li>StructureManager</li>
 *   <li>LevelHeightAccessor</li>
 *   <li>ProtoChunk</li>
 *   <li>NoiseBasedChunkGenerator instantiated</li>
 *   <li>fillBiomesFromNoise() — biomes</li>
 *   <li>fillFromNoise() — raw terrain density field</li>
 *   <li>buildSurface() and carvers</li>
 *   <li>Heightmaps</li>
 *   <li>Serialized</li>
 * </ol>
 *
 * <p>On failure, a stone-filled chunk is produced as a fallback.
 */
public final class ClientChunkWorker {

    /**
     * Holds only static members and per-thread caches; no instance is ever created.
     */
    private ClientChunkWorker() {}

    // =========================================================================
    // Bundle cache
    // =========================================================================

    /**
     * In-memory cache for deserialized {@link NoiseGenBundle}s, keyed by
     * {@code "<noiseKey>:<bundleVersion>"} (optionally followed by {@code ":<crc32>"}).
     * Thread-safe via ConcurrentHashMap.
     *
     * <p>Invalidate with {@link #clearBundleCache()}.
     */
    private static final ConcurrentHashMap<String, NoiseGenBundle> BUNDLE_CACHE        = new ConcurrentHashMap<>();
    /**
     * Bundle keys whose deserialization already failed. Such bundles are not retried
     * until {@link #clearBundleCache()};
     * {@link #getThreadLocalBundle} returns {@code null} for them.
     */
    private static final Set<String>                   BUNDLE_FAILED       = ConcurrentHashMap.newKeySet();
    /** Minimum bundle version eligible for the shared cache. */
    private static final int                           REQUIRED_BUNDLE_VERSION = 9;
    /** Timeout for the async createBiomes fallback. */
    private static final long                          BIOMES_TIMEOUT_MS   = 5_000L;
    /** Timeout for fillFromNoise. */
    private static final long                          NOISE_TIMEOUT_MS    = 35_000L;

    // =========================================================================
    // Public API: cache management
    // =========================================================================

    /**
     * Clears the shared noise-bundle cache, the failed-bundle marks and the
     * thread-local copies of the CURRENT thread only.
     */
    public static void clearBundleCache() {
        // The size is read before clearing so the log can report how many shared entries were
        // dropped; entries added by another thread between this read and clear() are removed but
        // not counted.
        int size = BUNDLE_CACHE.size();
        BUNDLE_CACHE.clear();
        // Clearing the failed marks lets a bundle that could not be deserialized before be tried
        // again on the next request for its key and version.
        BUNDLE_FAILED.clear();
        // Also clear any thread-local copies on the current thread.
        THREAD_LOCAL_BUNDLES.get().clear();
        // Only the calling thread's thread-local map was cleared just above; bundles held by other
        // worker threads stay in their own maps and are still returned on their thread-local hits.
        LordaTra.LOGGER.info("[LordaTra/Worker] Bundle cache cleared ({} entr{} supprimée{}).",
            size, size > 1 ? "ées" : "ée", size > 1 ? "s" : "");
    }

    /**
     * Returns the cache key for a given noiseSettingsKey and bundle version.
     * Format: {@code "<noiseSettingsKey>:<version>"}.
     */
    private static String bundleCacheKey(ResourceLocation noiseKey, int bundleVersion) {
        // Example: a noise key minecraft:overworld with version 9 gives minecraft:overworld:9. The
        // thread-local key appends @seed, and the sentinel lookups match entries on the
        // minecraft:overworld: prefix.
        return noiseKey.toString() + ":" + bundleVersion;
    }

    /**
     * Sentinel marker meaning the server withheld the bundle for this payload;
     * the bundle must already be present in {@link #BUNDLE_CACHE}.
     */
    private static final byte[] BUNDLE_SENTINEL_MARKER = new byte[]{0x01};

    /**
     * Returns the {@link NoiseGenBundle} for the given payload from the shared cache,
     * or deserializes it on a miss and caches it when complete.
     */
    private static NoiseGenBundle getOrDeserializeBundle(ChunkTaskPayload payload) {
        ResourceLocation noiseKey  = payload.noiseSettingsKey();
        byte[]           nbtBytes  = payload.noiseSettingsNbt();

        // Handle the sentinel: look for ANY cached bundle for this noiseKey (version unknown).
        if (nbtBytes != null && nbtBytes.length == 1 && nbtBytes[0] == 0x01) {
            String prefix = noiseKey.toString() + ":";
            for (Map.Entry<String, NoiseGenBundle> entry : BUNDLE_CACHE.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    LordaTra.LOGGER.debug(
                        "[LordaTra/Worker] Bundle-once sentinel → cache HIT pour key={}.",
                        entry.getKey());
                    return entry.getValue();
                }
            }
            throw new IllegalStateException(
                "Bundle-once sentinel reçu mais BUNDLE_CACHE vide pour noiseKey=" + noiseKey
                + " — premier bundle pas encore reçu (reconnect race). Fallback vanilla.");
        }

        // Extract bundle version and CRC from the payload NBT first, then check cache.
        int bundleVersion = 0;
        long bundleCrc32 = 0L;
        try {
            CompoundTag probe = readBundleRoot(nbtBytes);
            if (probe.contains("bundle_version")) bundleVersion = probe.getInt("bundle_version");
            if (probe.contains("bundle_crc32")) bundleCrc32 = probe.getLong("bundle_crc32");
        } catch (Throwable ignored) {}

        String cacheKey = bundleCacheKey(noiseKey, bundleVersion) + ":" + bundleCrc32;
        NoiseGenBundle cached = BUNDLE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! BUNDLE CACHE MISS — key=" + cacheKey + " bundleVersion=" + bundleVersion + " bytes=" + nbtBytes.length);
        NoiseGenBundle bundle = deserializeBundle(nbtBytes, noiseKey);
        // Only complete bundles (biomeSource present) of a recent enough version are cached,
        // so an incomplete bundle is retried instead of pinning a FixedBiomeSource fallback.
        boolean cacheEligible = bundle.hasBiomeSource() && bundleVersion >= REQUIRED_BUNDLE_VERSION;
        if (cacheEligible) {
            // putIfAbsent — under concurrency, keep the first bundle stored.
            NoiseGenBundle existing = BUNDLE_CACHE.putIfAbsent(cacheKey, bundle);
            if (existing != null) bundle = existing;
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! BUNDLE CACHED — key=" + cacheKey);
            LordaTra.LOGGER.info("[LordaTra/Worker] Bundle mis en cache: key={} v={} (BiomeSource OK).",
                cacheKey, bundleVersion);
        } else {
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! BUNDLE NOT CACHED — key=" + cacheKey + " hasBiomeSource=" + bundle.hasBiomeSource() + " version=" + bundleVersion + " required=" + REQUIRED_BUNDLE_VERSION);
            LordaTra.LOGGER.warn(
                "[LordaTra/Worker] Bundle non mis en cache: key={} v={} hasBiome={}.",
                cacheKey, bundleVersion, bundle.hasBiomeSource());
        }
        return bundle;
    }

    /**
     * UUID of the local player, or {@code null} when there is no player or the
     * client is unavailable.
     */
    private static UUID localWorkerUuid() {
        // Any exception from the client lookup is swallowed, so getting the UUID cannot abort a
        // generation task; a null result is passed on to GridOverlayState unchanged.
        try {
            Minecraft mc = Minecraft.getInstance();
            return mc != null && mc.player != null ? mc.player.getUUID() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Generates the 3×3 grid of chunks centred on the payload's chunk.
     *
     * @return map of {@code ChunkPos -> serialized data}; on failure, stone chunks
     *         (or empty arrays) for every grid position.
     */
    public static Map<ChunkPos, byte[]> generateGrid(ChunkTaskPayload payload) throws Exception {
        // Wall-clock start shared with doGenerateGrid3x3, which uses it for its elapsed-time log
        // line.
        long start = System.currentTimeMillis();
        // Five progress steps, matching the five chatStep calls made inside doGenerateGrid3x3.
        int totalSteps = 5;
        ClientProgressTracker.get().startTask(payload.taskId(), payload.chunkX(), payload.chunkZ(), totalSteps);
        UUID localWorker = localWorkerUuid();
        // The grid is marked as generating before any work starts; the success branch and the
        // failure branch below each mark it done again, so both exit paths close the overlay state
        // and the progress task.
        GridOverlayState.get().markGridGenerating(payload.chunkX(), payload.chunkZ(), localWorker);
        try {
            Map<ChunkPos, byte[]> result = doGenerateGrid3x3(payload, start);
            ClientProgressTracker.get().finishTask(payload.taskId());
            GridOverlayState.get().markGridDone(payload.chunkX(), payload.chunkZ(), localWorker);
            return result;
        } catch (Throwable t) {
            ClientProgressTracker.get().finishTask(payload.taskId());
            GridOverlayState.get().markGridDone(payload.chunkX(), payload.chunkZ(), localWorker);
            LordaTra.LOGGER.error("[LordaTra/Worker] generateGrid() FAILED for grid centre ({},{}) — fallback stone: {}",
                payload.chunkX(), payload.chunkZ(), t.toString(), t);
            Map<ChunkPos, byte[]> fallback = new HashMap<>();
            // Rebuilds the same nine positions as the normal path, with dX and dZ each from -1 to
            // 1, so the returned map has an entry for every grid cell; e.g. centre (10,-3) yields
            // positions (9,-4) through (11,-2).
            for (int dX = -1; dX <= 1; dX++) {
                for (int dZ = -1; dZ <= 1; dZ++) {
                    ChunkPos pos = new ChunkPos(payload.chunkX() + dX, payload.chunkZ() + dZ);
                    try {
                        fallback.put(pos, generateStoneChunkAt(payload, pos));
                    } catch (Throwable ignored) {
                        fallback.put(pos, new byte[0]);
                    }
                }
            }
            return fallback;
        }
    }

    /**
     * Generates a single chunk (or the centre of a 3×3 / 5×5 block) and returns its
     * serialized data. Falls back to a stone chunk, then to an empty array.
     */
    public static byte[] generate(ChunkTaskPayload payload) throws Exception {
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! ClientChunkWorker.generate() ENTRY chunk=(" + payload.chunkX()
            + "," + payload.chunkZ() + ") dim=" + payload.dimensionId() + " noiseKey=" + payload.noiseSettingsKey()
            + " task=" + payload.taskId());
        long start = System.currentTimeMillis();
        LordaTra.LOGGER.info("[LordaTra/Worker] ▶ START chunk ({},{}) dim={} noiseKey={} task={}",
            payload.chunkX(), payload.chunkZ(), payload.dimensionId(), payload.noiseSettingsKey(), payload.taskId());
        // Block modes report six steps and the single-chunk path nine, matching the step numbers
        // passed to chatStep in doGenerate3x3/doGenerate5x5 and in doGenerateSingle respectively.
        int totalSteps = payload.block5x5() || payload.block3x3() ? 6 : 9;
        ClientProgressTracker.get().startTask(payload.taskId(), payload.chunkX(), payload.chunkZ(), totalSteps);
        UUID localWorker = localWorkerUuid();
        GridOverlayState.get().markGridGenerating(payload.chunkX(), payload.chunkZ(), localWorker);
        try {
            // doGenerate checks block5x5 before block3x3, so a payload with both flags set is
            // handled as a 5×5 block.
            byte[] result = doGenerate(payload, start);
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! doGenerate() SUCCESS — " + result.length + " bytes in "
                + (System.currentTimeMillis() - start) + "ms");
            ClientProgressTracker.get().finishTask(payload.taskId());
            GridOverlayState.get().markGridDone(payload.chunkX(), payload.chunkZ(), localWorker);
            return result;
        } catch (Throwable t) {
            // Progress and overlay are closed before any fallback runs, so the stone generation
            // below is not tracked as part of the task.
            ClientProgressTracker.get().finishTask(payload.taskId());
            GridOverlayState.get().markGridDone(payload.chunkX(), payload.chunkZ(), localWorker);
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! doGenerate() FAILED: " + t.getClass().getName() + ": "
                + t.getMessage());
            t.printStackTrace();
            LordaTra.LOGGER.error("[LordaTra/Worker] doGenerate() FAILED for chunk ({},{}) — fallback stone: {}",
                payload.chunkX(), payload.chunkZ(), t.toString(), t);
            // The message text is built here on the worker thread and only the string is captured,
            // because the chat call itself runs later on the client thread through execute().
            String errMsg = t.getClass().getSimpleName() + ": " + t.getMessage();
            Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.literal("\u00a74[LordaTra] ERREUR pipeline ("
                        + payload.chunkX() + "," + payload.chunkZ() + ") : " + errMsg), false);
                }
            });
            // First fallback: a stone chunk at the payload's position, with heightmaps primed. If
            // that fails too, the inner catch below reports the second error and returns an empty
            // array.
            try {
                byte[] fallback = generateStoneChunk(payload);
                LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Stone fallback OK — " + fallback.length + " bytes");
                return fallback;
            } catch (Throwable stoneError) {
                LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Stone fallback ALSO failed: " + stoneError);
                stoneError.printStackTrace();
                String stoneErrMsg = stoneError.getClass().getSimpleName() + ": " + stoneError.getMessage();
                Minecraft.getInstance().execute(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.player != null) {
                        mc.player.displayClientMessage(Component.literal("\u00a74[LordaTra] ERREUR fallback pierre : "
                            + stoneErrMsg), false);
                    }
                });
                // An empty array is the last resort, so the caller gets a result for the task
                // rather than an exception even when both generation and the stone fallback fail.
                return new byte[0];
            }
        }
    }

    /** Sampled column heights (and optional biome classes) for LOD pre-generation. */
    public static final class LodColumns {
        /**
         * Samples per side of the chunk; heights and biomeKind each hold res*res entries in
         * row-major order.
         */
        public final int res;
        /**
         * Surface heights indexed iz*res + ix, sampled from the WORLD_SURFACE_WG heightmap type; a
         * cell whose sampling failed holds the settings' minY.
         */
        public final int[] heights;
        /**
         * Per-cell class from LodPregenColor.classifyBiome, same index as heights; 0 where the
         * biome lookup or classification threw.
         */
        public final byte[] biomeKind;

        /**
         * Heights-only form; biomeKind is null here, so readers must check it before use.
         */
        public LodColumns(int res, int[] heights) {
            this(res, heights, null);
        }

        public LodColumns(int res, int[] heights, byte[] biomeKind) {
            this.res = res;
            this.heights = heights;
            this.biomeKind = biomeKind;
        }
    }

    /**
     * Samples {@code res × res} surface heights and biome classes for chunk (cx, cz)
     * without building the chunk. Returns {@code null} if no usable bundle or on failure.
     */
    public static LodColumns pregenLodColumns(ChunkTaskPayload recipe, int cx, int cz, int res) {
        // Every failure in this method, including a missing connection or an unusable bundle, ends
        // in the catch at the bottom and returns null, so callers only need a null check.
        try {
            NoiseGenBundle bundle = getThreadLocalBundle(recipe);
            // A null bundle means deserialization already failed for this key and version; a
            // bundle without a biome-source tag is rejected as well, so columns are only produced
            // from the server's biome layout.
            if (bundle == null || !bundle.hasBiomeSource()) {
                return null;
            }
            Holder<NoiseGeneratorSettings> settingsHolder = bundle.settingsHolder();
            NoiseGeneratorSettings settings = settingsHolder.value();
            // The RandomState binds the settings' density functions to the recipe seed and the
            // bundle's noise lookup; it is rebuilt on each call rather than cached.
            RandomState randomState = RandomState.create(settings, bundle.noiseGetter(), recipe.seed());
            BiomeSource biomeSource = null;
            // Decoding uses RegistryOps from the live connection so biome references in the tag
            // resolve against the client's biome registry; any failure is swallowed and leaves
            // biomeSource null.
            if (bundle.biomeSourceTag().isPresent()) {
                try {
                    RegistryAccess ra = Minecraft.getInstance().getConnection().registryAccess();
                    RegistryOps<Tag> ops = ra.createSerializationContext(NbtOps.INSTANCE);
                    DataResult<BiomeSource> result = decodeBiomeSource(ops, bundle.biomeSourceTag().get());
                    if (result.isSuccess()) {
                        biomeSource = result.getOrThrow();
                    }
                } catch (Throwable ignored) {}
            }
            // Reached only when the tag is present but did not decode, since bundles without a tag
            // returned null above; every sample then gets the plains biome.
            if (biomeSource == null) {
                RegistryAccess ra = Minecraft.getInstance().getConnection().registryAccess();
                Registry<Biome> biomeReg = ra.registryOrThrow(Registries.BIOME);
                biomeSource = new FixedBiomeSource(biomeReg.getHolderOrThrow(Biomes.PLAINS));
            }
            int minY = settings.noiseSettings().minY();
            int height = settings.noiseSettings().height();
            // Height range for getBaseHeight; e.g. minY=-64 and height=384 cover y from -64 to
            // 319.
            LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(minY, height);
            // A fresh generator per call, used here only for getBaseHeight; no ProtoChunk is built
            // and no blocks are placed.
            NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomeSource, settingsHolder);
            try {
                WorldOptions wo = new WorldOptions(recipe.seed(), false, false);
                // Sets null WorldOptions fields reachable within two field levels of the generator
                // to an options object carrying the recipe seed; any failure is ignored and
                // sampling continues.
                injectWorldOptionsDeep(generator, wo, 2);
            } catch (Throwable ignored) {}
            // Cell width in blocks: res=4 gives 4 and res=16 gives 1. res should divide 16 for the
            // cells to tile the chunk, and res=0 throws ArithmeticException, which the outer catch
            // turns into a null result.
            int step = 16 / res;
            int[] heights = new int[res * res];
            byte[] biomeKind = new byte[res * res];
            // Chunk to block coordinates: cx=-3 gives baseX=-48, so this chunk spans x from -48 to
            // -33.
            int baseX = cx << 4;
            int baseZ = cz << 4;
            Climate.Sampler sampler = randomState.sampler();
            for (int iz = 0; iz < res; iz++) {
                for (int ix = 0; ix < res; ix++) {
                    // Sample at the centre of each cell.
                    int wx = baseX + ix * step + step / 2;
                    // Centre of the cell: with res=4 and cz=2, cell iz=3 samples z = 32 + 12 + 2 =
                    // 46, inside the last 4-block strip of the chunk.
                    int wz = baseZ + iz * step + step / 2;
                    int h;
                    try {
                        // Height comes from the noise functions only, without filling a chunk;
                        // e.g. with res=4 and cx=-3, cell ix=1 samples x = -48 + 4 + 2 = -42.
                        h = generator.getBaseHeight(wx, wz, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor,
                            randomState);
                    } catch (Throwable t) {
                        // A failed height sample falls back to the bottom of the world so the
                        // array is fully populated.
                        h = minY;
                    }
                    heights[iz * res + ix] = h;
                    byte kind = 0;
                    try {
                        // getNoiseBiome works in quart coordinates (block >> 2); the arithmetic
                        // shift floors negatives, so x=-42 becomes -11, and y uses the sampled
                        // surface height so the class reflects the surface biome.
                        Holder<Biome> bh = biomeSource.getNoiseBiome(wx >> 2, h >> 2, wz >> 2, sampler);
                        kind = LodPregenColor.classifyBiome(bh);
                    } catch (Throwable ignored) {}
                    biomeKind[iz * res + ix] = kind;
                }
            }
            return new LodColumns(res, heights, biomeKind);
        } catch (Throwable t) {
            // Failures are logged at debug level only and swallowed; the method returns null for
            // this chunk.
            LordaTra.LOGGER.debug("[LordaTra/Pregen] pregenLodColumns({},{}) échec (ignoré): {}",
                cx, cz, t.toString());
            return null;
        }
    }

    /** Updates progress and, unless chat is silenced, shows the step label to the player. */
    private static void chatStep(ChunkTaskPayload payload, String label, int step) {
        // The config object is read on the worker thread and captured by the lambda, which runs
        // later on the client thread where the player chat call is made.
        LordaTraConfig cfg = LordaTraConfig.get();
        // Progress is updated even when chat is silenced; only the chat line depends on the
        // silent-chat setting.
        ClientProgressTracker.get().updateStep(payload.taskId(), step);
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! " + label + " chunk=(" + payload.chunkX() + "," + payload.chunkZ()
            + ")");
        Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }
            if (!cfg.isSilentChat()) {
                mc.player.displayClientMessage(Component.literal("\u00a77[LordaTra] " + label + " (" + payload.chunkX()
                    + "," + payload.chunkZ() + ")"), false);
            }
        });
    }

    /**
     * Queues a chat line on the client thread; the line is dropped when no player exists at the
     * moment the task runs.
     */
    private static void chatAlways(String message) {
        Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal(message), false);
            }
        });
    }

    /**
     * Same as chatAlways but suppressed when the silent-chat option is on; used for the per-step
     * success and warning lines in doGenerateSingle.
     */
    private static void chatDev(String message) {
        if (!LordaTraConfig.get().isSilentChat()) {
            chatAlways(message);
        }
    }

    /**
     * Decodes a BiomeSource: first as a direct multi-noise parameter list, then through
     * the generic BiomeSource codec.
     */
    private static DataResult<BiomeSource> decodeBiomeSource(DynamicOps<Tag> ops, Tag tag) {
        // The first attempt treats the tag as a bare multi-noise parameter list, with no type
        // field, and wraps it with createFromList. Both attempts need RegistryOps so that biome
        // references in the tag resolve.
        DataResult<BiomeSource> directResult = MultiNoiseBiomeSource.DIRECT_CODEC.codec().parse(ops, tag)
            .<BiomeSource>map(MultiNoiseBiomeSource::createFromList);
        if (directResult.isSuccess()) {
            return directResult;
        }
        // The fallback is the dispatched BiomeSource codec, which picks the implementation from
        // the tag's type field, so any source type registered on the client can decode.
        return BiomeSource.CODEC.parse(ops, tag);
    }

    private static byte[] doGenerate(ChunkTaskPayload payload, long start) throws Exception {
        // 5×5 is checked before 3×3, so it wins when both flags are set; with neither flag the
        // chunk is generated alone, without neighbour context.
        if (payload.block5x5()) {
            return doGenerate5x5(payload, start);
        }
        if (payload.block3x3()) {
            return doGenerate3x3(payload, start);
        }
        return doGenerateSingle(payload, start);
    }

    /** Generates and serializes all 9 chunks of the 3×3 grid centred on the payload's chunk. */
    private static Map<ChunkPos, byte[]> doGenerateGrid3x3(ChunkTaskPayload payload, long start) throws Exception {
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! doGenerateGrid3x3() — grille 3×3 centre ("
            + payload.chunkX() + "," + payload.chunkZ() + ")");
        // Step numbers 1 to 5 match totalSteps=5 set by generateGrid.
        chatStep(payload, "Grid3×3 Step 1/5 — RegistryAccess", 1);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Without a connection there is no registry access; the exception reaches generateGrid's
        // catch, and the whole grid becomes stone.
        if (connection == null) {
            throw new IllegalStateException("No server connection.");
        }
        RegistryAccess registryAccess = connection.registryAccess();
        chatStep(payload, "Grid3×3 Step 2/5 — NoiseSettings + RandomState", 2);
        // Per-thread bundle: its settings and noise lookup belong to this worker thread, and only
        // the biome-source tag may come from the shared cache.
        NoiseGenBundle bundle = getThreadLocalBundle(payload);
        Holder<NoiseGeneratorSettings> settingsHolder = bundle.settingsHolder();
        NoiseGeneratorSettings settings = settingsHolder.value();
        // A single RandomState serves all nine chunks, so noise is continuous across the chunk
        // borders within the grid.
        RandomState randomState = RandomState.create(settings, bundle.noiseGetter(), payload.seed());
        chatStep(payload, "Grid3×3 Step 3/5 — BiomeSource", 3);
        Registry<Biome> biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);
        Holder<Biome> biomeHolder;
        // biomeHolder is the payload's named biome, or plains if that key is not in the registry;
        // it feeds the fixed-biome fallback and the carver regions below.
        try {
            biomeHolder = biomeRegistry.getHolderOrThrow(ResourceKey.create(Registries.BIOME, payload.biomeKey()));
        } catch (Throwable ignored) {
            biomeHolder = biomeRegistry.getHolderOrThrow(Biomes.PLAINS);
        }
        BiomeSource biomeSource = null;
        // Any decode failure or a missing tag leaves biomeSource null, and the fixed source below
        // is used; the logs flag this because every chunk in the grid then shares one biome.
        if (bundle.biomeSourceTag().isPresent()) {
            try {
                RegistryOps<Tag> biomeOps = registryAccess.createSerializationContext(NbtOps.INSTANCE);
                DataResult<BiomeSource> result = decodeBiomeSource(biomeOps, bundle.biomeSourceTag().get());
                if (result.isSuccess()) {
                    biomeSource = result.getOrThrow();
                } else {
                    String errMsg = result.error().map(DataResult.Error::message).orElse("(aucun message)");
                    LordaTra.LOGGER.error("[LordaTra/Worker] Grid3×3 — décodage BiomeSource REFUSÉ (DataResult): {}. Le mod de biome est-il présent CÔTÉ CLIENT ? Fallback FixedBiomeSource({}) → SEAMS.",
                        errMsg, payload.biomeKey());
                }
            } catch (Throwable eBioSrc) {
                LordaTra.LOGGER.error("[LordaTra/Worker] Grid3×3 — EXCEPTION décodage BiomeSource: {}. Fallback FixedBiomeSource({}) → SEAMS.",
                    eBioSrc.getMessage(), eBioSrc);
            }
        } else {
            LordaTra.LOGGER.warn("[LordaTra/Worker] Grid3×3 — bundle SANS biomeSource tag. Fallback FixedBiomeSource({}) → SEAMS.",
                payload.biomeKey());
        }
        if (biomeSource == null) {
            // A FixedBiomeSource answers the same biome at every position, so all nine chunks get
            // the payload's biome.
            biomeSource = new FixedBiomeSource(biomeHolder);
        }
        int minY = settings.noiseSettings().minY();
        int height = settings.noiseSettings().height();
        LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(minY, height);
        // The structure manager is optional; when the factory throws, null is passed to every
        // later generator call.
        StructureManager structureManager = null;
        try {
            structureManager = ClientStructureManagerFactory.get();
        } catch (Throwable ignored) {}
        chatStep(payload, "Grid3×3 Step 4/5 — Création des 9 ProtoChunks", 4);
        int cx = payload.chunkX();
        int cz = payload.chunkZ();
        // Index of the centre in the 3×3 array: (0+1)*3 + (0+1) = 4.
        int CENTER_IDX = 4;
        // Grid index = (dX + 1) * 3 + (dZ + 1); index 4 is the centre.
        ProtoChunk[] protoArray = new ProtoChunk[9];
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                // Example: dX=-1, dZ=1 gives 0*3 + 2 = 2, and dX=1, dZ=-1 gives 2*3 + 0 = 6.
                int idx = (dX + 1) * 3 + (dZ + 1);
                protoArray[idx] = new ProtoChunk(new ChunkPos(cx + dX, cz + dZ), UpgradeData.EMPTY, heightAccessor,
                    biomeRegistry, null);
            }
        }
        // Optional neighbour heightmaps from the payload use the same 3×3 index; the centre slot
        // is skipped because that chunk is the one being built.
        long[][] neighborHm = payload.neighborHeightmaps();
        long[][] neighborOf = payload.neighborOceanFloor();
        if (neighborHm != null) {
            for (int dX = -1; dX <= 1; dX++) {
                for (int dZ = -1; dZ <= 1; dZ++) {
                    if (dX != 0 || dZ != 0) {
                        int idx = (dX + 1) * 3 + (dZ + 1);
                        // Arrays shorter than nine entries and null slots are tolerated: each
                        // missing slot reads as null and is skipped.
                        long[] wsData = idx < neighborHm.length ? neighborHm[idx] : null;
                        long[] ofData = neighborOf != null && idx < neighborOf.length ? neighborOf[idx] : null;
                        // A heightmap shorter than MIN_HEIGHTMAP_LONGS is ignored rather than
                        // passed to setHeightmap.
                        boolean hasWs = wsData != null && wsData.length >= ChunkTaskPayload.MIN_HEIGHTMAP_LONGS;
                        boolean hasOf = ofData != null && ofData.length >= ChunkTaskPayload.MIN_HEIGHTMAP_LONGS;
                        if (hasWs || hasOf) {
                            try {
                                if (hasWs) {
                                    // The same data is written to both the worldgen and the final
                                    // variant of each heightmap type, so code reading either
                                    // variant sees the received values.
                                    protoArray[idx].setHeightmap(Heightmap.Types.WORLD_SURFACE_WG, wsData);
                                    protoArray[idx].setHeightmap(Heightmap.Types.WORLD_SURFACE, wsData);
                                }
                                if (hasOf) {
                                    protoArray[idx].setHeightmap(Heightmap.Types.OCEAN_FLOOR_WG, ofData);
                                    protoArray[idx].setHeightmap(Heightmap.Types.OCEAN_FLOOR, ofData);
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
        }
        chatStep(payload, "Grid3×3 Step 5/5 — Génération noise + sérialisation", 5);
        // The generator is built after the biome source is settled because it carries that source
        // into surface building and carving.
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomeSource, settingsHolder);
        try {
            WorldOptions wo = new WorldOptions(payload.seed(), false, false);
            injectWorldOptionsDeep(generator, wo, 2);
        } catch (Throwable ignored) {}
        Climate.Sampler sampler = randomState.sampler();
        // Biomes are filled for all nine protos first; a neighbour later rebuilt from received
        // data replaces its proto object as a whole.
        for (ProtoChunk proto : protoArray) {
            proto.fillBiomesFromNoise(biomeSource, sampler);
        }
        // Neighbours with 3D data from other workers replace the scratch protos.
        boolean[] neighborHas3D = new boolean[9];
        // Serialized neighbour chunks, same index as above; a slot is used only if it deserializes
        // and its position matches the expected cell, otherwise the scratch proto stays.
        byte[][] ncd = payload.neighborChunkData();
        if (ncd != null) {
            for (int dX = -1; dX <= 1; dX++) {
                for (int dZ = -1; dZ <= 1; dZ++) {
                    if (dX != 0 || dZ != 0) {
                        int idx = (dX + 1) * 3 + (dZ + 1);
                        if (idx < ncd.length && ncd[idx] != null && ncd[idx].length != 0) {
                            try {
                                ProtoChunk reconstructed = ChunkDataSerializer.deserialize(ncd[idx], registryAccess);
                                ChunkPos expectedPos = new ChunkPos(cx + dX, cz + dZ);
                                // The position check keeps misplaced data out of the grid; e.g.
                                // data for (5,7) sent in slot 0 of a grid centred on (5,7) is
                                // rejected, because slot 0 expects (4,6).
                                if (reconstructed.getPos().equals(expectedPos)) {
                                    protoArray[idx] = reconstructed;
                                    neighborHas3D[idx] = true;
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
        }
        // Effectively-final copy so the async lambdas below can capture it.
        StructureManager finalStructureManager = structureManager;
        // Neighbours are filled in parallel, the centre afterwards.
        List<CompletableFuture<Void>> neighborFutures = new ArrayList<>(8);
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                if (dX != 0 || dZ != 0) {
                    int idx = (dX + 1) * 3 + (dZ + 1);
                    if (!neighborHas3D[idx]) {
                        // Each task writes only its own protoArray slot; idx is declared inside
                        // the loop, so every lambda captures its own index and no two tasks share
                        // a slot.
                        neighborFutures.add(CompletableFuture.runAsync(() -> runFillFromNoise(generator,
                            randomState, finalStructureManager, protoArray, idx),
                            ForkJoinPool.commonPool()));
                    }
                }
            }
        }
        if (!neighborFutures.isEmpty()) {
            // allOf completes once every neighbour task has ended, whether normally or with an
            // exception.
            CompletableFuture<Void> allNeighbors = CompletableFuture.allOf(neighborFutures.toArray(new CompletableFuture[0]));
            try {
                // managedBlock lets the common pool add a compensating thread if this worker is
                // itself a pool thread, so the queued neighbour tasks can still be run while it
                // waits.
                ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                    @Override
                    public boolean block() throws InterruptedException {
                        try {
                            // Waits at most 70 s; a timeout or task failure is swallowed, and the
                            // centre is filled afterwards however many neighbours completed.
                            allNeighbors.get(70000L, TimeUnit.MILLISECONDS);
                        } catch (Throwable ignored) {}
                        // Returning true ends blocking after this one wait.
                        return true;
                    }

                    @Override
                    public boolean isReleasable() {
                        return allNeighbors.isDone();
                    }
                });
            } catch (Throwable ignored) {}
        }
        // The centre is filled last, on this thread, after the neighbour wait.
        runFillFromNoise(generator, randomState, structureManager, protoArray, CENTER_IDX);
        BiomeSource finalBiomeSource = biomeSource;
        Climate.Sampler climateSampler = randomState.sampler();
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                int idx = (dX + 1) * 3 + (dZ + 1);
                ProtoChunk proto = protoArray[idx];
                try {
                    // A BiomeManager per chunk maps quart coordinates straight to the biome source
                    // with the climate sampler; the seed is passed as its zoom seed.
                    BiomeManager bm = new BiomeManager((x, y, z) -> finalBiomeSource.getNoiseBiome(x, y, z,
                        climateSampler), payload.seed());
                    // Surface runs for all nine slots, including neighbours rebuilt from received
                    // data; a failure is logged for that chunk and the loop continues with the
                    // rest.
                    generator.buildSurface(proto, new WorldGenerationContext(generator, heightAccessor), randomState,
                        structureManager, bm, biomeRegistry, Blender.empty());
                } catch (Throwable eSurf) {
                    LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Grid3×3 buildSurface FAILED (non-fatal) idx=" + idx + ": " + eSurf);
                }
                try {
                    BiomeManager bm = new BiomeManager((x, y, z) -> finalBiomeSource.getNoiseBiome(x, y, z,
                        climateSampler), payload.seed());
                    // The carver region gets the target proto plus the whole nine-slot array; AIR
                    // carving runs before LIQUID carving.
                    ClientCarverRegion carverRegion = ClientCarverRegion.create(proto, registryAccess, biomeHolder,
                        payload.seed(), protoArray);
                    generator.applyCarvers(carverRegion, payload.seed(), randomState, bm, structureManager, proto,
                        GenerationStep.Carving.AIR);
                    generator.applyCarvers(carverRegion, payload.seed(), randomState, bm, structureManager, proto,
                        GenerationStep.Carving.LIQUID);
                } catch (Throwable eCarver) {
                    LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Grid3×3 applyCarvers FAILED (non-fatal) idx=" + idx + ": " + eCarver);
                }
                try {
                    // Heightmaps are primed after carving so they reflect the final blocks; all
                    // six types are built, replacing the worldgen values written earlier for
                    // neighbours.
                    Heightmap.primeHeightmaps(proto,
                        EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.WORLD_SURFACE_WG,
                            Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.OCEAN_FLOOR_WG,
                            Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
                } catch (Throwable ignored) {}
            }
        }
        Map<ChunkPos, byte[]> result = new HashMap<>();
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                int idx = (dX + 1) * 3 + (dZ + 1);
                ProtoChunk proto = protoArray[idx];
                try {
                    // Keyed by the proto's own position, which for rebuilt neighbours was checked
                    // above to equal the expected cell.
                    result.put(proto.getPos(), ChunkDataSerializer.serialize(proto));
                } catch (Throwable e) {
                    LordaTra.LOGGER.warn("[LordaTra/Worker] Grid3×3 sérialisation failed idx={}: {}",
                        idx, e.getMessage());
                    // A chunk that fails to serialize still gets an entry, keyed by its expected
                    // position, holding an empty array.
                    result.put(new ChunkPos(cx + dX, cz + dZ), new byte[0]);
                }
            }
        }
        long elapsed = System.currentTimeMillis() - start;
        LordaTra.LOGGER.debug("[LordaTra] ▶ CLIENT GRID3×3  centre ({},{}) — 9 chunks en {}ms.",
            cx, cz, elapsed);
        return result;
    }

    /** Stone-filled chunk at {@code pos} up to y=64, without heightmaps. */
    private static byte[] generateStoneChunkAt(ChunkTaskPayload payload, ChunkPos pos) throws Exception {
        // With no connection this returns an empty array instead of throwing, and generateGrid
        // stores it unchanged.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return new byte[0];
        }
        RegistryAccess registryAccess = connection.registryAccess();
        // The bundle is read only for minY and height; if it is unavailable, the call chain throws
        // and generateGrid stores an empty array for this position.
        NoiseGenBundle bundle = getThreadLocalBundle(payload);
        NoiseGeneratorSettings settings = bundle.settingsHolder().value();
        int minY = settings.noiseSettings().minY();
        int height = settings.noiseSettings().height();
        LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(minY, height);
        Registry<Biome> biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);
        ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, heightAccessor, biomeRegistry, null);
        // Stone stops at y=64 or at the world top, whichever is lower; with minY=-64 and
        // height=384 it fills y from -64 to 63, and with minY=0 and height=32 it fills y from 0 to
        // 31.
        int fillTop = Math.min(64, minY + height);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minY; y < fillTop; y++) {
                    try {
                        // Positions are absolute world coordinates; the third argument is
                        // ProtoChunk's isMoving flag, passed as false.
                        proto.setBlockState(new BlockPos(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z),
                            Blocks.STONE.defaultBlockState(), false);
                    } catch (Throwable ignored) {}
                }
            }
        }
        // No heightmaps are primed here, unlike generateStoneChunk.
        return ChunkDataSerializer.serialize(proto);
    }

    /** Generates a 5×5 block of chunks and returns only the serialized centre chunk. */
    private static byte[] doGenerate5x5(ChunkTaskPayload payload, long start) throws Exception {
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! doGenerate5x5() — bloc 5×5 centré sur ("
            + payload.chunkX() + "," + payload.chunkZ() + ")");
        // Step numbers 1 to 6 match totalSteps=6 set in generate for block payloads.
        chatStep(payload, "5×5 Step 1/6 — RegistryAccess", 1);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("No server connection.");
        }
        RegistryAccess registryAccess = connection.registryAccess();
        chatStep(payload, "5×5 Step 2/6 — NoiseSettings + RandomState", 2);
        NoiseGenBundle bundle = getThreadLocalBundle(payload);
        Holder<NoiseGeneratorSettings> settingsHolder = bundle.settingsHolder();
        NoiseGeneratorSettings settings = settingsHolder.value();
        // One RandomState for all 25 chunks, so density and climate noise line up across every
        // chunk border in the block.
        RandomState randomState = RandomState.create(settings, bundle.noiseGetter(), payload.seed());
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 5×5 Steps 2+3 OK");
        chatStep(payload, "5×5 Step 3/6 — BiomeSource", 3);
        Registry<Biome> biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);
        Holder<Biome> biomeHolder;
        try {
            biomeHolder = biomeRegistry.getHolderOrThrow(ResourceKey.create(Registries.BIOME, payload.biomeKey()));
        } catch (Throwable ignored) {
            biomeHolder = biomeRegistry.getHolderOrThrow(Biomes.PLAINS);
        }
        BiomeSource biomeSource = null;
        if (bundle.biomeSourceTag().isPresent()) {
            try {
                RegistryOps<Tag> biomeOps = registryAccess.createSerializationContext(NbtOps.INSTANCE);
                DataResult<BiomeSource> result = decodeBiomeSource(biomeOps, bundle.biomeSourceTag().get());
                if (result.isSuccess()) {
                    biomeSource = result.getOrThrow();
                } else {
                    String errMsg = result.error().map(DataResult.Error::message).orElse("(aucun message)");
                    LordaTra.LOGGER.error("[LordaTra/Worker] 5×5 — décodage BiomeSource REFUSÉ (DataResult): {}. Le mod de biome est-il présent CÔTÉ CLIENT ? Fallback FixedBiomeSource({}) → SEAMS.",
                        errMsg, payload.biomeKey());
                }
            } catch (Throwable eBioSrc) {
                LordaTra.LOGGER.error("[LordaTra/Worker] 5×5 — EXCEPTION décodage BiomeSource: {}. Fallback FixedBiomeSource({}) → SEAMS.",
                    eBioSrc.getMessage(), eBioSrc);
            }
        } else {
            LordaTra.LOGGER.warn("[LordaTra/Worker] 5×5 — bundle SANS biomeSource tag. Fallback FixedBiomeSource({}) → SEAMS.",
                payload.biomeKey());
        }
        if (biomeSource == null) {
            biomeSource = new FixedBiomeSource(biomeHolder);
        }
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 5×5 Step 3 OK — BiomeSource: "
            + biomeSource.getClass().getSimpleName());
        int minY = settings.noiseSettings().minY();
        int height = settings.noiseSettings().height();
        LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(minY, height);
        StructureManager structureManager = null;
        try {
            structureManager = ClientStructureManagerFactory.get();
        } catch (Throwable ignored) {}
        chatStep(payload, "5×5 Step 4/6 — Création des 25 ProtoChunks", 4);
        int cx = payload.chunkX();
        int cz = payload.chunkZ();
        // Index of the centre in the 5×5 array: (0+2)*5 + (0+2) = 12.
        int CENTER_IDX = 12;
        // Grid index = (dX + 2) * 5 + (dZ + 2); index 12 is the centre.
        ProtoChunk[] protoArray = new ProtoChunk[25];
        for (int dX = -2; dX <= 2; dX++) {
            for (int dZ = -2; dZ <= 2; dZ++) {
                // Example: dX=-2, dZ=2 gives 0*5 + 4 = 4, and dX=1, dZ=-1 gives 3*5 + 1 = 16.
                int idx = (dX + 2) * 5 + (dZ + 2);
                ChunkPos npos = new ChunkPos(cx + dX, cz + dZ);
                protoArray[idx] = new ProtoChunk(npos, UpgradeData.EMPTY, heightAccessor, biomeRegistry, null);
            }
        }
        // Neighbour heightmaps here use the 5×5 index, so the payload has to be built with the
        // same layout as this loop for the data to land on the right chunk.
        long[][] neighborHm = payload.neighborHeightmaps();
        long[][] neighborOf = payload.neighborOceanFloor();
        if (neighborHm != null) {
            int injectedCount = 0;
            for (int dX = -2; dX <= 2; dX++) {
                for (int dZ = -2; dZ <= 2; dZ++) {
                    if (dX != 0 || dZ != 0) {
                        int idx = (dX + 2) * 5 + (dZ + 2);
                        long[] wsData = idx < neighborHm.length ? neighborHm[idx] : null;
                        long[] ofData = neighborOf != null && idx < neighborOf.length ? neighborOf[idx] : null;
                        boolean hasWs = wsData != null && wsData.length >= ChunkTaskPayload.MIN_HEIGHTMAP_LONGS;
                        boolean hasOf = ofData != null && ofData.length >= ChunkTaskPayload.MIN_HEIGHTMAP_LONGS;
                        if (hasWs || hasOf) {
                            try {
                                if (hasWs) {
                                    protoArray[idx].setHeightmap(Heightmap.Types.WORLD_SURFACE_WG, wsData);
                                    protoArray[idx].setHeightmap(Heightmap.Types.WORLD_SURFACE, wsData);
                                }
                                if (hasOf) {
                                    protoArray[idx].setHeightmap(Heightmap.Types.OCEAN_FLOOR_WG, ofData);
                                    protoArray[idx].setHeightmap(Heightmap.Types.OCEAN_FLOOR, ofData);
                                }
                                // Counted once per neighbour that received either heightmap, so
                                // the log reports at most 24.
                                injectedCount++;
                            } catch (Throwable e) {
                                LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 5×5 neighborHm injection failed idx="
                                    + idx + ": " + e.getMessage());
                            }
                        }
                    }
                }
            }
            if (injectedCount > 0) {
                LordaTra.LOGGER.debug("[LordaTra/Worker] 5×5 Neighbor heightmaps: {}/24 injectés pour chunk ({},{}).",
                    injectedCount, cx, cz);
            }
        }
        chatStep(payload, "5×5 Step 5/6 — Génération noise des 25 chunks", 5);
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomeSource, settingsHolder);
        try {
            WorldOptions wo = new WorldOptions(payload.seed(), false, false);
            injectWorldOptionsDeep(generator, wo, 2);
        } catch (Throwable ignored) {}
        // Biomes first for all 25 protos with one sampler, so climate values stay continuous
        // across the block.
        Climate.Sampler sampler = randomState.sampler();
        for (ProtoChunk proto : protoArray) {
            proto.fillBiomesFromNoise(biomeSource, sampler);
        }
        // Marks slots whose proto came from received 3D data; those slots skip fillFromNoise
        // below.
        boolean[] neighborHas3D = new boolean[25];
        byte[][] ncd = payload.neighborChunkData();
        if (ncd != null) {
            int reconstructedCount = 0;
            for (int dX = -2; dX <= 2; dX++) {
                for (int dZ = -2; dZ <= 2; dZ++) {
                    if (dX != 0 || dZ != 0) {
                        int idx = (dX + 2) * 5 + (dZ + 2);
                        if (idx < ncd.length && ncd[idx] != null && ncd[idx].length != 0) {
                            try {
                                ProtoChunk reconstructed = ChunkDataSerializer.deserialize(ncd[idx], registryAccess);
                                ChunkPos expectedPos = new ChunkPos(cx + dX, cz + dZ);
                                // A mismatched position keeps the scratch proto and is only
                                // logged; no exception leaves this loop.
                                if (!reconstructed.getPos().equals(expectedPos)) {
                                    LordaTra.LOGGER.warn("[LordaTra/Worker] 5×5 neighborChunkData[{}] pos mismatch: got ({},{}) expected ({},{}) — scratch fallback.",
                                        idx, reconstructed.getPos().x, reconstructed.getPos().z,
                                        expectedPos.x, expectedPos.z);
                                } else {
                                    protoArray[idx] = reconstructed;
                                    neighborHas3D[idx] = true;
                                    reconstructedCount++;
                                }
                            } catch (Throwable e) {
                                LordaTra.LOGGER.warn("[LordaTra/Worker] 5×5 neighborChunkData[{}] deserialization failed (scratch fallback): {}",
                                    idx, e.getMessage());
                            }
                        }
                    }
                }
            }
            if (reconstructedCount > 0) {
                LordaTra.LOGGER.debug("[LordaTra/Worker] 5×5 Anti-seam: {}/24 voisins reconstruits depuis données 3D pour chunk ({},{}).",
                    reconstructedCount, cx, cz);
            }
        }
        // Fill order: outer ring, then inner ring, then the centre.
        int[] orderExt = new int[16];
        // The 24 neighbours split into 16 outer-ring slots, where |dX| or |dZ| is 2, and 8
        // inner-ring slots; the two array sizes match those counts exactly, so ei and ii never
        // overrun.
        int[] orderInt = new int[8];
        int ei = 0;
        int ii = 0;
        for (int dX = -2; dX <= 2; dX++) {
            for (int dZ = -2; dZ <= 2; dZ++) {
                int idx = (dX + 2) * 5 + (dZ + 2);
                if (dX != 0 || dZ != 0) {
                    // Example: dX=-2, dZ=0 is slot 2 and goes to the outer ring; dX=-1, dZ=1 is
                    // slot 8 and goes to the inner ring.
                    if (Math.abs(dX) != 2 && Math.abs(dZ) != 2) {
                        orderInt[ii++] = idx;
                    } else {
                        orderExt[ei++] = idx;
                    }
                }
            }
        }
        // Outer ring first, then inner ring, then the centre, all in sequence on this thread; each
        // runFillFromNoise failure is logged and leaves that slot as it was.
        for (int idx : orderExt) {
            if (neighborHas3D[idx]) {
                LordaTra.LOGGER.debug("[LordaTra/Worker] 5×5 ring-ext idx={} — skip fillFromNoise (données 3D injectées).",
                    idx);
            } else {
                runFillFromNoise(generator, randomState, structureManager, protoArray, idx);
            }
        }
        for (int idx : orderInt) {
            if (neighborHas3D[idx]) {
                LordaTra.LOGGER.debug("[LordaTra/Worker] 5×5 ring-int idx={} — skip fillFromNoise (données 3D injectées).",
                    idx);
            } else {
                runFillFromNoise(generator, randomState, structureManager, protoArray, idx);
            }
        }
        runFillFromNoise(generator, randomState, structureManager, protoArray, CENTER_IDX);
        // Only the centre gets surface, carvers and heightmaps; the other 24 protos supply noise
        // terrain and biomes around it.
        ProtoChunk centralProto = protoArray[CENTER_IDX];
        try {
            BiomeSource captureBiomeSource = biomeSource;
            Climate.Sampler climateSampler = randomState.sampler();
            BiomeManager biomeManager = new BiomeManager((x, y, z) -> captureBiomeSource.getNoiseBiome(x, y, z,
                climateSampler), payload.seed());
            generator.buildSurface(centralProto, new WorldGenerationContext(generator, heightAccessor), randomState,
                structureManager, biomeManager, biomeRegistry, Blender.empty());
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 5×5 buildSurface OK");
        } catch (Throwable eSurf) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! 5×5 buildSurface FAILED (non-fatal): " + eSurf);
        }
        try {
            BiomeSource captureCarverBiome = biomeSource;
            Climate.Sampler carverSampler = randomState.sampler();
            BiomeManager carverManager = new BiomeManager((x, y, z) -> captureCarverBiome.getNoiseBiome(x, y, z,
                carverSampler), payload.seed());
            // The carver region gets the full 25-slot array together with the centre chunk.
            ClientCarverRegion carverRegion = ClientCarverRegion.create(centralProto, registryAccess, biomeHolder,
                payload.seed(), protoArray);
            generator.applyCarvers(carverRegion, payload.seed(), randomState, carverManager, structureManager,
                centralProto, GenerationStep.Carving.AIR);
            generator.applyCarvers(carverRegion, payload.seed(), randomState, carverManager, structureManager,
                centralProto, GenerationStep.Carving.LIQUID);
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 5×5 applyCarvers OK");
        } catch (Throwable eCarver) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! 5×5 applyCarvers FAILED (non-fatal): " + eCarver);
        }
        try {
            Heightmap.primeHeightmaps(centralProto,
                EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.WORLD_SURFACE_WG,
                    Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.OCEAN_FLOOR_WG,
                    Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
        } catch (Throwable ignored) {}
        chatStep(payload, "5×5 Step 6/6 — Sérialisation chunk central", 6);
        // Serialization is outside any try: a failure here propagates to generate and triggers the
        // stone fallback.
        byte[] data = ChunkDataSerializer.serialize(centralProto);
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 5×5 DONE — chunk central (" + cx + "," + cz + ") "
            + data.length + " bytes en " + (System.currentTimeMillis() - start) + "ms");
        LordaTra.LOGGER.debug("[LordaTra] ▶ CLIENT 5×5  chunk ({},{}) généré en {}ms — {} bytes.",
            cx, cz, System.currentTimeMillis() - start, data.length);
        return data;
    }

    /**
     * Runs fillFromNoise on {@code protoArray[idx]} and stores the result back in the
     * array. Failures are logged and leave the slot unchanged.
     */
    private static void runFillFromNoise(NoiseBasedChunkGenerator generator, RandomState randomState,
            StructureManager structureManager, ProtoChunk[] protoArray, int idx) {
        // fillFromNoise returns a future; the wait below is capped at NOISE_TIMEOUT_MS (35 s).
        ProtoChunk proto = protoArray[idx];
        try {
            CompletableFuture<ChunkAccess> noiseFuture = generator.fillFromNoise(Blender.empty(), randomState,
                structureManager, proto);
            // Single-element arrays let the anonymous blocker pass the result and error back to
            // this method.
            ChunkAccess[] resultHolder = new ChunkAccess[1];
            Throwable[] errorHolder = new Throwable[1];
            ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                @Override
                public boolean block() throws InterruptedException {
                    try {
                        // A timeout or an execution failure is stored as the error and logged
                        // below; in that case the slot is not replaced.
                        resultHolder[0] = noiseFuture.get(NOISE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (Throwable t) {
                        errorHolder[0] = t;
                    }
                    return true;
                }

                @Override
                public boolean isReleasable() {
                    // If the future has already completed when managedBlock starts, block() is not
                    // invoked and both holders stay null, so the slot keeps the object that was
                    // passed to fillFromNoise.
                    return noiseFuture.isDone();
                }
            });
            if (errorHolder[0] != null) {
                // Rethrowing inside the try routes the error to the catch below, which logs it
                // instead of propagating.
                throw errorHolder[0];
            }
            if (resultHolder[0] != null) {
                // The completed chunk replaces the slot; a null result leaves it unchanged.
                protoArray[idx] = (ProtoChunk) resultHolder[0];
            }
        } catch (Throwable e) {
            Throwable cause = e;
            // Unwraps nested ExecutionException layers so the log shows the underlying cause, e.g.
            // an NPE wrapped by the future.
            while (cause instanceof ExecutionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof NullPointerException) {
                LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! fillFromNoise NPE idx=" + idx + " (non-fatal): "
                    + cause.getMessage());
            } else {
                LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! fillFromNoise FAILED idx=" + idx + ": " + cause);
            }
        }
    }

    /** Generates a 3×3 block of chunks and returns only the serialized centre chunk. */
    private static byte[] doGenerate3x3(ChunkTaskPayload payload, long start) throws Exception {
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! doGenerate3x3() — bloc 3×3 centré sur ("
            + payload.chunkX() + "," + payload.chunkZ() + ")");
        // Step numbers 1 to 6 match totalSteps=6 set in generate for block payloads.
        chatStep(payload, "3×3 Step 1/6 — RegistryAccess", 1);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("No server connection.");
        }
        RegistryAccess registryAccess = connection.registryAccess();
        chatStep(payload, "3×3 Step 2/6 — NoiseSettings + RandomState", 2);
        NoiseGenBundle bundle = getThreadLocalBundle(payload);
        Holder<NoiseGeneratorSettings> settingsHolder = bundle.settingsHolder();
        NoiseGeneratorSettings settings = settingsHolder.value();
        RandomState randomState = RandomState.create(settings, bundle.noiseGetter(), payload.seed());
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 3×3 Steps 2+3 OK");
        chatStep(payload, "3×3 Step 3/6 — BiomeSource", 3);
        Registry<Biome> biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);
        Holder<Biome> biomeHolder;
        try {
            biomeHolder = biomeRegistry.getHolderOrThrow(ResourceKey.create(Registries.BIOME, payload.biomeKey()));
        } catch (Throwable ignored) {
            biomeHolder = biomeRegistry.getHolderOrThrow(Biomes.PLAINS);
        }
        BiomeSource biomeSource = null;
        if (bundle.biomeSourceTag().isPresent()) {
            try {
                RegistryOps<Tag> biomeOps = registryAccess.createSerializationContext(NbtOps.INSTANCE);
                DataResult<BiomeSource> result = decodeBiomeSource(biomeOps, bundle.biomeSourceTag().get());
                if (result.isSuccess()) {
                    biomeSource = result.getOrThrow();
                } else {
                    String errMsg = result.error().map(DataResult.Error::message).orElse("(aucun message)");
                    LordaTra.LOGGER.error("[LordaTra/Worker] 3×3 — décodage BiomeSource REFUSÉ (DataResult): {}. Le mod de biome est-il présent CÔTÉ CLIENT ? Fallback FixedBiomeSource({}) → SEAMS.",
                        errMsg, payload.biomeKey());
                }
            } catch (Throwable eBioSrc) {
                LordaTra.LOGGER.error("[LordaTra/Worker] 3×3 — EXCEPTION décodage BiomeSource: {}. Fallback FixedBiomeSource({}) → SEAMS.",
                    eBioSrc.getMessage(), eBioSrc);
            }
        } else {
            LordaTra.LOGGER.warn("[LordaTra/Worker] 3×3 — bundle SANS biomeSource tag. Fallback FixedBiomeSource({}) → SEAMS.",
                payload.biomeKey());
        }
        if (biomeSource == null) {
            biomeSource = new FixedBiomeSource(biomeHolder);
        }
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 3×3 Step 3 OK — BiomeSource: "
            + biomeSource.getClass().getSimpleName());
        int minY = settings.noiseSettings().minY();
        int height = settings.noiseSettings().height();
        LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(minY, height);
        StructureManager structureManager = null;
        try {
            structureManager = ClientStructureManagerFactory.get();
        } catch (Throwable ignored) {}
        chatStep(payload, "3×3 Step 4/6 — Création des 9 ProtoChunks", 4);
        int cx = payload.chunkX();
        int cz = payload.chunkZ();
        // Grid index = (dX + 1) * 3 + (dZ + 1); index 4 is the centre.
        ProtoChunk[] protoArray = new ProtoChunk[9];
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                // Example: dX=0, dZ=-1 gives 1*3 + 0 = 3, and dX=1, dZ=1 gives 2*3 + 2 = 8.
                int idx = (dX + 1) * 3 + (dZ + 1);
                ChunkPos npos = new ChunkPos(cx + dX, cz + dZ);
                protoArray[idx] = new ProtoChunk(npos, UpgradeData.EMPTY, heightAccessor, biomeRegistry, null);
            }
        }
        long[][] neighborHm = payload.neighborHeightmaps();
        long[][] neighborOf = payload.neighborOceanFloor();
        if (neighborHm != null) {
            int injectedCount = 0;
            // Loops over however many entries the payload sends, skipping the centre slot 4;
            // entries use the same (dX+1)*3 + (dZ+1) layout as protoArray.
            for (int idx = 0; idx < neighborHm.length; idx++) {
                if (idx != 4) {
                    long[] wsData = neighborHm[idx];
                    long[] ofData = neighborOf != null && idx < neighborOf.length ? neighborOf[idx] : null;
                    boolean hasWs = wsData != null && wsData.length >= ChunkTaskPayload.MIN_HEIGHTMAP_LONGS;
                    boolean hasOf = ofData != null && ofData.length >= ChunkTaskPayload.MIN_HEIGHTMAP_LONGS;
                    if (hasWs || hasOf) {
                        try {
                            if (hasWs) {
                                protoArray[idx].setHeightmap(Heightmap.Types.WORLD_SURFACE_WG, wsData);
                                protoArray[idx].setHeightmap(Heightmap.Types.WORLD_SURFACE, wsData);
                            }
                            if (hasOf) {
                                protoArray[idx].setHeightmap(Heightmap.Types.OCEAN_FLOOR_WG, ofData);
                                protoArray[idx].setHeightmap(Heightmap.Types.OCEAN_FLOOR, ofData);
                            }
                            injectedCount++;
                        } catch (Throwable e) {
                            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! neighborHm injection failed idx=" + idx + ": "
                                + e.getMessage());
                        }
                    }
                }
            }
            if (injectedCount > 0) {
                LordaTra.LOGGER.debug("[LordaTra/Worker] Neighbor heightmaps: {}/8 injectés + stone préfill (WS+OF) pour chunk ({},{}).",
                    injectedCount, cx, cz);
            }
        }
        chatStep(payload, "3×3 Step 5/6 — Génération noise des 9 chunks", 5);
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomeSource, settingsHolder);
        try {
            WorldOptions wo = new WorldOptions(payload.seed(), false, false);
            injectWorldOptionsDeep(generator, wo, 2);
        } catch (Throwable ignored) {}
        Climate.Sampler sampler = randomState.sampler();
        // Biomes are filled for all nine protos before any neighbour data is applied; a rebuilt
        // neighbour then replaces its proto as a whole.
        for (ProtoChunk proto : protoArray) {
            proto.fillBiomesFromNoise(biomeSource, sampler);
        }
        boolean[] neighborHas3D = new boolean[9];
        byte[][] ncd = payload.neighborChunkData();
        if (ncd != null) {
            int reconstructedCount = 0;
            for (int idx = 0; idx < 9; idx++) {
                // Slot 4 is skipped: the centre is always generated here and never taken from
                // neighbour data.
                if (idx != 4 && idx < ncd.length && ncd[idx] != null && ncd[idx].length != 0) {
                    try {
                        ProtoChunk reconstructed = ChunkDataSerializer.deserialize(ncd[idx], registryAccess);
                        // Inverse of the index formula: idx=7 gives dX = 7/3 - 1 = 1 and dZ = 7%3
                        // - 1 = 0, the chunk one step along +X.
                        int dX = idx / 3 - 1;
                        int dZ = idx % 3 - 1;
                        ChunkPos expectedPos = new ChunkPos(cx + dX, cz + dZ);
                        if (!reconstructed.getPos().equals(expectedPos)) {
                            LordaTra.LOGGER.warn("[LordaTra/Worker] neighborChunkData[{}] pos mismatch: got ({},{}) expected ({},{}) — scratch fallback.",
                                idx, reconstructed.getPos().x, reconstructed.getPos().z,
                                expectedPos.x, expectedPos.z);
                        } else {
                            protoArray[idx] = reconstructed;
                            neighborHas3D[idx] = true;
                            reconstructedCount++;
                        }
                    } catch (Throwable e) {
                        LordaTra.LOGGER.warn("[LordaTra/Worker] neighborChunkData[{}] deserialization failed (scratch fallback): {}",
                            idx, e.getMessage());
                    }
                }
            }
            if (reconstructedCount > 0) {
                LordaTra.LOGGER.debug("[LordaTra/Worker] Anti-seam: {}/8 voisins reconstruits depuis données 3D inter-worker pour chunk ({},{}).",
                    reconstructedCount, cx, cz);
            }
        }
        // Neighbours first, centre (index 4) last.
        int[] order = {0, 1, 2, 3, 5, 6, 7, 8, 4};
        // The order lists the neighbours 0 to 8 without 4, then 4, so the centre is filled after
        // all neighbour terrain exists.
        for (int idx : order) {
            if (neighborHas3D[idx]) {
                LordaTra.LOGGER.debug("[LordaTra/Worker] 3×3 idx={} — skip fillFromNoise (données 3D inter-worker injectées).",
                    idx);
            } else {
                runFillFromNoise(generator, randomState, structureManager, protoArray, idx);
            }
        }
        // Only the centre gets surface, carvers and heightmaps; the neighbours serve as
        // surrounding terrain.
        ProtoChunk centralProto = protoArray[4];
        try {
            BiomeSource captureBiomeSource = biomeSource;
            Climate.Sampler climateSampler = randomState.sampler();
            BiomeManager biomeManager = new BiomeManager((x, y, z) -> captureBiomeSource.getNoiseBiome(x, y, z,
                climateSampler), payload.seed());
            generator.buildSurface(centralProto, new WorldGenerationContext(generator, heightAccessor), randomState,
                structureManager, biomeManager, biomeRegistry, Blender.empty());
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 3×3 buildSurface OK");
        } catch (Throwable eSurf) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! 3×3 buildSurface FAILED (non-fatal): " + eSurf);
        }
        try {
            BiomeSource captureCarverBiome = biomeSource;
            Climate.Sampler carverSampler = randomState.sampler();
            BiomeManager carverManager = new BiomeManager((x, y, z) -> captureCarverBiome.getNoiseBiome(x, y, z,
                carverSampler), payload.seed());
            // Receives the nine-slot array so that carving in the centre has the neighbour chunks
            // available.
            ClientCarverRegion carverRegion = ClientCarverRegion.create(centralProto, registryAccess, biomeHolder,
                payload.seed(), protoArray);
            generator.applyCarvers(carverRegion, payload.seed(), randomState, carverManager, structureManager,
                centralProto, GenerationStep.Carving.AIR);
            generator.applyCarvers(carverRegion, payload.seed(), randomState, carverManager, structureManager,
                centralProto, GenerationStep.Carving.LIQUID);
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 3×3 applyCarvers OK (3×3 mode — voisins accessibles)");
        } catch (Throwable eCarver) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! 3×3 applyCarvers FAILED (non-fatal): " + eCarver);
        }
        try {
            Heightmap.primeHeightmaps(centralProto,
                EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.WORLD_SURFACE_WG,
                    Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.OCEAN_FLOOR_WG,
                    Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
        } catch (Throwable ignored) {}
        chatStep(payload, "3×3 Step 6/6 — Sérialisation chunk central", 6);
        // Not wrapped in a try: a serialization failure propagates to generate and triggers the
        // stone fallback.
        byte[] data = ChunkDataSerializer.serialize(centralProto);
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! 3×3 DONE — chunk central (" + cx + "," + cz + ") "
            + data.length + " bytes en " + (System.currentTimeMillis() - start) + "ms");
        LordaTra.LOGGER.debug("[LordaTra] ▶ CLIENT 3×3  chunk ({},{}) généré en {}ms — {} bytes.",
            cx, cz, System.currentTimeMillis() - start, data.length);
        return data;
    }

    /** Generates a single chunk without neighbours, step by step. */
    private static byte[] doGenerateSingle(ChunkTaskPayload payload, long start) throws Exception {
        // Nine progress steps, matching totalSteps=9 in generate; the steps numbered 10 and 11
        // below appear only in the logs.
        chatStep(payload, "Step 1/9 — RegistryAccess...", 1);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            // Thrown before any progress beyond step 1; generate catches it and falls back to a
            // stone chunk, which then needs a connection as well.
            throw new IllegalStateException("No server connection — cannot generate chunk.");
        }
        RegistryAccess registryAccess = connection.registryAccess();
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 1 OK");
        LordaTra.LOGGER.debug("[LordaTra/Worker] Step 1 OK — RegistryAccess obtained.");
        chatStep(payload, "Step 2/9 — NoiseSettings bundle (embedded NBT)", 2);
        NoiseGenBundle bundle = getThreadLocalBundle(payload);
        Holder<NoiseGeneratorSettings> settingsHolder = bundle.settingsHolder();
        NoiseGeneratorSettings settings = settingsHolder.value();
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 2 OK — settings from embedded NBT, minY="
            + settings.noiseSettings().minY());
        LordaTra.LOGGER.debug("[LordaTra/Worker] Step 2 OK — NoiseGeneratorSettings deserialized from payload.");
        chatStep(payload, "Step 3/9 — RandomState seed=" + payload.seed(), 3);
        RandomState randomState;
        // RandomState failures are reported with the top two stack frames to chat and log, then
        // rethrown so generate falls back to stone.
        try {
            randomState = RandomState.create(settings, bundle.noiseGetter(), payload.seed());
        } catch (Throwable e3) {
            e3.printStackTrace();
            StackTraceElement[] stack = e3.getStackTrace();
            // frame0 holds class, method and line, and frame1 only method and line; '?' is used
            // when the stack has too few frames.
            String frame0 = stack.length > 0
                ? stack[0].getClassName() + "." + stack[0].getMethodName() + ":" + stack[0].getLineNumber() : "?";
            String frame1 = stack.length > 1 ? stack[1].getMethodName() + ":" + stack[1].getLineNumber() : "?";
            String diagMsg = e3.getClass().getSimpleName() + " at " + frame0 + " (via " + frame1 + ")";
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step3 CRASH: " + diagMsg);
            Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.literal("\u00a7c[LordaTra] Step3 crash: " + diagMsg), false);
                }
            });
            throw new RuntimeException("Step3 RandomState.create failed — " + diagMsg, e3);
        }
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 3 OK");
        LordaTra.LOGGER.debug("[LordaTra/Worker] Step 3 OK — RandomState built (seed={}).", payload.seed());
        chatStep(payload, "Step 4/9 — BiomeSource reconstruction", 4);
        Registry<Biome> biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);
        Holder<Biome> biomeHolder;
        // Unlike the block paths, an unknown biome key is logged with its message before falling
        // back to plains.
        try {
            ResourceKey<Biome> rk = ResourceKey.create(Registries.BIOME, payload.biomeKey());
            biomeHolder = biomeRegistry.getHolderOrThrow(rk);
        } catch (Throwable eBiome) {
            LordaTra.LOGGER.warn("[LordaTra/Worker] Biome {} introuvable — fallback PLAINS: {}", payload.biomeKey(),
                eBiome.getMessage());
            biomeHolder = biomeRegistry.getHolderOrThrow(Biomes.PLAINS);
        }
        BiomeSource biomeSource = null;
        if (bundle.biomeSourceTag().isPresent()) {
            try {
                RegistryOps<Tag> biomeOps = registryAccess.createSerializationContext(NbtOps.INSTANCE);
                DataResult<BiomeSource> parseResult = decodeBiomeSource(biomeOps, bundle.biomeSourceTag().get());
                if (parseResult.isSuccess()) {
                    biomeSource = parseResult.getOrThrow();
                    LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 4 OK — real BiomeSource: "
                        + biomeSource.getClass().getSimpleName() + " ("
                        + biomeSource.possibleBiomes().size() + " biomes)");
                    LordaTra.LOGGER.info("[LordaTra/Worker] Step 4 OK — BiomeSource réelle: {} ({} biomes).",
                        biomeSource.getClass().getSimpleName(), biomeSource.possibleBiomes().size());
                } else {
                    String errMsg = parseResult.error().map(DataResult.Error::message).orElse("(aucun message)");
                    LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 4 DECODE PARTIAL/ERROR: " + errMsg);
                    LordaTra.LOGGER.error("[LordaTra/Worker] Step 4 ERREUR décodage BiomeSource — DataResult: {}. Vérifiez que le mod biome est installé CÔTÉ CLIENT aussi. Fallback FixedBiomeSource({}).",
                        errMsg, payload.biomeKey());
                }
            } catch (Throwable eBioSrc) {
                LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 4 EXCEPTION: " + eBioSrc.getClass().getSimpleName()
                    + ": " + eBioSrc.getMessage());
                eBioSrc.printStackTrace();
                LordaTra.LOGGER.error("[LordaTra/Worker] Step 4 EXCEPTION lors du décodage BiomeSource: {}",
                    eBioSrc.getMessage(), eBioSrc);
            }
        } else {
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 4 — pas de biomeSourceTag dans le bundle (serveur v0.3.4 ou antérieur)");
            LordaTra.LOGGER.warn("[LordaTra/Worker] Step 4 — bundle sans biomeSource tag (serveur ancien?). Fallback FixedBiomeSource({}).",
                payload.biomeKey());
        }
        if (biomeSource == null) {
            biomeSource = new FixedBiomeSource(biomeHolder);
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 4 FALLBACK — FixedBiomeSource(" + payload.biomeKey()
                + ")");
            LordaTra.LOGGER.warn("[LordaTra/Worker] Step 4 FALLBACK — FixedBiomeSource({}). Surface et carvers utiliseront le biome central uniquement.",
                payload.biomeKey());
        }
        chatStep(payload, "Step 5/9 — StructureManager", 5);
        // Holds the factory's manager, or null when the factory throws; this value is passed to
        // every later generator call in this method.
        StructureManager emptyStructureManager = null;
        try {
            emptyStructureManager = ClientStructureManagerFactory.get();
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 5 OK — sm=" + emptyStructureManager);
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 5 WARN — StructureManager failed, continuing with null: "
                + t);
        }
        LordaTra.LOGGER.debug("[LordaTra/Worker] Step 5 — StructureManager: {}", emptyStructureManager);
        chatStep(payload, "Step 6/9 — LevelHeightAccessor", 6);
        int minY = settings.noiseSettings().minY();
        int height = settings.noiseSettings().height();
        LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(minY, height);
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 6 OK — minY=" + minY + " height=" + height);
        LordaTra.LOGGER.debug("[LordaTra/Worker] Step 6 OK — minY={} height={}.", minY, height);
        chatStep(payload, "Step 7/9 — ProtoChunk", 7);
        ChunkPos pos = new ChunkPos(payload.chunkX(), payload.chunkZ());
        // The ProtoChunk gets the biome registry and the height range from the noise settings; the
        // last argument is the optional blending data, passed as null.
        ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, heightAccessor, biomeRegistry, null);
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 7 OK — pos=" + pos);
        LordaTra.LOGGER.debug("[LordaTra/Worker] Step 7 OK — ProtoChunk at {}.", pos);
        chatStep(payload, "Step 8/9 — NoiseBasedChunkGenerator", 8);
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomeSource, settingsHolder);
        try {
            WorldOptions wo = new WorldOptions(payload.seed(), false, false);
            // Same reflective WorldOptions injection as the other paths; a failure is logged and
            // generation continues.
            injectWorldOptionsDeep(generator, wo, 2);
        } catch (Throwable eWo) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 8 — WorldOptions inject FAILED (non-fatal): " + eWo);
        }
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 8 OK");
        LordaTra.LOGGER.debug("[LordaTra/Worker] Step 8 OK — generator instantiated.");
        chatStep(payload, "Step 9/9 — fillBiomesFromNoise (direct)", 9);
        LordaTra.LOGGER.info("[LordaTra/Worker] Step 9 — fillBiomesFromNoise direct…");
        long t9 = System.currentTimeMillis();
        ChunkAccess afterBiomes;
        // Direct path: biomes are filled on this thread with the RandomState sampler, and the same
        // proto becomes afterBiomes.
        try {
            Climate.Sampler sampler = randomState.sampler();
            proto.fillBiomesFromNoise(biomeSource, sampler);
            afterBiomes = proto;
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 9 OK (direct) — " + (System.currentTimeMillis() - t9)
                + "ms");
        } catch (Throwable e9) {
            Throwable root9 = e9;
            while (root9.getCause() != null) root9 = root9.getCause();
            // The deepest cause is shown, e.g. a RuntimeException wrapping an NPE is reported as
            // the NPE.
            String diag9 = root9.getClass().getSimpleName() + ": " + root9.getMessage();
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 9 FAILED (direct): " + diag9);
            e9.printStackTrace();
            Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.literal("\u00a7c[LordaTra] Step9 root cause: " + diag9),
                        false);
                }
            });
            // Retry through the generator's async biome pass.
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 9 — retrying via generator.createBiomes…");
            try {
                // Second attempt through the generator's own biome pass, waiting at most
                // BIOMES_TIMEOUT_MS (5 s); if it fails too, both diagnostics go into the thrown
                // exception.
                afterBiomes = generator.createBiomes(randomState, Blender.empty(), emptyStructureManager, proto)
                    .get(BIOMES_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 9 OK (async fallback) — "
                    + (System.currentTimeMillis() - t9) + "ms");
            } catch (Throwable e9b) {
                Throwable root9b = e9b;
                while (root9b.getCause() != null) root9b = root9b.getCause();
                String diag9b = root9b.getClass().getSimpleName() + ": " + root9b.getMessage();
                LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 9 FAILED (async fallback too): " + diag9b);
                e9b.printStackTrace();
                Minecraft.getInstance().execute(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.player != null) {
                        mc.player.displayClientMessage(Component.literal("\u00a7c[LordaTra] Step9 async fallback: "
                            + diag9b), false);
                    }
                });
                throw new RuntimeException("Step9 both paths failed — direct=" + diag9 + " async=" + diag9b, e9b);
            }
        }
        LordaTra.LOGGER.info("[LordaTra/Worker] Step 9 OK — fillBiomesFromNoise in {}ms.",
            System.currentTimeMillis() - t9);
        if (!LordaTraConfig.get().isSilentChat()) {
            Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.literal("\u00a7b[OmniGen] \ud83d\udee0 Début du remplissage (Noise) pour ("
                        + payload.chunkX() + "," + payload.chunkZ() + ")..."), false);
                }
            });
        }
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 10 — fillFromNoise (sm=" + emptyStructureManager + ")");
        LordaTra.LOGGER.info("[LordaTra/Worker] Step 10 — calling fillFromNoise…");
        long t10 = System.currentTimeMillis();
        ChunkAccess afterNoise;
        try {
            // The noise fill runs on the biome-filled chunk; the generator returns a future that
            // completes with the filled chunk.
            CompletableFuture<ChunkAccess> noiseFut10 = generator.fillFromNoise(Blender.empty(), randomState,
                emptyStructureManager, afterBiomes);
            ChunkAccess[] res10 = new ChunkAccess[1];
            Throwable[] err10 = new Throwable[1];
            ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                @Override
                public boolean block() throws InterruptedException {
                    try {
                        res10[0] = noiseFut10.get(NOISE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (Throwable t) {
                        err10[0] = t;
                    }
                    return true;
                }

                @Override
                public boolean isReleasable() {
                    // Unlike runFillFromNoise, releasability depends on the holders, which start
                    // null, so block() always runs at least once and a result is captured even
                    // from an already finished future.
                    return res10[0] != null || err10[0] != null;
                }
            });
            if (err10[0] != null) {
                // A TimeoutException from get() is an Exception and is rethrown as is, which lets
                // the TimeoutException catch below recognise it; other Throwables are wrapped in
                // RuntimeException.
                throw err10[0] instanceof Exception ? (Exception) err10[0] : new RuntimeException(err10[0]);
            }
            afterNoise = res10[0];
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 10 OK — " + (System.currentTimeMillis() - t10) + "ms");
        } catch (TimeoutException e) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 10 TIMEOUT after " + NOISE_TIMEOUT_MS + "ms");
            // Rethrown with the chunk position and the timeout value so the fallback log in
            // generate shows which chunk stalled.
            throw new TimeoutException(String.format("fillFromNoise timed out after %dms for chunk (%d,%d)",
                NOISE_TIMEOUT_MS, payload.chunkX(), payload.chunkZ()));
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause instanceof ExecutionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            // Any cause other than an NPE aborts the pipeline with the root cause in chat and log;
            // an NPE alone is tolerated.
            if (!(cause instanceof NullPointerException)) {
                Throwable root10 = cause;
                while (root10.getCause() != null) root10 = root10.getCause();
                String diag10 = root10.getClass().getSimpleName() + ": " + root10.getMessage();
                LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 10 FAILED root=" + diag10);
                e.printStackTrace();
                LordaTra.LOGGER.error("[LordaTra/Worker] Step 10 FAILED: {}", diag10, e);
                Minecraft.getInstance().execute(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.player != null) {
                        mc.player.displayClientMessage(Component.literal("\u00a7c[LordaTra] Step10 root cause: " + diag10),
                            false);
                    }
                });
                throw new RuntimeException("fillFromNoise failed: " + diag10, e);
            }
            // An NPE keeps the biomes-only chunk.
            String npeMsg = cause.getMessage();
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 10 NPE (Beardifier/SM null) — terrain vide, biomes ok: "
                + npeMsg);
            cause.printStackTrace();
            LordaTra.LOGGER.warn("[LordaTra/Worker] Step 10 NPE — biomes-only chunk: {}", cause.toString());
            if (!LordaTraConfig.get().isSilentChat()) {
                Minecraft.getInstance().execute(() -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.player != null) {
                        mc.player.displayClientMessage(Component.literal("\u00a7e[LordaTra] Step10 NPE (biomes-only fallback): "
                            + npeMsg), false);
                    }
                });
            }
            // NPE case: continues with the chunk that only has biomes, so surface, carvers and
            // heightmaps run on a chunk with no noise terrain.
            afterNoise = afterBiomes;
        }
        LordaTra.LOGGER.info("[LordaTra/Worker] Step 10 OK — fillFromNoise done in {}ms.",
            System.currentTimeMillis() - t10);
        try {
            BiomeSource captureBiomeSource = biomeSource;
            Climate.Sampler climateSampler = randomState.sampler();
            BiomeManager biomeManager = new BiomeManager((x, y, z) -> captureBiomeSource.getNoiseBiome(x, y, z,
                climateSampler), payload.seed());
            // Surface failures are non-fatal; the chunk then keeps the bare blocks from the noise
            // fill.
            generator.buildSurface(afterNoise, new WorldGenerationContext(generator, heightAccessor), randomState,
                emptyStructureManager, biomeManager, biomeRegistry, Blender.empty());
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 10b buildSurface OK");
            LordaTra.LOGGER.info("[LordaTra/Worker] Step 10b OK — grass/dirt/sand surface applied.");
            chatDev("\u00a72[LordaTra] ✔ Surface (" + payload.chunkX() + "," + payload.chunkZ() + ")");
        } catch (Throwable eSurf) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 10b buildSurface FAILED (non-fatal): " + eSurf);
            eSurf.printStackTrace();
            LordaTra.LOGGER.warn("[LordaTra/Worker] buildSurface failed — terrain will appear grey: {}",
                eSurf.toString(), eSurf);
            chatDev("\u00a7e[LordaTra] WARN buildSurface: " + eSurf.getClass().getSimpleName() + ": "
                + eSurf.getMessage());
        }
        // Carvers need a ProtoChunk; if fillFromNoise returned another ChunkAccess type this step
        // is skipped and the serialization check below throws.
        if (afterNoise instanceof ProtoChunk protoForCarvers) {
            try {
                BiomeSource captureCarverBiome = biomeSource;
                Climate.Sampler carverSampler = randomState.sampler();
                BiomeManager carverManager = new BiomeManager((x, y, z) -> captureCarverBiome.getNoiseBiome(x, y, z,
                    carverSampler), payload.seed());
                // No neighbour array is passed here, so the carver region is created from this
                // single chunk only.
                ClientCarverRegion carverRegion = ClientCarverRegion.create(protoForCarvers, registryAccess,
                    biomeHolder, payload.seed());
                long tCarver = System.currentTimeMillis();
                generator.applyCarvers(carverRegion, payload.seed(), randomState, carverManager, emptyStructureManager,
                    protoForCarvers, GenerationStep.Carving.AIR);
                generator.applyCarvers(carverRegion, payload.seed(), randomState, carverManager, emptyStructureManager,
                    protoForCarvers, GenerationStep.Carving.LIQUID);
                long elapsedCarver = System.currentTimeMillis() - tCarver;
                LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 10b-bis applyCarvers OK — " + elapsedCarver
                    + "ms");
                LordaTra.LOGGER.info("[LordaTra/Worker] Step 10b-bis OK — carvers (AIR+LIQUID) en {}ms.",
                    elapsedCarver);
                chatDev("\u00a72[LordaTra] ✔ Grottes (" + payload.chunkX() + "," + payload.chunkZ() + ") en "
                    + elapsedCarver + "ms");
            } catch (Throwable eCarver) {
                LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Step 10b-bis applyCarvers FAILED (non-fatal): " + eCarver);
                eCarver.printStackTrace();
                LordaTra.LOGGER.warn("[LordaTra/Worker] applyCarvers failed — chunk sans grottes carver: {}",
                    eCarver.toString(), eCarver);
                chatDev("\u00a7e[LordaTra] WARN carvers: " + eCarver.getClass().getSimpleName() + ": "
                    + eCarver.getMessage());
            }
        }
        LordaTra.LOGGER.debug("[LordaTra/Worker] Step 10c skipped — décoration déléguée au serveur.");
        try {
            // All six heightmap types, including the worldgen variants, are primed from the final
            // blocks after carving.
            Heightmap.primeHeightmaps(afterNoise,
                EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.WORLD_SURFACE_WG,
                    Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.OCEAN_FLOOR_WG,
                    Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Heightmaps OK (incl. WG variants)");
        } catch (Throwable e) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! Heightmap priming FAILED (non-fatal): " + e);
        }
        // Only a ProtoChunk is serialized; any other chunk type ends in the IllegalStateException
        // below, which generate turns into a stone fallback.
        if (afterNoise instanceof ProtoChunk result) {
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 11 — serializing");
            LordaTra.LOGGER.info("[LordaTra/Worker] Step 11 — serializing…");
            byte[] data = ChunkDataSerializer.serialize(result);
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! Step 11 OK — " + data.length + " bytes");
            LordaTra.LOGGER.info("[LordaTra] ▶ CLIENT   chunk ({},{}) généré en {}ms — {} bytes.",
                payload.chunkX(), payload.chunkZ(), System.currentTimeMillis() - start, data.length);
            return data;
        }
        throw new IllegalStateException("fillFromNoise did not return a ProtoChunk — got: "
            + afterNoise.getClass().getName());
    }

    /** Stone-filled fallback chunk up to y=64 for the payload's chunk, with heightmaps. */
    private static byte[] generateStoneChunk(ChunkTaskPayload payload) throws Exception {
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! generateStoneChunk() for (" + payload.chunkX() + ","
            + payload.chunkZ() + ")");
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            // Unlike generateStoneChunkAt, a missing connection throws here; generate catches it
            // and returns an empty array.
            throw new IllegalStateException("No connection for stone fallback.");
        }
        RegistryAccess registryAccess = connection.registryAccess();
        NoiseGenBundle bundle = getThreadLocalBundle(payload);
        NoiseGeneratorSettings settings = bundle.settingsHolder().value();
        int minY = settings.noiseSettings().minY();
        int height = settings.noiseSettings().height();
        LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(minY, height);
        Registry<Biome> biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);
        ChunkPos pos = new ChunkPos(payload.chunkX(), payload.chunkZ());
        ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, heightAccessor, biomeRegistry, null);
        // Same fill-height rule as generateStoneChunkAt: e.g. minY=0 and height=256 give
        // fillTop=64, so y from 0 to 63 becomes stone.
        int fillTop = Math.min(64, minY + height);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minY; y < fillTop; y++) {
                    try {
                        proto.setBlockState(new BlockPos(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z),
                            Blocks.STONE.defaultBlockState(), false);
                    } catch (Throwable ignored) {}
                }
            }
        }
        try {
            // Only the four non-worldgen heightmap types are primed here; a failure is ignored and
            // serialization still runs.
            Heightmap.primeHeightmaps(proto,
                EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
                    Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
        } catch (Throwable ignored) {}
        byte[] data = ChunkDataSerializer.serialize(proto);
        LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! generateStoneChunk() OK — " + data.length + " bytes");
        return data;
    }

    /**
     * Sets every null {@link WorldOptions} field reachable from {@code obj} (walking
     * net.minecraft / net.neoforged fields up to {@code depth} levels) to {@code wo}.
     */
    private static void injectWorldOptionsDeep(Object obj, WorldOptions wo, int depth) {
        // Negative depth ends the recursion, and a null value, such as an unset field, is skipped.
        if (obj == null || depth < 0) {
            return;
        }
        // Walks every class from the runtime type up to, but not including, Object, so fields
        // declared in superclasses are covered; static fields are visited as well, since
        // getDeclaredFields returns them.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    // setAccessible can throw under module access rules; the per-field catch skips
                    // such a field and carries on with the rest.
                    f.setAccessible(true);
                    if (f.getType() == WorldOptions.class) {
                        // Only null fields are set: a WorldOptions that is already present keeps
                        // its value.
                        if (f.get(obj) == null) {
                            f.set(obj, wo);
                            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! WorldOptions injected → "
                                + c.getSimpleName() + "." + f.getName());
                        }
                    } else if (depth > 0 && !f.getType().isPrimitive() && !f.getType().isArray()) {
                        // Descent is limited to fields whose declared type is in net.minecraft or
                        // net.neoforged packages; with depth 2 the generator's fields are visited,
                        // then their fields, and at depth 0 only WorldOptions fields are set.
                        String tn = f.getType().getName();
                        if (tn.startsWith("net.minecraft") || tn.startsWith("net.neoforged")) {
                            // Recursion follows the field's current value, so its runtime class
                            // decides which fields are examined next; the depth limit also bounds
                            // reference cycles between objects.
                            injectWorldOptionsDeep(f.get(obj), wo, depth - 1);
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    private static Field findFieldByType(Class<?> clazz, Class<?> fieldType) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == fieldType) {
                    return f;
                }
            }
        }
        throw new NoSuchFieldException("No field of type " + fieldType.getName() + " found in class hierarchy of "
            + clazz.getName() + " — fields present: " + Arrays.stream(clazz.getDeclaredFields())
                .map(f -> f.getType().getSimpleName() + " " + f.getName()).collect(Collectors.joining(", ")));
    }

    /**
     * Per-thread bundle copies, keyed by {@code "<noiseKey>:<bundleVersion>@<seed>"}.
     * Each thread deserializes its own settings/noise structures; only the biome-source
     * tag is shared through {@link #BUNDLE_CACHE}.
     */
    private static final ThreadLocal<HashMap<String, NoiseGenBundle>> THREAD_LOCAL_BUNDLES =
        ThreadLocal.withInitial(HashMap::new);

    /**
     * Returns the current thread's {@link NoiseGenBundle}, deserializing it lazily on
     * the first call. Returns {@code null} if the bundle cannot be deserialized.
     */
    private static NoiseGenBundle getThreadLocalBundle(ChunkTaskPayload payload) {
        // Callers receive null on a deserialization failure and an exception on an unresolvable
        // sentinel; the generation paths use the result without a null check.
        ResourceLocation noiseKey = payload.noiseSettingsKey();
        byte[]           nbtBytes = payload.noiseSettingsNbt();

        // Sentinel: the server withheld the bundle. Look for any shared-cache entry for
        // this noiseKey, preferring this thread's copy for the same seed.
        if (nbtBytes != null && nbtBytes.length == 1 && nbtBytes[0] == 0x01) {
            // Sentinel: a one-byte payload equal to 0x01 carries no bundle bytes, so a bundle for
            // this noise key must already be in the shared cache.
            String prefix = noiseKey.toString() + ":";
            // The first shared entry with the key prefix, in map iteration order, counts as the
            // hit; when several versions are cached, iteration order decides which one is found.
            for (Map.Entry<String, NoiseGenBundle> entry : BUNDLE_CACHE.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    HashMap<String, NoiseGenBundle> tlMap = THREAD_LOCAL_BUNDLES.get();
                    String seedSuffix = "@" + payload.seed();
                    // With a shared hit, this thread's own copy for the same seed is preferred,
                    // e.g. the key minecraft:overworld:9@42 for seed 42.
                    for (Map.Entry<String, NoiseGenBundle> tlEntry : tlMap.entrySet()) {
                        if (tlEntry.getKey().startsWith(prefix)
                                && tlEntry.getKey().endsWith(seedSuffix)) {
                            LordaTra.LOGGER.debug(
                                "[LordaTra/Worker] Bundle-once sentinel → TL cache HIT pour key={}.",
                                tlEntry.getKey());
                            return tlEntry.getValue();
                        }
                    }
                    LordaTra.LOGGER.debug(
                        "[LordaTra/Worker] Bundle-once sentinel → shared cache HIT (TL miss) pour key={}.",
                        entry.getKey());
                    // Otherwise the shared bundle is returned as is, so its settings and noise
                    // lookup objects are used by this thread as well.
                    return entry.getValue();
                }
            }
            // Throws rather than returning null, so a sentinel that arrives before any full bundle
            // surfaces as an exception.
            throw new IllegalStateException(
                "Bundle-once sentinel reçu mais caches vides pour noiseKey=" + noiseKey
                + " — reconnect race ou premier bundle pas encore reçu. Fallback vanilla.");
        }

        // Extract bundle version; treat as version 0 if it can't be parsed.
        int bundleVersion = 0;
        // Version 0 when the bytes can't be read or lack bundle_version; e.g. a null array fails
        // here and continues with version 0.
        try {
            CompoundTag probe = readBundleRoot(nbtBytes);
            if (probe.contains("bundle_version")) bundleVersion = probe.getInt("bundle_version");
        } catch (Throwable ignored) {}

        // The thread-local key adds the seed, so different seeds on one thread get separate
        // entries.
        String tlKey = bundleCacheKey(noiseKey, bundleVersion) + "@" + payload.seed();
        HashMap<String, NoiseGenBundle> tlMap = THREAD_LOCAL_BUNDLES.get();

        // Hot path: thread-local hit.
        NoiseGenBundle tlBundle = tlMap.get(tlKey);
        if (tlBundle != null) return tlBundle;

        // The shared key omits the seed, so a failure mark below applies to every seed for this
        // key and version.
        String sharedKey = bundleCacheKey(noiseKey, bundleVersion);

        // This bundle already failed to deserialize: don't retry.
        if (BUNDLE_FAILED.contains(sharedKey)) {
            return null;
        }

        // The shared cache only contributes the biomeSourceTag; settings and noise
        // getter are deserialized per thread.
        NoiseGenBundle shared = BUNDLE_CACHE.get(sharedKey);
        // Only the biome-source tag is taken from the shared entry; settings and noise lookup are
        // deserialized again for this thread.
        Optional<Tag> biomeTag = shared != null ? shared.biomeSourceTag() : Optional.empty();

        // On failure, mark the bundle as failed (warning only the first time) and return null.
        NoiseGenBundle fresh;
        try {
            // Null or empty bytes throw IllegalArgumentException in deserializeBundle and are
            // marked as failed like any other decode error.
            fresh = deserializeBundle(nbtBytes, noiseKey);
        } catch (Throwable t) {
            // add returns true only for the first thread to mark this key, so the warning is
            // logged once until clearBundleCache clears the marks.
            if (BUNDLE_FAILED.add(sharedKey)) {
                LordaTra.LOGGER.warn(
                    "[LordaTra/Worker] Bundle de bruit non désérialisable (worldgen incompatible, ex. Tectonic) \u2192 pr\u00e9gen LOD CLIENT d\u00e9sactiv\u00e9e pour ce monde. L'horizon LOD viendra de la pr\u00e9gen SERVEUR. Cause: {}",
                    t.toString());
            }
            return null;
        }
        // The shared biome tag takes precedence over the freshly decoded one when present.
        NoiseGenBundle threadOwned = new NoiseGenBundle(
            fresh.settingsHolder(),
            fresh.noiseGetter(),
            biomeTag.isPresent() ? biomeTag : fresh.biomeSourceTag());

        // Promote into the shared cache only if absent and complete, as in getOrDeserializeBundle.
        if (shared == null && threadOwned.hasBiomeSource() && bundleVersion >= REQUIRED_BUNDLE_VERSION) {
            // Promoted only with a biome-source tag and a version of at least
            // REQUIRED_BUNDLE_VERSION (9); putIfAbsent keeps the first entry when two threads
            // race.
            BUNDLE_CACHE.putIfAbsent(sharedKey, threadOwned);
        }

        // Stored per thread and per seed; the entry stays until clearBundleCache runs on this same
        // thread.
        tlMap.put(tlKey, threadOwned);
        LordaTra.LOGGER.info(
            "[LordaTra/Worker] Thread-local bundle created: key={} thread={}", tlKey, Thread.currentThread().getName());
        return threadOwned;
    }

    /**
     * Reads the bundle root CompoundTag, trying gzip-compressed NBT first and raw
     * NBT as a fallback.
     */
    private static CompoundTag readBundleRoot(byte[] nbtBytes) throws IOException {
        try {
            // Gzip-compressed NBT is tried first, with no limit on the memory the reader may
            // account.
            return NbtIo.readCompressed(new ByteArrayInputStream(nbtBytes), NbtAccounter.unlimitedHeap());
        } catch (Throwable gzipFail) {
            // Any gzip failure falls back to reading uncompressed NBT from the same bytes; if that
            // also fails, the IOException propagates to the caller.
            return NbtIo.read(new DataInputStream(new ByteArrayInputStream(nbtBytes)));
        }
    }

    /**
     * Deserializes a saved NBT bundle into live Minecraft structures: inline noise
     * parameters into a mini-registry, NoiseGeneratorSettings (with an optional
     * separately-encoded NoiseRouter), then rebinds the router's noises to the registry.
     *
     * @throws RuntimeException wrapping the original exception if ANY step fails.
     */
    private static NoiseGenBundle deserializeBundle(byte[] nbtBytes, ResourceLocation keyForLogging) {
        // Null or empty input is rejected before any parsing, with the key in the message for the
        // logs.
        if (nbtBytes == null || nbtBytes.length == 0) {
            throw new IllegalArgumentException(
                "noiseSettingsNbt is empty for key=" + keyForLogging
                + " — server serialization failed.");
        }

        try {
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! deserializeBundle — " + nbtBytes.length
                + " bytes, key=" + keyForLogging);

            CompoundTag root;
            root = readBundleRoot(nbtBytes);
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! NBT root keys: " + root.getAllKeys());

            // ── Pass 1: reconstruct a MappedRegistry from the inline "noises" map ───
            WritableRegistry<NormalNoise.NoiseParameters> noiseReg =
                new MappedRegistry<>(Registries.NOISE, Lifecycle.stable());

            // Pass 1: each entry of the noises compound is decoded with the direct NoiseParameters
            // codec and registered under its key; a bad key or value throws and aborts the whole
            // bundle.
            if (root.contains("noises")) {
                CompoundTag noisesTag = root.getCompound("noises");
                for (String keyStr : noisesTag.getAllKeys()) {
                    Tag   entry   = noisesTag.get(keyStr);
                    var   params  = NormalNoise.NoiseParameters.DIRECT_CODEC
                        .parse(NbtOps.INSTANCE, entry)
                        .getOrThrow(msg -> new IllegalStateException(
                            "NoiseParameters decode failed for " + keyStr + ": " + msg));
                    // Keys are parsed as full resource locations such as minecraft:temperature; a
                    // malformed key throws and is reported through the outer catch.
                    ResourceKey<NormalNoise.NoiseParameters> rk =
                        ResourceKey.create(Registries.NOISE, ResourceLocation.parse(keyStr));
                    noiseReg.register(rk, params, RegistrationInfo.BUILT_IN);
                }
            }
            // Freezing binds the registered holders, so getHolder and getHolderOrThrow can hand
            // out references in Pass 3 and in the noise lookup.
            Registry<NormalNoise.NoiseParameters> frozenNoise = noiseReg.freeze();
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! PASS1 OK — " + frozenNoise.size() + " noise entries");

            // ── Pass 2: decode NoiseGeneratorSettings via DIRECT_CODEC ────────────
            // root["settings"] may wrap the payload as {"v": ...}; unwrap that layer.
            // Without a "settings" key, the root itself is decoded.
            Tag settingsTag = root.contains("settings") ? root.get("settings") : root;
            // A compound with exactly one key v is treated as a wrapper: {v: {...}} decodes the
            // inner compound, while a compound holding v plus other keys is decoded as it is.
            if (settingsTag instanceof CompoundTag sc
                    && sc.contains("v") && sc.getAllKeys().size() == 1) {
                settingsTag = sc.get("v");
            }
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! PASS2 — settings tag type="
                + settingsTag.getClass().getSimpleName()
                + " root has noise_router=" + root.contains("noise_router"));
            NoiseGeneratorSettings s;
            // Plain NbtOps carries no registry lookup, so noise references inside the settings
            // decode as inline values; Pass 3 rebinds those to the mini-registry.
            DataResult<NoiseGeneratorSettings> pass2Result =
                NoiseGeneratorSettings.DIRECT_CODEC.parse(NbtOps.INSTANCE, settingsTag);
            if (pass2Result.isError()) {
                String err = pass2Result.error().map(DataResult.Error::message).orElse("?");
                LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! PASS2 ERROR: " + err);
                LordaTra.LOGGER.error("[LordaTra/Worker] PASS2 DIRECT_CODEC error: {}", err);
            }
            // A decode error throws here, after being logged above, and aborts the whole bundle.
            s = pass2Result.getOrThrow(
                msg -> new IllegalStateException("DIRECT_CODEC decode failed: " + msg));
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! PASS2 OK — settings decoded, minY=" + s.noiseSettings().minY());

            // ── Pass 2b: rebuild the NoiseRouter from the separate "noise_router" tag ──
            // Each router component is decoded with DensityFunction.DIRECT_CODEC; a component
            // that is missing or fails to decode keeps the value from the Pass 2 router.
            if (root.contains("noise_router") && root.get("noise_router") instanceof CompoundTag inlinedRouterTag) {
                LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! PASS2b — noise_router séparé trouvé, "
                    + inlinedRouterTag.getAllKeys().size() + " clés: " + inlinedRouterTag.getAllKeys());
                try {
                    NoiseRouter currentRouter = s.noiseRouter();
                    // NoiseRouter is a record; its components come back in declaration order,
                    // which matches the canonical constructor's parameter order used below.
                    RecordComponent[] routerComponents = currentRouter.getClass().getRecordComponents();
                    if (routerComponents == null || routerComponents.length == 0) {
                        throw new IllegalStateException("PASS2b: NoiseRouter n'est pas un record Java.");
                    }
                    Class<?>[] paramTypes = new Class<?>[routerComponents.length];
                    Object[] ctorArgs = new Object[routerComponents.length];
                    int decodedOk = 0, decodedFb = 0;
                    for (int i = 0; i < routerComponents.length; i++) {
                        RecordComponent rc = routerComponents[i];
                        paramTypes[i] = rc.getType();
                        String javaName = rc.getName();
                        // camelCase component name → snake_case key, with a few explicit exceptions.
                        String jsonKey;
                        switch (javaName) {
                            case "barrierNoise": jsonKey = "barrier"; break;
                            case "fluidLevelFloodednessNoise": jsonKey = "fluid_level_floodedness"; break;
                            case "fluidLevelSpreadNoise": jsonKey = "fluid_level_spread"; break;
                            case "lavaNoise":    jsonKey = "lava"; break;
                            // The default converts camelCase to snake_case, e.g. finalDensity
                            // becomes final_density and initialDensityWithoutJaggedness becomes
                            // initial_density_without_jaggedness; the four names above use keys
                            // that don't follow that rule.
                            default: jsonKey = javaName.replaceAll("([A-Z])", "_$1").toLowerCase(); break;
                        }
                        if (inlinedRouterTag.contains(jsonKey)) {
                            Tag dfTag = inlinedRouterTag.get(jsonKey);
                            DataResult<DensityFunction> decodeResult =
                                DensityFunction.DIRECT_CODEC.parse(NbtOps.INSTANCE, dfTag);
                            if (decodeResult.isSuccess()) {
                                // A decoded density function replaces the component; a component
                                // that fails to decode or has no key is read back from the current
                                // router through its record accessor.
                                ctorArgs[i] = decodeResult.getOrThrow();
                                decodedOk++;
                            } else {
                                String decodeErr = decodeResult.error().map(DataResult.Error::message).orElse("?");
                                String tagDump = dfTag != null ? dfTag.toString() : "NULL";
                                // Tag dumps are cut at 500 characters to keep each error log line
                                // bounded.
                                if (tagDump.length() > 500) tagDump = tagDump.substring(0, 500) + "…[tronqué]";
                                LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! PASS2b DECODE FAIL !!!");
                                LordaTra.LOGGER.debug("    javaName  = " + javaName);
                                LordaTra.LOGGER.debug("    jsonKey   = " + jsonKey);
                                LordaTra.LOGGER.debug("    tagType   = " + (dfTag != null ? dfTag.getClass().getSimpleName() : "null"));
                                LordaTra.LOGGER.debug("    tagDump   = " + tagDump);
                                LordaTra.LOGGER.debug("    error     = " + decodeErr);
                                LordaTra.LOGGER.error("[LordaTra/Worker] PASS2b DECODE FAIL — java={} json={} tagType={} error={} tag={}",
                                    javaName, jsonKey, dfTag != null ? dfTag.getClass().getSimpleName() : "null",
                                    decodeErr, tagDump);
                                ctorArgs[i] = rc.getAccessor().invoke(currentRouter);
                                decodedFb++;
                            }
                        } else {
                            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! PASS2b KEY MISSING !!!");
                            LordaTra.LOGGER.debug("    javaName        = " + javaName);
                            LordaTra.LOGGER.debug("    jsonKey         = " + jsonKey);
                            LordaTra.LOGGER.debug("    clés disponibles= " + inlinedRouterTag.getAllKeys());
                            LordaTra.LOGGER.error("[LordaTra/Worker] PASS2b KEY MISSING — java={} json={} — clés dispo: {}",
                                javaName, jsonKey, inlinedRouterTag.getAllKeys());
                            ctorArgs[i] = rc.getAccessor().invoke(currentRouter);
                            decodedFb++;
                        }
                    }
                    LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! PASS2b — NoiseRouter: " + decodedOk
                        + "/" + routerComponents.length + " OK, " + decodedFb + " fallback");
                    Constructor<?> routerCtor =
                        currentRouter.getClass().getDeclaredConstructor(paramTypes);
                    routerCtor.setAccessible(true);
                    NoiseRouter rebuiltRouter = (NoiseRouter) routerCtor.newInstance(ctorArgs);

                    // Rebuild NoiseGeneratorSettings with the new NoiseRouter.
                    RecordComponent[] settingsComponents = s.getClass().getRecordComponents();
                    if (settingsComponents == null || settingsComponents.length == 0)
                        throw new IllegalStateException("PASS2b: NoiseGeneratorSettings n'est pas un record.");
                    Class<?>[] sParamTypes = new Class<?>[settingsComponents.length];
                    Object[] sCtorArgs = new Object[settingsComponents.length];
                    for (int i = 0; i < settingsComponents.length; i++) {
                        RecordComponent rc = settingsComponents[i];
                        sParamTypes[i] = rc.getType();
                        if (NoiseRouter.class.isAssignableFrom(rc.getType()))
                            sCtorArgs[i] = rebuiltRouter;
                        else sCtorArgs[i] = rc.getAccessor().invoke(s);
                    }
                    Constructor<?> settingsCtor = s.getClass().getDeclaredConstructor(sParamTypes);
                    settingsCtor.setAccessible(true);
                    s = (NoiseGeneratorSettings) settingsCtor.newInstance(sCtorArgs);
                    LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! PASS2b OK — NoiseRouter inliné reconstruit ("
                        + decodedOk + " DFs inline), aquifères=" + s.isAquifersEnabled()
                        + " sea_level=" + s.seaLevel());
                    LordaTra.LOGGER.info("[LordaTra/Worker] PASS2b OK — NoiseRouter reconstruit ({}/{} DFs inline), aquifères={}, sea_level={}.",
                        decodedOk, routerComponents.length, s.isAquifersEnabled(), s.seaLevel());
                } catch (Throwable ePass2b) {
                    LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! PASS2b FAILED (non-fatal, PASS3 continue): "
                        + ePass2b.getClass().getSimpleName() + ": " + ePass2b.getMessage());
                    ePass2b.printStackTrace();
                    LordaTra.LOGGER.error("[LordaTra/Worker] PASS2b FAILED — PASS3 tentera correction: {}",
                        ePass2b.getMessage(), ePass2b);
                }
            } else {
                LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! PASS2b SKIP — root[\"noise_router\"] absent (bundle v6 ou antérieur — terrain potentiellement plat)");
                LordaTra.LOGGER.warn("[LordaTra/Worker] PASS2b SKIP — bundle sans noise_router séparé (serveur trop ancien?). Terrain peut être plat.");
            }

            // ── Pass 3: reconstruct NoiseGeneratorSettings replacing the NoiseRouter ────
            // Map each Direct NoiseHolder's NoiseParameters back to its key in the
            // mini-registry and substitute a registry-bound holder.
            Map<NormalNoise.NoiseParameters, ResourceKey<NormalNoise.NoiseParameters>> valueToKey = new HashMap<>();
            // Reverse index from parameter value to key; NoiseParameters is a record, so lookup is
            // by value equality, and if two keys hold equal parameters the later one iterated
            // wins.
            frozenNoise.entrySet().forEach(e -> valueToKey.put(e.getValue(), e.getKey()));

            // mapAll walks every density function in the router; apply leaves each function
            // unchanged, and visitNoise replaces only the noise holders.
            NoiseRouter fixedRouter = s.noiseRouter().mapAll(new DensityFunction.Visitor() {
                @Override public DensityFunction apply(DensityFunction function) { return function; }

                @Override
                public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noiseHolder) {
                    Holder<NormalNoise.NoiseParameters> data = noiseHolder.noiseData();
                    // Only direct holders are rebound; holders that already reference a registry
                    // entry are returned unchanged.
                    if (data instanceof Holder.Direct) {
                        ResourceKey<NormalNoise.NoiseParameters> key = valueToKey.get(data.value());
                        if (key != null) {
                            // The new holder carries the same parameters but is a registry
                            // reference under its key, which is what the key-based noise lookup
                            // resolves.
                            return new DensityFunction.NoiseHolder(frozenNoise.getHolderOrThrow(key));
                        }
                        LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! PASS3 WARN — aucune clé pour NoiseParams: "
                            + data.value());
                    }
                    return noiseHolder;
                }
            });

            // Reconstruct NoiseGeneratorSettings with the fixed NoiseRouter through the
            // record's canonical constructor (reflection).
            {
            // Same record rebuild as in Pass 2b, this time with the rebound router.
            RecordComponent[] components =
                s.getClass().getRecordComponents();
            if (components == null || components.length == 0) {
                throw new IllegalStateException(
                    "PASS3 : NoiseGeneratorSettings n'est pas un record ou n'a pas de composants — impossible de reconstruire.");
            }
            Class<?>[] paramTypes = new Class<?>[components.length];
            Object[] ctorArgs             = new Object[components.length];
            for (int i = 0; i < components.length; i++) {
                RecordComponent rc = components[i];
                paramTypes[i] = rc.getType();
                if (NoiseRouter.class.isAssignableFrom(rc.getType())) {
                    ctorArgs[i] = fixedRouter;
                } else {
                    ctorArgs[i] = rc.getAccessor().invoke(s);
                }
            }
            Constructor<?> ctor =
                s.getClass().getDeclaredConstructor(paramTypes);
            ctor.setAccessible(true);
            s = (NoiseGeneratorSettings) ctor.newInstance(ctorArgs);
            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! PASS3 OK — NoiseGeneratorSettings reconstruit avec NoiseRouter fixé.");
            }
            // The noise lookup answers only keys present in the mini-registry; tag lookups always
            // return empty.
            HolderGetter<NormalNoise.NoiseParameters> fakeGetter = new HolderGetter<>() {
                @Override
                public Optional<Holder.Reference<NormalNoise.NoiseParameters>> get(
                        ResourceKey<NormalNoise.NoiseParameters> key) {
                    return frozenNoise.getHolder(key);
                }
                @Override
                public Optional<HolderSet.Named<NormalNoise.NoiseParameters>> get(
                        TagKey<NormalNoise.NoiseParameters> tag) {
                    return Optional.empty();
                }
            };

            // The biome-source tag is kept as raw NBT; the generation paths decode it later
            // against the live registry access.
            Optional<Tag> biomeSourceTag = root.contains("biomeSource")
                ? Optional.ofNullable(root.get("biomeSource"))
                : Optional.empty();

            LordaTra.LOGGER.debug("!!! LORDATRA/WORKER !!! deserializeBundle DONE — biomeSource="
                + (biomeSourceTag.isPresent() ? "present" : "absent"));
            // The settings are wrapped in a direct holder, since no settings registry is built
            // here.
            return new NoiseGenBundle(Holder.direct(s), fakeGetter, biomeSourceTag);

        } catch (Throwable t) {
            LordaTra.LOGGER.warn("!!! LORDATRA/WORKER !!! deserializeBundle FAILED: " + t);
            t.printStackTrace();
            // The message names the deepest cause, while the original throwable is kept as the
            // exception's cause.
            Throwable root = t;
            while (root.getCause() != null) root = root.getCause();
            throw new RuntimeException(
                "Failed to deserialize noise bundle for key=" + keyForLogging
                + " — " + root.getClass().getSimpleName() + ": " + root.getMessage(), t);
        }
    }

    // =========================================================================
    // Inner record
    // =========================================================================

    /**
     * Holds the deserialized noise-generation bundle for one dimension.
     *
     * <p>{@code biomeSourceTag} wraps the server's BiomeSource NBT, decoded on the
     * client into a real {@link BiomeSource}. When absent, the worker falls back to
     * {@link FixedBiomeSource}.
     */
    private record NoiseGenBundle(
        Holder<NoiseGeneratorSettings>            settingsHolder,
        HolderGetter<NormalNoise.NoiseParameters> noiseGetter,
        Optional<Tag>                             biomeSourceTag
    ) {
        /** Convenience: {@code true} when this bundle carries a biome-source tag. */
        boolean hasBiomeSource() { return biomeSourceTag.isPresent(); }
    }
}
