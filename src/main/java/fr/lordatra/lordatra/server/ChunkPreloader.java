package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Précharge les chunks que les joueurs vont atteindre, selon leur direction et vitesse
 * (disque autour du joueur s'il est lent ou immobile).
 *
 * <h3>Buffer adaptatif</h3>
 * Le budget par tick s'adapte à la capacité réelle des workers :
 * <ul>
 *   <li>Au plus 70 % des slots libres des workers</li>
 *   <li>Sans dépasser {@link #PRELOAD_CUSHION_TARGET} tâches en vol</li>
 *   <li>Plafonné à {@link #MAX_PRELOAD_PER_TICK} (6) par tick</li>
 * </ul>
 *
 * <h3>Zones de prédiction</h3>
 * <ul>
 *   <li><b>Lent/immobile (vitesse &lt; 0.25)</b> : disque de 4 chunks autour du joueur</li>
 *   <li><b>Marche (0.25..0.6)</b> : cône frontal 120° × 5 chunks (60° de chaque côté)</li>
 *   <li><b>Sprint/saut (0.6..1.2)</b> : cône frontal 80° × 10 chunks (40° de chaque côté du vecteur de mouvement)</li>
 *   <li><b>Vol bas (1.2..2.0)</b> : cône frontal 60° × 10 chunks (30° de chaque côté)</li>
 *   <li><b>Vol haut (&gt; 2.0)</b> : cône très étroit 44° × 12 chunks (22° de chaque côté)</li>
 * </ul>
 * <b>Méthode : produit scalaire</b> entre le vecteur chunk→direction et le vecteur normalisé
 * du mouvement → un cône de 120° couvre exactement 60° de part et d'autre.
 */
public final class ChunkPreloader {

    private static final ChunkPreloader INSTANCE = new ChunkPreloader();

    public static ChunkPreloader getInstance() {
        return INSTANCE;
    }

    private ChunkPreloader() {}

    // -------------------------------------------------------------------------
    // Buffer adaptatif — max un plafond absolu par tick
    // -------------------------------------------------------------------------

    /**
     * Budget max absolu par tick.
     * Se réduit automatiquement si les workers ont moins de slots libres.
     */
    public static final int MAX_PRELOAD_PER_TICK = 6;

    /**
     * Cible de préchargement : nombre max de chunks qu'on veut "en vol" à tout moment.
     */
    public static final int PRELOAD_CUSHION_TARGET = 30;

    /**
     * Rayon minimum de préchargement.
     */
    private static final int MIN_PRELOAD_RADIUS = 3;

    // -------------------------------------------------------------------------
    // Seuils de vitesse pour les zones (blocs/tick)
    // -------------------------------------------------------------------------

    /** Au-dessus : joueur en marche. */
    private static final double SPEED_WALK = 0.25;
    /** Au-dessus : joueur en sprint ou en saut. */
    private static final double SPEED_SPRINT = 0.6;
    /** Au-dessus : joueur en vol. */
    private static final double SPEED_FLY_LOW = 1.2;
    // Au-dessus de 2.0 : vol ultra-rapide — géré inline dans computeZone

    // -------------------------------------------------------------------------
    // Tick
    // -------------------------------------------------------------------------

    public void tick(MinecraftServer server) {
        ServerOrchestratorManager orchestrator = ServerOrchestratorManager.getInstance();
        // With no workers nothing is sent. The distribution option is not checked here;
        // submitChunkAt checks it.
        if (orchestrator == null || orchestrator.getWorkerRegistry().workerCount() == 0) return;

        PreloadedChunkCache cache = PreloadedChunkCache.getInstance();

        // État courant de la queue dispatcher (pending + queued = soumises mais pas encore résultées)
        int inFlight = orchestrator.getPendingTaskCount() + orchestrator.getQueuedTaskCount();
        // For example, 20 free slots and 25 tasks in flight give safeFree = 14, room = min(14, 5)
        // = 5 and budget 5. Integer division floors, so 1 free slot gives 0 and nothing is sent.
        int freeSlots = orchestrator.getWorkerRegistry().totalAvailableSlots();
        // Headspace : on n'inonde pas la queue au-delà de 70 % des slots libres
        int safeFree = (freeSlots * 7) / 10;
        // Combien on peut encore soumettre pour atteindre le CUSHION cible
        int room = Math.min(safeFree, PRELOAD_CUSHION_TARGET - inFlight);
        if (room <= 0) {
            // File pleine OU dispatcher saturé — ne pas soumettre davantage
            return;
        }
        // The budget is shared across all players. Players earlier in the list are served first
        // and can use all of it.
        int budget = Math.min(room, MAX_PRELOAD_PER_TICK);

        int submittedTotal = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (submittedTotal >= budget) break;

            ServerLevel level = player.serverLevel();
            ResourceKey<Level> dimension = level.dimension();

            // floor comes before the int cast so negative positions map correctly: x = -0.5
            // becomes block -1 and chunk -1, where a plain cast would give chunk 0.
            int pcx = SectionPos.blockToSectionCoord((int) Math.floor(player.getX()));
            int pcz = SectionPos.blockToSectionCoord((int) Math.floor(player.getZ()));

            double vx = player.getDeltaMovement().x;
            double vz = player.getDeltaMovement().z;
            // Only horizontal speed counts; vertical motion does not change the zone.
            double speed = Math.sqrt(vx * vx + vz * vz);

            PredictionZone zone = computeZone(speed, vx, vz, pcx, pcz);
            List<ChunkPos> candidates = collectCandidates(zone, level, dimension, cache, pcx, pcz);

            for (ChunkPos candidate : candidates) {
                if (submittedTotal >= budget) break;
                boolean submitted = submitPreload(orchestrator, cache, level, dimension, candidate, player);
                // Only successful submissions consume budget; rejected candidates are passed over.
                if (submitted) submittedTotal++;
            }
        }

        if (submittedTotal > 0) {
            LordaTra.LOGGER.debug("[Preloader] {} chunk(s) soumis ce tick " +
                    "(inFlight={} \u2192 +{}, slotsLibres={}). Cache: {} total ({} ready, {} pending).",
                    submittedTotal, inFlight, submittedTotal,
                    freeSlots,
                    cache.size(), cache.readyCount(), cache.pendingCount());
        }
    }

    // -------------------------------------------------------------------------
    // Zones de prédiction
    // -------------------------------------------------------------------------

    /** Paramètres d'une zone de préchargement calculés depuis la vitesse du joueur. */
    private record PredictionZone(
            /** Centre (chunk). */
            int originCx, int originCz,
            /**
             * Vecteur de direction normalisé (chunks). {@code (0,0)} = mode disque.
             * Utilisé comme référence pour le produit scalaire en mode cône.
             */
            double dirX, double dirZ,
            /** Rayon max en chunks. */
            int radius,
            /**
             * Cosinus de la demi-ouverture du cône (seuil minimum du produit scalaire).
             * Ex: cos(60°) = 0.5 pour un cône 120° total.
             * Ignoré si {@code isDisc = true}.
             */
            double halfAngleCos,
            /** Vrai = disque complet autour du joueur (joueur lent ou immobile). */
            boolean isDisc
    ) {}

    /**
     * Calcule la zone de préchargement selon la vitesse du joueur.
     *
     * <p>Les cônes sont exprimés en <b>demi-ouverture</b> par rapport au vecteur de mouvement.
     * Exemple : 60° de part et d'autre = cône total 120°.
     * La condition d'inclusion = {@code dot(chunkNorm, dirNorm) ≥ cos(halfAngle)}.
     */
    private PredictionZone computeZone(double speed, double vx, double vz, int pcx, int pcz) {
        // --- Joueur lent ou immobile : disque de 4 chunks autour du joueur ---
        if (speed < SPEED_WALK) {
            // A disc of radius 4 holds 49 chunks, all dx,dz with dx² + dz² ≤ 16.
            return new PredictionZone(pcx, pcz, 0, 0,
                    4,
                    0, true);
        }

        // Vecteur de mouvement normalisé (référence pour le produit scalaire)
        double inv = 1.0 / speed;
        // speed is at least 0.25 here, so inv is finite and (dx, dz) is a unit vector.
        double dx = vx * inv;
        double dz = vz * inv;

        // --- Marche normale : cône 120° × 5 chunks ---
        if (speed < SPEED_SPRINT) {
            // A speed exactly at a threshold falls into the faster zone; for example, 0.6 gives
            // the sprint cone.
            return new PredictionZone(pcx, pcz, dx, dz, 5,
                    Math.cos(Math.toRadians(60)), false);
        }

        // --- Sprint / saut : cône 80° × 10 chunks ---
        if (speed < SPEED_FLY_LOW) {
            return new PredictionZone(pcx, pcz, dx, dz, 10,
                    Math.cos(Math.toRadians(40)), false);
        }

        // --- Vol bas : cône 60° × 10 chunks ---
        if (speed < 2.0) {
            return new PredictionZone(pcx, pcz, dx, dz, 10,
                    Math.cos(Math.toRadians(30)), false);
        }

        // --- Vol ultra-rapide (> 2.0 blocs/tick) : cône très étroit 44° × 12 chunks ---
        return new PredictionZone(pcx, pcz, dx, dz, 12,
                Math.cos(Math.toRadians(22)), false);
    }

    // -------------------------------------------------------------------------
    // Collecte des candidats dans la zone de préchargement
    // -------------------------------------------------------------------------

    /**
     * Collecte tous les chunks non encore préchargés ni générés dans la zone prédite.
     *
     * <ul>
     *   <li><b>Mode disque</b> : tous les chunks dans le rayon autour du joueur.</li>
     *   <li><b>Mode cône</b> : filtre par produit scalaire — un chunk est inclus si
     *       {@code dot(normal_chunk, normal_mouvement) ≥ cos(halfAngle)}.</li>
     * </ul>
     * Les candidats sont triés du plus proche au plus lointain (dist² croissante).
     */
    private List<ChunkPos> collectCandidates(
            PredictionZone zone,
            ServerLevel level,
            ResourceKey<Level> dimension,
            PreloadedChunkCache cache,
            int playerCx, int playerCz
    ) {
        int r = zone.radius();
        // The capacity is only an estimate; r = 12 reserves 576.
        List<ChunkPos> result = new ArrayList<>(r * r * 4); // estimation de taille

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int dist2 = dx * dx + dz * dz;
                // The radius is Euclidean, unlike the square rings of the background pregenerator.
                if (dist2 > r * r) continue;

                if (!zone.isDisc()) {
                    // Vérification par produit scalaire (mode cône)
                    // Exception : les chunks très proches (dist2 ≤ 9, soit 3 chunks) sont toujours inclus
                    if (dist2 > 9) {
                        // Chunks within distance 3 (29 of them, including those behind the player)
                        // bypass the cone. Beyond that, moving along +x with cos 60° = 0.5, offset
                        // (4,3) has dot 0.8 and is kept, while (2,4) has dot ≈0.45 and is dropped.
                        double len = Math.sqrt(dist2);
                        double nx = dx / len, nz = dz / len;
                        double dot = nx * zone.dirX() + nz * zone.dirZ();
                        if (dot < zone.halfAngleCos()) continue;
                    }
                }

                int cx = zone.originCx() + dx;
                int cz = zone.originCz() + dz;
                ChunkPos pos = new ChunkPos(cx, cz);

                // Déjà en cache ou déjà généré → skip
                if (cache.contains(dimension, pos)) continue;
                // A chunk present only on disk is not loaded, so it stays a candidate.
                if (isAlreadyGenerated(level, pos)) continue;

                result.add(pos);
            }
        }

        // Trier par distance² croissante de façon à soumettre en priorité les chunks atteignables en premier
        result.sort(Comparator.comparingInt(p -> {
            // The origin equals the player chunk, so this is the same dist² as above. Ties keep
            // scan order because List.sort is stable.
            int ddx = p.x - playerCx;
            int ddz = p.z - playerCz;
            return ddx * ddx + ddz * ddz;
        }));

        return result;
    }

    private boolean isAlreadyGenerated(ServerLevel level, ChunkPos pos) {
        try {
            ChunkAccess chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk == null) return false;
            return chunk.getPersistedStatus().isOrAfter(ChunkStatus.NOISE);
        } catch (Throwable t) {
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Soumission d'un préchargement
    // -------------------------------------------------------------------------

    /**
     * Soumet un chunk de préchargement (délègue à {@link #submitChunkAt}).
     *
     * @return {@code true} si la soumission a été effectuée.
     */
    private boolean submitPreload(
            ServerOrchestratorManager orchestrator,
            PreloadedChunkCache cache,
            ServerLevel level,
            ResourceKey<Level> dimension,
            ChunkPos pos,
            ServerPlayer player) {
        // The other parameters are not used, and the request is always marked as preload.
        return submitChunkAt(level, dimension, pos, true);
    }

    /**
     * Soumet UN chunk au distribué et stocke la future dans le cache de préchargement.
     * Renvoie true si le chunk a été ajouté au cache ; false si la distribution est désactivée,
     * sans worker, déjà en cache, si le générateur n'est pas distribué ou si la soumission échoue.
     */
    public boolean submitChunkAt(ServerLevel level, ResourceKey<Level> dimension, ChunkPos pos, boolean isPreload) {
        // OFF = rien : aucun chunk soumis quand le distribué est désactivé.
        if (!fr.lordatra.lordatra.server.LordaTraServerConfig.get().isDistributionEnabled()) return false;
        // Cheap config and worker checks run first, then the cache check, so a cached chunk is
        // never requested again.
        ServerOrchestratorManager orchestrator = ServerOrchestratorManager.getInstance();
        if (orchestrator == null || orchestrator.getWorkerRegistry().workerCount() == 0) return false;

        PreloadedChunkCache cache = PreloadedChunkCache.getInstance();
        if (cache.contains(dimension, pos)) return false;

        // Seules les dimensions servies par le générateur distribué sont soumises.
        if (!(level.getChunkSource().getGenerator() instanceof DistributedChunkGenerator gen)) return false;

        long seed = level.getSeed();
        // Falls back to minecraft:overworld when the settings holder has no registry key.
        net.minecraft.resources.ResourceLocation noiseKey = gen.generatorSettings()
                .unwrapKey()
                .map(k -> k.location())
                .orElse(net.minecraft.resources.ResourceLocation.parse("minecraft:overworld"));
        byte[] noiseNbt = gen.getCachedNoiseBundle();
        // Without a noise bundle no request is built.
        if (noiseNbt == null || noiseNbt.length == 0) return false;

        // Biome plaines vanilla par défaut
        net.minecraft.resources.ResourceLocation biomeKey =
                net.minecraft.resources.ResourceLocation.parse("minecraft:plains");

        // Hints de raccord : heightmaps des 8 voisins déjà chargés, lues ici avant la soumission.
        long[][] neighborHeightmaps = sampleNeighborHeightmaps(level, pos);

        CompletableFuture<fr.lordatra.lordatra.network.payload.ChunkResultPayload> future;
        try {
            future = orchestrator.submitChunkRequest(
                    pos, dimension, seed,
                    noiseKey, noiseNbt,
                    biomeKey,
                    neighborHeightmaps, null, isPreload);
        } catch (Throwable t) {
            // Any exception from submitting leaves the cache untouched and returns false.
            LordaTra.LOGGER.warn("[Preloader] submitChunkRequest échoué pour ({},{}): {}", pos.x, pos.z, t.getMessage());
            return false;
        }

        // The request has already been submitted here. If put reports not added, the method still
        // returns false.
        boolean added = cache.put(dimension, pos, future);
        if (added) {
            LordaTra.LOGGER.debug("[Preloader] ▶ Soumission chunk ({},{}) dim={} (preload={})",
                    pos.x, pos.z, dimension.location(), isPreload);
        }
        return added;
    }

    /**
     * Échantillonne les heightmaps (WORLD_SURFACE_WG raw long[]) des 8 voisins du chunk {@code center}
     * déjà chargés en RAM.
     *
     * <p>Retourne un tableau de 9 éléments indexé par {@code (dX+1)*3 + (dZ+1)} ; {@code null}
     * si le voisin n'est pas chargé. L'élément au centre ({@code [4]}) est toujours {@code null}.
     */
    private static long[][] sampleNeighborHeightmaps(ServerLevel level, ChunkPos center) {
        long[][] result = new long[9][];
        for (int dX = -1; dX <= 1; dX++) {
            for (int dZ = -1; dZ <= 1; dZ++) {
                if (dX == 0 && dZ == 0) continue;
                // For example, dX = -1, dZ = 1 gives 2 and dX = 1, dZ = -1 gives 6. The center
                // would be 4 and is skipped.
                int idx = (dX + 1) * 3 + (dZ + 1);
                try {
                    // Only neighbors already in memory are read; getChunkNow neither loads nor
                    // generates.
                    ChunkAccess neighbor = level.getChunkSource().getChunkNow(center.x + dX, center.z + dZ);
                    if (neighbor != null) {
                        long[] raw = neighbor.getOrCreateHeightmapUnprimed(
                                net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG)
                                .getRawData();
                        if (raw != null && raw.length > 0) {
                            // Copied so that later changes to the live chunk's heightmap do not
                            // reach the request.
                            result[idx] = raw.clone();
                        }
                    }
                } catch (Throwable ignored) {
                    // Voisin non disponible — l'entrée reste null
                }
            }
        }
        return result;
    }
}
