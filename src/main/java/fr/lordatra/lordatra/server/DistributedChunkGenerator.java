package fr.lordatra.lordatra.server;

import com.mojang.serialization.MapCodec;
import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.ChunkResultPayload;
import fr.lordatra.lordatra.util.ChunkDataSerializer;
import fr.lordatra.lordatra.util.RecipeFingerprint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Générateur injecté à la place du {@link NoiseBasedChunkGenerator} de chaque dimension
 * (voir {@code GeneratorInjector}) : à l'étape NOISE, choisit entre génération locale et
 * génération distribuée aux workers clients.
 *
 * <h2>Choix à l'étape NOISE</h2>
 * <ol>
 *   <li>Marque URGENT ({@link SyncLoadContext}) → local.</li>
 *   <li>Résultat préchargé ({@link PreloadedChunkCache}) : prêt → injecté ; en vol → attendu.</li>
 *   <li>Distribution seulement si : activée en config, soupape de pression ouverte, au moins
 *       {@link #DISTRIB_MIN_WORKERS} workers, recette construite et compatible, dimension non
 *       blacklistée, pas de TP Recovery autour du chunk. Sinon local (vanilla).</li>
 * </ol>
 * Un échec distribué (timeout {@code 25 s} solo / {@code 8 s} multi, annulation, garde
 * d'injection) retombe sur {@code super.fillFromNoise} exécuté sur
 * {@link #VANILLA_FALLBACK_OVERFLOW_POOL} — jamais sur le thread appelant.
 *
 * <h2>Recette (bundle NBT)</h2>
 * Un bundle GZIP par dimension : {@code bundle_version}, {@code noises}, {@code settings},
 * {@code noise_router}, {@code biomeSource} (inline via {@link MultiNoiseBiomeSource#DIRECT_CODEC}),
 * {@code bundle_crc32}. Son empreinte ({@link RecipeFingerprint#ofBundle}) sert de garde au retour.
 */
public class DistributedChunkGenerator extends NoiseBasedChunkGenerator {

    /** Codec enregistré sous {@code lordatra:distributed} : même forme que le générateur vanilla. */
    public static final MapCodec<DistributedChunkGenerator> CODEC = NoiseBasedChunkGenerator.CODEC.xmap(
            g -> new DistributedChunkGenerator(g.getBiomeSource(), g.generatorSettings()),
            d -> d);

    // ── Réglages (BUILD CHECK) ────────────────────────────────────────────────

    /** Attente max d'un résultat distribué sur un serveur intégré (solo). */
    private static final long TIMEOUT_SOLO_MS = 25_000L;
    /** Attente max d'un résultat distribué sur un serveur dédié. */
    private static final long TIMEOUT_MULTI_MS = 8_000L;
    /** Échecs consécutifs d'une dimension avant blacklist. */
    private static final int BLACKLIST_THRESHOLD = 100;
    /** Durée de la blacklist avant nouvel essai. */
    private static final long BLACKLIST_RETRY_MS = 30_000L;
    /** SEUIL DISTRIBUTION : en dessous, génération locale. */
    private static final int DISTRIB_MIN_WORKERS = 2;
    /** Guard1 : un résultat plus petit est rejeté. */
    private static final int MIN_RESULT_BYTES = 64;
    /** Version de bundle annoncée (le worker exige ≥ 9). */
    private static final int BUNDLE_VERSION = 10;
    /** Pause de la distribution après une empreinte de recette incompatible. */
    private static final long RECIPE_BACKOFF_MS = 300_000L;

    // ── Compteurs ─────────────────────────────────────────────────────────────

    public static final AtomicLong LOCAL_GEN_COUNT = new AtomicLong();
    public static final AtomicLong DISTRIBUTED_GEN_COUNT = new AtomicLong();

    // ── Pools (daemon, conservés d'une partie à l'autre) ─────────────────────

    /** Repli vanilla : 4 threads dédiés, file illimitée, AbortPolicy. */
    public static volatile ExecutorService VANILLA_FALLBACK_OVERFLOW_POOL = newOverflowPool();
    /** Désérialisation/injection des résultats workers, hors thread réseau. */
    static volatile ExecutorService LORDATRA_INJECT_POOL = newInjectPool();

    // ── Markers et blacklist ──────────────────────────────────────────────────

    /** DISTRIBUTED_CHUNKS : "dim|pos" → instant d'injection ; RAM seulement, effacé au chargement. */
    private static final ConcurrentHashMap<String, Long> DISTRIBUTED_CHUNKS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AtomicInteger> CONSECUTIVE_FAILURES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> BLACKLIST_UNTIL = new ConcurrentHashMap<>();

    // ── Instance ──────────────────────────────────────────────────────────────

    private volatile ServerLevel attachedLevel;
    private volatile byte[] cachedBundle;
    private volatile long recipeHash = 0L;
    private volatile long recipeIncompatibleUntil = 0L;

    public DistributedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource, settings);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /** Rattache le générateur à son niveau et lance la construction de la recette en fond. */
    public void setAttachedLevel(ServerLevel level) {
        this.attachedLevel = level;
        ensurePoolsAlive();
        LORDATRA_INJECT_POOL.execute(() -> {
            byte[] b = ensureBundle(level);
            if (b != null && level.dimension().equals(Level.OVERWORLD)) {
                level.getServer().execute(() -> announceBundle(level, b));
            }
        });
    }

    // ── Pools ─────────────────────────────────────────────────────────────────

    private static ThreadFactory daemonFactory(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private static ExecutorService newOverflowPool() {
        return new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                daemonFactory("lordatra-fallback-overflow-"), new ThreadPoolExecutor.AbortPolicy());
    }

    private static ExecutorService newInjectPool() {
        return new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                daemonFactory("lordatra-inject-"), new ThreadPoolExecutor.AbortPolicy());
    }

    /** Recrée les pools s'ils ont été arrêtés (ils survivent normalement aux changements de monde). */
    public static synchronized void ensurePoolsAlive() {
        if (VANILLA_FALLBACK_OVERFLOW_POOL == null || VANILLA_FALLBACK_OVERFLOW_POOL.isShutdown()) {
            VANILLA_FALLBACK_OVERFLOW_POOL = newOverflowPool();
            LordaTra.LOGGER.info("[DistributedGen] Pool lordatra-fallback-overflow recréé.");
        }
        if (LORDATRA_INJECT_POOL == null || LORDATRA_INJECT_POOL.isShutdown()) {
            LORDATRA_INJECT_POOL = newInjectPool();
            LordaTra.LOGGER.info("[DistributedGen] Pool lordatra-inject recréé.");
        }
    }

    // ── Markers ───────────────────────────────────────────────────────────────

    private static String markerKey(ResourceKey<Level> dim, ChunkPos pos) {
        return dim.location() + "|" + pos.toLong();
    }

    /**
     * Chunk chargé : le marker distribué est retiré. Un chunk qui en portait un vient d'un worker ;
     * il passe au registre des chunks dégradés pour la vérification de ses bords.
     */
    public static void clearDistributedMarker(ChunkPos pos, ResourceKey<Level> dim) {
        if (DISTRIBUTED_CHUNKS.remove(markerKey(dim, pos)) != null) {
            DegradedChunkRegistry.getInstance().markDegraded(dim, pos);
        }
    }

    /** Oublie les markers plus vieux que {@code maxAgeMs} (chunks injectés jamais chargés). */
    public static void cleanupOldMarkers(long maxAgeMs) {
        long cutoff = System.currentTimeMillis() - maxAgeMs;
        int before = DISTRIBUTED_CHUNKS.size();
        DISTRIBUTED_CHUNKS.values().removeIf(t -> t < cutoff);
        int removed = before - DISTRIBUTED_CHUNKS.size();
        if (removed > 0) {
            LordaTra.LOGGER.debug("[DistributedGen] {} marker(s) distribué(s) expiré(s) retiré(s) ({} restants).",
                    removed, DISTRIBUTED_CHUNKS.size());
        }
    }

    // ── Étape NOISE ───────────────────────────────────────────────────────────

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        boolean urgent = SyncLoadContext.consumeUrgent(pos.x, pos.z);
        ServerLevel level = attachedLevel;
        if (level == null) {
            LOCAL_GEN_COUNT.incrementAndGet();
            return super.fillFromNoise(blender, randomState, structureManager, chunk);
        }
        ResourceKey<Level> dim = level.dimension();

        // 1) Résultat préchargé (préchargeur, portail, grille voisine).
        PreloadedChunkCache.CacheEntry pre = PreloadedChunkCache.getInstance().consume(dim, pos);
        if (pre != null && !pre.isFailed() && (pre.isReady() || !urgent)) {
            return awaitAndInject(pre.future, level, blender, randomState, structureManager, chunk);
        }

        // 2) Local ou distribué.
        if (urgent || !shouldDistribute(dim, pos)) {
            LOCAL_GEN_COUNT.incrementAndGet();
            return super.fillFromNoise(blender, randomState, structureManager, chunk);
        }
        ServerOrchestratorManager orch = ServerOrchestratorManager.getInstance();
        CompletableFuture<ChunkResultPayload> future;
        try {
            future = orch.submitChunkRequest(pos, dim, level.getSeed(), noiseKeyFor(level), cachedBundle,
                    sampleBiomeKey(level, pos, randomState), null, null, false);
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[DistributedGen] Soumission ({},{}) refusée : {}", pos.x, pos.z, t.toString());
            LOCAL_GEN_COUNT.incrementAndGet();
            return super.fillFromNoise(blender, randomState, structureManager, chunk);
        }
        return awaitAndInject(future, level, blender, randomState, structureManager, chunk);
    }

    /** Génération vanilla (appelée depuis le pool de repli). */
    private CompletableFuture<ChunkAccess> vanillaFill(Blender blender, RandomState randomState,
                                                      StructureManager structureManager, ChunkAccess chunk) {
        return super.fillFromNoise(blender, randomState, structureManager, chunk);
    }

    /** Repli vanilla sur les threads dédiés {@code lordatra-fallback-overflow-*}. */
    private CompletableFuture<ChunkAccess> fallbackLocal(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        LOCAL_GEN_COUNT.incrementAndGet();
        return CompletableFuture.supplyAsync(
                () -> vanillaFill(blender, randomState, structureManager, chunk).join(),
                VANILLA_FALLBACK_OVERFLOW_POOL);
    }

    private CompletableFuture<ChunkAccess> awaitAndInject(CompletableFuture<ChunkResultPayload> source, ServerLevel level,
                                                          Blender blender, RandomState randomState,
                                                          StructureManager structureManager, ChunkAccess chunk) {
        ResourceKey<Level> dim = level.dimension();
        // Client physique = serveur intégré (monde solo) : les workers partagent la machine, délai long.
        long timeout = FMLEnvironment.dist == Dist.CLIENT ? TIMEOUT_SOLO_MS : TIMEOUT_MULTI_MS;
        // Copie locale : orTimeout ne doit pas toucher un futur partagé (grille, cache).
        CompletableFuture<ChunkResultPayload> mine = source.thenApply(r -> r);
        mine.orTimeout(timeout, TimeUnit.MILLISECONDS);
        return mine
                .thenApplyAsync(r -> injectWorkerResult(r, chunk, level), LORDATRA_INJECT_POOL)
                .handle((injected, ex) -> {
                    if (ex == null) {
                        recordSuccess(dim);
                        return CompletableFuture.completedFuture(injected);
                    }
                    Throwable cause = ex instanceof CompletionException && ex.getCause() != null ? ex.getCause() : ex;
                    if (!(cause instanceof InjectRejected)) recordFailure(dim);
                    LordaTra.LOGGER.debug("[DistributedGen] Chunk ({},{}) dim={} → repli vanilla : {}",
                            chunk.getPos().x, chunk.getPos().z, dim.location(),
                            cause instanceof TimeoutException ? "timeout " + timeout + " ms" : cause.toString());
                    return fallbackLocal(blender, randomState, structureManager, chunk);
                })
                .thenCompose(f -> f);
    }

    private boolean shouldDistribute(ResourceKey<Level> dim, ChunkPos pos) {
        if (!LordaTraServerConfig.get().isDistributionEnabled()) return false;
        // Le serveur n'est pas sous pression réelle → génération locale.
        if (!PressureMonitor.isPressureHigh()) return false;
        ServerOrchestratorManager orch = ServerOrchestratorManager.getInstance();
        if (orch == null || orch.getWorkerRegistry().workerCount() < DISTRIB_MIN_WORKERS) return false;
        if (cachedBundle == null || System.currentTimeMillis() < recipeIncompatibleUntil) return false;
        if (isBlacklisted(dim)) return false;
        return !orch.isTpRecoveryActive(dim, pos);
    }

    // ── Injection ─────────────────────────────────────────────────────────────

    /** Rejet d'un résultat par une garde d'injection (repli sans compter d'échec worker). */
    private static final class InjectRejected extends RuntimeException {
        InjectRejected(String msg) { super(msg, null, false, false); }
    }

    /**
     * Injecte le résultat d'un worker dans le chunk vanilla (thread {@code lordatra-inject-*}).
     * Guard1 : données &lt; 64 o. Guard2 : aucune section non vide après désérialisation.
     */
    private ChunkAccess injectWorkerResult(ChunkResultPayload r, ChunkAccess target, ServerLevel level) {
        ChunkPos pos = target.getPos();
        byte[] data = r.data();
        if (data == null || data.length < MIN_RESULT_BYTES) {
            throw new InjectRejected("Guard1 : données " + (data == null ? 0 : data.length) + " o < " + MIN_RESULT_BYTES);
        }
        ProtoChunk proto;
        try {
            proto = ChunkDataSerializer.deserialize(data, level.registryAccess());
        } catch (Exception e) {
            throw new InjectRejected("désérialisation : " + e.getMessage());
        }
        if (!proto.getPos().equals(pos)) {
            throw new InjectRejected("position " + proto.getPos() + " ≠ " + pos);
        }
        if (proto.getMinSection() != target.getMinSection()) {
            throw new InjectRejected("hauteur de monde différente (minSection " + proto.getMinSection()
                    + " ≠ " + target.getMinSection() + ")");
        }
        LevelChunkSection[] src = proto.getSections();
        boolean anyBlock = false;
        for (LevelChunkSection s : src) {
            if (s != null && !s.hasOnlyAir()) { anyBlock = true; break; }
        }
        if (!anyBlock) throw new InjectRejected("Guard2 : toutes les sections sont vides");

        LevelChunkSection[] dst = target.getSections();
        for (int i = 0; i < Math.min(src.length, dst.length); i++) {
            if (src[i] != null && !src[i].hasOnlyAir()) dst[i] = src[i];
        }
        for (Heightmap.Types type : new Heightmap.Types[]{
                Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG,
                Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES}) {
            long[] raw = proto.getOrCreateHeightmapUnprimed(type).getRawData();
            if (raw != null && raw.length > 0) target.setHeightmap(type, raw.clone());
        }

        ResourceKey<Level> dim = level.dimension();
        long[][] pair = ChunkDataSerializer.extractHeightmapPair(data);
        if (pair != null) DistributedHeightmapCache.getInstance().put(dim, pos.x, pos.z, pair[0], pair[1]);
        DistributedChunkDataCache.getInstance().put(dim, pos.x, pos.z, data);
        DISTRIBUTED_CHUNKS.put(markerKey(dim, pos), System.currentTimeMillis());
        ClusterServerEvents.pendingInjectsSinceLastSave.incrementAndGet();
        DISTRIBUTED_GEN_COUNT.incrementAndGet();
        LordaTra.LOGGER.debug("[DistributedGen] Chunk ({},{}) dim={} injecté ({} o, {} ms côté worker).",
                pos.x, pos.z, dim.location(), data.length, r.generationMs());
        return target;
    }

    // ── Blacklist ─────────────────────────────────────────────────────────────

    private static void recordFailure(ResourceKey<Level> dim) {
        String k = dim.location().toString();
        int n = CONSECUTIVE_FAILURES.computeIfAbsent(k, d -> new AtomicInteger()).incrementAndGet();
        if (n >= BLACKLIST_THRESHOLD) {
            CONSECUTIVE_FAILURES.get(k).set(0);
            BLACKLIST_UNTIL.put(k, System.currentTimeMillis() + BLACKLIST_RETRY_MS);
            LordaTra.LOGGER.warn("[DistributedGen] BLACKLIST dim={} : {} échecs distribués consécutifs → génération locale pendant {} s.",
                    k, n, BLACKLIST_RETRY_MS / 1000);
        }
    }

    private static void recordSuccess(ResourceKey<Level> dim) {
        AtomicInteger c = CONSECUTIVE_FAILURES.get(dim.location().toString());
        if (c != null) c.set(0);
    }

    private static boolean isBlacklisted(ResourceKey<Level> dim) {
        Long until = BLACKLIST_UNTIL.get(dim.location().toString());
        return until != null && until > System.currentTimeMillis();
    }

    // ── Recette ───────────────────────────────────────────────────────────────

    /** Bundle NBT de la dimension, ou null tant qu'il n'est pas construit. */
    public byte[] getCachedNoiseBundle() {
        return cachedBundle;
    }

    /** Empreinte de la recette serveur ; 0 = inconnue (vérification sautée). */
    public long serverRecipeHash() {
        return recipeHash;
    }

    /**
     * Un worker a rendu un résultat d'empreinte différente : la distribution de cette dimension
     * est suspendue {@link #RECIPE_BACKOFF_MS}.
     */
    public void markRecipeIncompatible(long clientHash, long serverHash) {
        ServerLevel level = attachedLevel;
        recipeIncompatibleUntil = System.currentTimeMillis() + RECIPE_BACKOFF_MS;
        LordaTra.LOGGER.warn("[LordaTra/Compat] Recette worker incompatible (client={} serveur={}) dim={} — distribution suspendue {} s.",
                Long.toHexString(clientHash), Long.toHexString(serverHash),
                level != null ? level.dimension().location() : "?", RECIPE_BACKOFF_MS / 1000);
    }

    /** Construit la recette (si besoin) et l'annonce aux clients LOD pour l'Overworld. */
    public void buildBundleNow(ServerLevel level) {
        if (attachedLevel == null) attachedLevel = level;
        byte[] b = ensureBundle(level);
        if (b != null) announceBundle(level, b);
    }

    private void announceBundle(ServerLevel level, byte[] bundle) {
        if (!level.dimension().equals(Level.OVERWORLD)) return;
        LodBundleSender.onBundleReady(level, level.getSeed(), noiseKeyFor(level),
                ResourceLocation.parse("minecraft:plains"), bundle);
    }

    /** Clé de réglages : celle du holder, sinon {@code minecraft:nether} / {@code minecraft:end} selon la dimension. */
    private ResourceLocation noiseKeyFor(ServerLevel level) {
        return generatorSettings().unwrapKey().map(ResourceKey::location).orElseGet(() -> {
            ResourceKey<Level> d = level.dimension();
            if (d.equals(Level.NETHER)) return ResourceLocation.parse("minecraft:nether");
            if (d.equals(Level.END)) return ResourceLocation.parse("minecraft:end");
            return ResourceLocation.parse("minecraft:overworld");
        });
    }

    /** Biome au centre du chunk (Nether/End : y=0 ; Overworld : y=64), repli par dimension. */
    private ResourceLocation sampleBiomeKey(ServerLevel level, ChunkPos pos, RandomState randomState) {
        ResourceKey<Level> d = level.dimension();
        String fallback = d.equals(Level.NETHER) ? "minecraft:nether_wastes"
                : d.equals(Level.END) ? "minecraft:the_end" : "minecraft:plains";
        try {
            int qy = d.equals(Level.OVERWORLD) ? 64 >> 2 : 0;
            Holder<Biome> b = getBiomeSource().getNoiseBiome((pos.getMinBlockX() + 8) >> 2, qy,
                    (pos.getMinBlockZ() + 8) >> 2, randomState.sampler());
            return b.unwrapKey().map(ResourceKey::location).orElse(ResourceLocation.parse(fallback));
        } catch (Throwable t) {
            return ResourceLocation.parse(fallback);
        }
    }

    private synchronized byte[] ensureBundle(ServerLevel level) {
        if (cachedBundle != null) return cachedBundle;
        long t0 = System.currentTimeMillis();
        try {
            NoiseGeneratorSettings settings = generatorSettings().value();
            CompoundTag root = new CompoundTag();
            root.putInt("bundle_version", BUNDLE_VERSION);

            // noises : tout le registre de bruit (les réglages et RandomState y puisent), plus les
            // paramètres inline du routeur qui n'y figurent pas.
            CompoundTag noises = new CompoundTag();
            Registry<NormalNoise.NoiseParameters> noiseReg = level.registryAccess().registryOrThrow(Registries.NOISE);
            for (Map.Entry<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise.NoiseParameters> e : noiseReg.entrySet()) {
                Tag t = NormalNoise.NoiseParameters.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, e.getValue())
                        .getOrThrow(msg -> new IllegalStateException("bruit " + e.getKey().location() + " : " + msg));
                noises.put(e.getKey().location().toString(), t);
            }
            AtomicInteger inline = new AtomicInteger();
            settings.noiseRouter().mapAll(new DensityFunction.Visitor() {
                @Override public DensityFunction apply(DensityFunction function) { return function; }

                @Override
                public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder holder) {
                    Holder<NormalNoise.NoiseParameters> data = holder.noiseData();
                    String id = data.unwrapKey().map(k -> k.location().toString())
                            .orElse("lordatra:inline_" + inline.getAndIncrement());
                    if (!noises.contains(id)) {
                        NormalNoise.NoiseParameters.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, data.value())
                                .result().ifPresent(t -> noises.put(id, t));
                    }
                    return holder;
                }
            });
            root.put("noises", noises);

            // settings : fonctions de densité inline (NbtOps simple).
            root.put("settings", NoiseGeneratorSettings.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, settings)
                    .getOrThrow(msg -> new IllegalStateException("settings : " + msg)));
            root.put("noise_router", encodeRouter(settings.noiseRouter()));

            Tag biomeTag = encodeBiomeSource(level);
            if (biomeTag != null) root.put("biomeSource", biomeTag);

            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            NbtIo.write(root, new DataOutputStream(raw));
            CRC32 crc = new CRC32();
            crc.update(raw.toByteArray());
            root.putLong("bundle_crc32", crc.getValue());

            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            NbtIo.writeCompressed(root, gz);
            byte[] bytes = gz.toByteArray();

            ResourceLocation key = noiseKeyFor(level);
            recipeHash = RecipeFingerprint.ofBundle(level.getSeed(), level.dimension().location(), key, bytes);
            cachedBundle = bytes;
            LordaTra.LOGGER.info("[DistributedGen] Recette {} prête : {} o (gzip), {} bruits, biomeSource {}, empreinte {} — {} ms.",
                    level.dimension().location(), bytes.length, noises.size(),
                    biomeTag != null ? "inline" : "ABSENTE", Long.toHexString(recipeHash),
                    System.currentTimeMillis() - t0);
            return bytes;
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[DistributedGen] Construction de la recette {} impossible — distribution inactive pour cette dimension : {}",
                    level.dimension().location(), t.toString());
            return null;
        }
    }

    /** Composants du routeur, chacun en {@code DensityFunction.DIRECT_CODEC}, clés attendues par le worker. */
    private static CompoundTag encodeRouter(NoiseRouter router) throws Exception {
        CompoundTag out = new CompoundTag();
        RecordComponent[] comps = router.getClass().getRecordComponents();
        if (comps == null) throw new IllegalStateException("NoiseRouter n'est pas un record");
        for (RecordComponent rc : comps) {
            if (!DensityFunction.class.isAssignableFrom(rc.getType())) continue;
            DensityFunction df = (DensityFunction) rc.getAccessor().invoke(router);
            String name = rc.getName();
            String key = switch (name) {
                case "barrierNoise" -> "barrier";
                case "fluidLevelFloodednessNoise" -> "fluid_level_floodedness";
                case "fluidLevelSpreadNoise" -> "fluid_level_spread";
                case "lavaNoise" -> "lava";
                default -> name.replaceAll("([A-Z])", "_$1").toLowerCase();
            };
            DensityFunction.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, df).result().ifPresent(t -> out.put(key, t));
        }
        return out;
    }

    /**
     * BiomeSource en NBT : liste de paramètres INLINE via {@link MultiNoiseBiomeSource#DIRECT_CODEC}
     * (biomes par identifiant de registre), sinon {@link BiomeSource#CODEC}.
     */
    @SuppressWarnings("unchecked")
    private Tag encodeBiomeSource(ServerLevel level) {
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        BiomeSource source = getBiomeSource();
        if (source instanceof MultiNoiseBiomeSource multi) {
            try {
                Climate.ParameterList<Holder<Biome>> list = null;
                for (Method m : MultiNoiseBiomeSource.class.getDeclaredMethods()) {
                    if (m.getParameterCount() == 0 && Climate.ParameterList.class.isAssignableFrom(m.getReturnType())) {
                        m.setAccessible(true);
                        list = (Climate.ParameterList<Holder<Biome>>) m.invoke(multi);
                        break;
                    }
                }
                if (list != null) {
                    var res = MultiNoiseBiomeSource.DIRECT_CODEC.codec().encodeStart(ops, list).result();
                    if (res.isPresent()) return res.get();
                }
            } catch (Throwable t) {
                LordaTra.LOGGER.debug("[DistributedGen] Encodage inline de la BiomeSource échoué : {}", t.toString());
            }
        }
        return BiomeSource.CODEC.encodeStart(ops, source).result().orElse(null);
    }
}
