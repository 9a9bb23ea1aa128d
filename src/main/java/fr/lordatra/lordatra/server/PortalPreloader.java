package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Surveille la position des joueurs et déclenche la génération anticipée dans
 * la dimension cible quand un joueur approche d'un portail.
 *
 * <h2>Fonctionnement</h2>
 * <p>À chaque appel de {@link #tick}, pour chaque joueur hors cooldown, effectue
 * un scan 1-in-2 autour de sa position :
 * <ul>
 *   <li>Si un bloc {@code NetherPortalBlock} est trouvé dans un rayon de 16 blocs,
 *       calcule la position cible dans la dimension opposée (÷8 ou ×8)</li>
 *   <li>Soumet jusqu'à 2 chunks du rayon {@link #PRELOAD_RADIUS_CHUNKS} autour
 *       du point de sortie via {@link ServerOrchestratorManager#submitChunkRequest}</li>
 * </ul>
 *
 * <h2>Dispatch worker</h2>
 * <p>Délègue à {@code ServerOrchestratorManager.submitChunkRequest()}. Rien n'est
 * soumis si le manager est absent ou si aucun worker n'est enregistré.
 *
 * <h2>Cooldown</h2>
 * <p>Chaque joueur a un cooldown de {@link #PRELOAD_COOLDOWN_TICKS} appels de
 * {@link #tick} entre deux déclenchements pour éviter de surcharger les workers.
 *
 * <h2>Anti-doublon</h2>
 * <p>On ignore les chunks déjà générés, déjà présents dans {@link PreloadedChunkCache},
 * déjà soumis ou déjà marqués comme préchargés.
 */
public final class PortalPreloader {

    // Singleton
    private static final PortalPreloader INSTANCE = new PortalPreloader();
    /**
     * Single shared instance. Its maps and sets are plain HashMap/HashSet with no locking, so tick
     * and evict must run on the same thread.
     */
    public  static PortalPreloader getInstance() { return INSTANCE; }
    private PortalPreloader() {}

    // ---- Constantes --------------------------------------------------------

    /** Rayon de détection des portails autour du joueur (en blocs). */
    private static final int TRIGGER_RADIUS_BLOCKS   = 16;

    /** Rayon de préchargement autour du point de sortie (en chunks, 3 → 7×7). */
    private static final int PRELOAD_RADIUS_CHUNKS   = 3;

    /** Cooldown entre deux préchargements pour un même joueur (en appels de tick). */
    private static final int PRELOAD_COOLDOWN_TICKS  = 100;

    /** Nombre maximum de chunks à soumettre lors d'un appel de tick. */
    private static final int MAX_SUBMIT_PER_TICK     = 2;

    /** Coordonnée Y par défaut du point de sortie. */
    private static final int DEFAULT_NETHER_Y        = 64;

    // ---- État interne ------------------------------------------------------

    /** Cooldown par joueur — UUID → ticks restants avant prochain déclenchement. */
    private final Map<UUID, Integer> cooldowns = new HashMap<>();

    /**
     * Clés "dimension:x,z" des chunks déjà soumis, pour ne pas les re-soumettre
     * sur les ticks suivants. Vidé par {@link #evict()}.
     */
    private final Set<String> alreadySubmitted = new HashSet<>();

    /**
     * Chunks déjà soumis ou déjà générés. On ne les re-soumet plus sur les ticks
     * suivants. Les ajouts après soumission sont bornés à MAX_COMPLETED_PRELOADS.
     */
    private final Set<String> completedPreloads = new HashSet<>();
    /**
     * Keys are never removed from completedPreloads in this class. Once it holds 512 keys, newly
     * submitted chunks stop being recorded here and only alreadySubmitted guards them until the
     * next evict. Chunks found already generated are added regardless of the cap.
     */
    private static final int MAX_COMPLETED_PRELOADS = 512;

    // =========================================================================
    // Point d'entrée
    // =========================================================================

    /**
     * Scanne les joueurs pour détecter les portails proches et soumet les
     * chunks destination via {@link ServerOrchestratorManager#submitChunkRequest}.
     *
     * @param server le serveur Minecraft courant
     */
    public void tick(MinecraftServer server) {
        // Décrémente les cooldowns
        cooldowns.replaceAll((uuid, remaining) -> remaining - 1);
        // Decrement, then drop at zero. A player given 100 is skipped on the next 99 calls and
        // scanned again on the 100th.
        cooldowns.values().removeIf(remaining -> remaining <= 0);

        int submitted = 0;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The budget of 2 is shared by all players in list order, so later players get nothing
            // once earlier ones use it up.
            if (submitted >= MAX_SUBMIT_PER_TICK) break;

            UUID uid = player.getUUID();
            if (cooldowns.containsKey(uid)) continue;

            PortalTarget target = findNearbyPortalTarget(player, server);
            if (target == null) continue;

            int count = submitPreload(server, player, target, MAX_SUBMIT_PER_TICK - submitted);
            // The cooldown is set only when something was submitted. A player near a portal whose
            // chunks are all skipped is rescanned on every call.
            if (count > 0) {
                submitted += count;
                cooldowns.put(uid, PRELOAD_COOLDOWN_TICKS);
                LordaTra.LOGGER.info(
                        "[PortalPreloader] Joueur {} proche d'un portail {} → {} chunks pré-chargés dans {}.",
                        player.getGameProfile().getName(), target.fromDim.location(),
                        count, target.toDim.location());
            }
        }
    }

    /**
     * Remet à zéro l'ensemble anti-doublon pour éviter une croissance infinie du Set.
     */
    public void evict() {
        int before = alreadySubmitted.size();
        // Only alreadySubmitted is cleared. completedPreloads keeps its keys, so chunks recorded
        // there stay skipped after this call.
        alreadySubmitted.clear();
        if (before > 0) {
            LordaTra.LOGGER.debug("[PortalPreloader] Evict: {} entrées supprimées.", before);
        }
    }

    // =========================================================================
    // Détection de portail
    // =========================================================================

    private static PortalTarget findNearbyPortalTarget(ServerPlayer player, MinecraftServer server) {
        ResourceKey<Level> currentDim = player.level().dimension();
        ResourceKey<Level> targetDim;

        // Only the overworld and the nether are paired. Any other dimension yields no target.
        if (currentDim.equals(Level.OVERWORLD))     targetDim = Level.NETHER;
        else if (currentDim.equals(Level.NETHER))   targetDim = Level.OVERWORLD;
        else return null;

        ServerLevel targetLevel = server.getLevel(targetDim);
        if (targetLevel == null) return null;
        // Nothing is scanned unless the destination uses DistributedChunkGenerator, the same check
        // that submitPreload repeats.
        if (!(targetLevel.getChunkSource().getGenerator() instanceof DistributedChunkGenerator))
            return null;

        BlockPos playerPos = player.blockPosition();

        // A step of 2 on each axis gives 17 offsets per axis, so up to 4913 block reads per player
        // per call. Odd offsets are never checked. The first hit in dx, dy, dz order wins, not the
        // closest portal.
        for (int dx = -TRIGGER_RADIUS_BLOCKS; dx <= TRIGGER_RADIUS_BLOCKS; dx += 2) {
            for (int dy = -TRIGGER_RADIUS_BLOCKS; dy <= TRIGGER_RADIUS_BLOCKS; dy += 2) {
                for (int dz = -TRIGGER_RADIUS_BLOCKS; dz <= TRIGGER_RADIUS_BLOCKS; dz += 2) {
                    BlockPos check = playerPos.offset(dx, dy, dz);
                    // A block read that throws is treated as no portal at that position.
                    try {
                        if (!(player.level().getBlockState(check).getBlock() instanceof NetherPortalBlock)) continue;
                        return computeTarget(check, currentDim, targetDim);
                    } catch (Throwable e) {
                        // bloc illisible : on passe au suivant
                    }
                }
            }
        }
        return null;
    }

    private static PortalTarget computeTarget(BlockPos portalPos,
                                               ResourceKey<Level> from, ResourceKey<Level> to) {
        double destX, destZ;
        if (from.equals(Level.OVERWORLD)) {
            // Overworld to nether divides by 8, e.g. x=1000 becomes 125.0. Nether to overworld
            // multiplies by 8.
            destX = portalPos.getX() / 8.0;
            destZ = portalPos.getZ() / 8.0;
        } else {
            destX = portalPos.getX() * 8.0;
            destZ = portalPos.getZ() * 8.0;
        }
        // The cast truncates toward zero: 1003/8.0 = 125.375 becomes 125, and -12/8.0 = -1.5
        // becomes -1. The portal's Y is not carried into the target.
        return new PortalTarget(from, to, (int) destX, (int) destZ);
    }

    // =========================================================================
    // Soumission de préchargement
    // =========================================================================

    /**
     * Soumet des requêtes de chunk pour la zone {@code ≤ PRELOAD_RADIUS_CHUNKS}
     * autour du point de sortie dans la dimension cible.
     *
     * <p>On ne re-soumet pas les chunks déjà dans {@link PreloadedChunkCache}
     * (ni pending ni ready) ni ceux déjà soumis, pour éviter de spammer
     * {@code submitChunkRequest} sur plusieurs ticks successifs.
     *
     * <p>Le dispatch est délégué à {@link ServerOrchestratorManager#submitChunkRequest}.
     *
     * @param server   serveur Minecraft (pour retrouver le niveau de destination)
     * @param player   joueur à l'origine du déclenchement
     * @param target   cible (dimension source/destination, position de sortie)
     * @param maxSubmit nombre maximum de chunks à soumettre lors de cet appel
     * @return nombre de chunks effectivement soumis (0 si aucun manager / aucun worker)
     */
    private int submitPreload(MinecraftServer server, ServerPlayer player,
                               PortalTarget target, int maxSubmit) {
        ServerLevel destLevel = server.getLevel(target.toDim);
        if (destLevel == null) return 0;

        if (!(destLevel.getChunkSource().getGenerator() instanceof DistributedChunkGenerator dcg)) return 0;

        ServerOrchestratorManager orchestrator = ServerOrchestratorManager.getInstance();
        if (orchestrator == null) return 0;

        // Vérifie qu'au moins un worker est disponible (évite les appels inutiles)
        if (orchestrator.getWorkerRegistry().workerCount() == 0) return 0;

        // Block to chunk coordinate rounds down: 125 becomes 7, and -1 becomes -1.
        int centerCx = SectionPos.blockToSectionCoord(target.destBlockX);
        int centerCz = SectionPos.blockToSectionCoord(target.destBlockZ);

        // Collecte les candidats triés du plus proche au plus éloigné
        List<ChunkPos> candidates = new ArrayList<>();
        // Radius 3 gives 7×7 = 49 candidates, and only the nearest maxSubmit of them not already
        // skipped go out per call.
        for (int dx = -PRELOAD_RADIUS_CHUNKS; dx <= PRELOAD_RADIUS_CHUNKS; dx++) {
            for (int dz = -PRELOAD_RADIUS_CHUNKS; dz <= PRELOAD_RADIUS_CHUNKS; dz++) {
                candidates.add(new ChunkPos(centerCx + dx, centerCz + dz));
            }
        }
        // Sorts by Manhattan distance from the centre. List.sort is stable, so ties keep the
        // dx-then-dz order they were added in.
        candidates.sort((a, b) -> {
            int da = Math.abs(a.x - centerCx) + Math.abs(a.z - centerCz);
            int db = Math.abs(b.x - centerCx) + Math.abs(b.z - centerCz);
            return Integer.compare(da, db);
        });

        int submitted = 0;
        String             dimStr  = target.toDim.location().toString();
        long               seed    = destLevel.getSeed();

        // Extrait les métadonnées NoiseBundle depuis le générateur de destination
        net.minecraft.resources.ResourceLocation noiseKey = dcg.generatorSettings()
                .unwrapKey()
                .map(k -> k.location())
                .orElse(net.minecraft.resources.ResourceLocation.parse("minecraft:overworld"));
        byte[] noiseNbt = dcg.getCachedNoiseBundle();

        // Bundle absent (pas encore disponible) : rien n'est soumis pour ce tick.
        if (noiseNbt == null || noiseNbt.length == 0) {
            // A missing bundle returns 0, so the caller sets no cooldown and the player is retried
            // on the next call.
            LordaTra.LOGGER.debug("[PortalPreloader] Bundle NBT null pour dim={} — préchargement ignoré (trop tôt).", dimStr);
            return 0;
        }

        // Biome par défaut — le preloader ne connaît pas le biome exact du point de sortie.
        net.minecraft.resources.ResourceLocation biomeKey =
                net.minecraft.resources.ResourceLocation.parse("minecraft:plains");

        for (ChunkPos cp : candidates) {
            if (submitted >= maxSubmit) break;

            // The key is "dimension id:x,z", e.g. "minecraft:the_nether:7,-1". completedPreloads
            // and alreadySubmitted both rely on this exact format.
            String key = dimStr + ":" + cp.x + "," + cp.z;

            // Chunk déjà soumis ou déjà généré lors d'un appel précédent → ne plus le re-soumettre.
            if (completedPreloads.contains(key)) continue;

            // Skip si le chunk est déjà chargé dans le monde au moins jusqu'au stade NOISE
            ChunkAccess existing = destLevel.getChunkSource().getChunkNow(cp.x, cp.z);
            // A loaded chunk at NOISE or later counts as generated and is remembered in
            // completedPreloads for good.
            if (existing != null && existing.getPersistedStatus().isOrAfter(ChunkStatus.NOISE)) {
                // Déjà généré : on mémorise pour ne plus le re-tester.
                completedPreloads.add(key);
                continue;
            }

            // Skip si déjà dans le cache de préchargement
            if (PreloadedChunkCache.getInstance().get(target.toDim, cp) != null) continue;

            // Skip si déjà soumis depuis le dernier evict()
            if (!alreadySubmitted.add(key)) continue;

            try {
                orchestrator.submitChunkRequest(
                        cp, target.toDim, seed,
                        noiseKey, noiseNbt, biomeKey,
                        null, null,
                        player,
                        true                // urgent
                );
                // Counted only when submitChunkRequest returned without throwing.
                submitted++;
                // Marque complété pour ne plus re-demander ce chunk, dans la limite
                // de MAX_COMPLETED_PRELOADS entrées
                if (completedPreloads.size() < MAX_COMPLETED_PRELOADS) completedPreloads.add(key);
            } catch (Throwable e) {
                // A failure is logged at debug and the loop moves on to the next candidate.
                LordaTra.LOGGER.debug("[PortalPreloader] Submit failed pour chunk ({},{}) dim={}: {}",
                        cp.x, cp.z, dimStr, e.getMessage());
            }
        }

        return submitted;
    }

    // =========================================================================
    // Record
    // =========================================================================

    /**
     * Cible de préchargement pour un portail détecté.
     *
     * fromDim = dimension source, toDim = dimension destination.
     * La position dest est déjà convertie (÷8 Overworld→Nether, ×8 Nether→Overworld).
     */
    private record PortalTarget(
            ResourceKey<Level> fromDim,
            ResourceKey<Level> toDim,
            int                destBlockX,
            int                destBlockZ
    ) {}
}
