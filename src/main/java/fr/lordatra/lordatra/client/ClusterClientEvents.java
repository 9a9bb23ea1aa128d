package fr.lordatra.lordatra.client;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.lod.HandBob;
import fr.lordatra.lordatra.network.handler.ClientPayloadHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * NeoForge client event bus listener for LordaTra Cluster.
 *
 * <ul>
 *   <li><b>Barrière de génération</b> — si le joueur s'approche du bord du terrain
 *       généré (dans les 3 derniers chunks autour du centre du heartbeat), on le
 *       maintient dans le périmètre et on annule son mouvement horizontal vers le bord.
 *       Un message action-bar informe le joueur que la zone est en cours de génération.</li>
 *   <li>Le rayon "safe" est fourni par {@link ClientPayloadHandler}.</li>
 * </ul>
 */
public final class ClusterClientEvents {

    private ClusterClientEvents() {}

    /** Interval between capacity heartbeats (in game ticks). 100 ticks = 5 seconds. */
    private static final int HEARTBEAT_INTERVAL_TICKS = 100;

    private static int tickCounter = 0;

    /** Last known client dimension. */
    private static ResourceLocation lastDimension = null;

    /**
     * Set to {@code true} when the client joins a server.
     *
     * The heartbeat is sent on join (login); the flag is still consumed from the
     * tick event as a fallback.
     */
    private static volatile boolean needsInitialHeartbeat = false;

    /**
     * Nombre de chunks avant la bordure du périmètre généré à partir duquel
     * la barrière commence à agir.
     */
    private static final double BRAKE_MARGIN_CHUNKS = 3.0;

    /**
     * Buffer supplémentaire appliqué à partir de la bordure pour éviter
     * de pénétrer dans la zone "non généré".
     */
    private static final double STOP_BUFFER_CHUNKS = 0.0;

    /** Durée max d'âge du heartbeat pour considérer la barrière active (ms). */
    private static final long SAFE_DISTANCE_MAX_AGE_MS = 5_000L;

    // =========================================================================
    // Registration
    // =========================================================================

    public static void register() {
        NeoForge.EVENT_BUS.register(ClusterClientEvents.class);
    }

    // =========================================================================
    // Client tick — heartbeat + generation barrier
    // =========================================================================

    /**
     * Fires after each level tick. Used as a lightweight scheduler to send the
     * periodic worker capacity heartbeat.
     */
    @SubscribeEvent
    public static void onClientTick(LevelTickEvent.Post event) {
        // LevelTickEvent.Post also fires for server-side levels, such as an integrated server's.
        // Only the client level drives the heartbeat and the barrier.
        if (!event.getLevel().isClientSide()) return;

        // Track last known client dimension (best-effort).
        var mc = Minecraft.getInstance();
        if (mc.level != null) {
            lastDimension = mc.level.dimension().location();
        }

        // Heartbeat gating:
        // - Without a connection, no barrier and no heartbeats.
        // - If connected, send an initial heartbeat once if still pending, then periodic heartbeats.
        var conn = mc.getConnection();
        // Resetting the counter while disconnected means the first periodic heartbeat after a new
        // connection comes a full interval after joining.
        if (conn == null) {
            tickCounter = 0;
            return;
        }

        // Apply generation barrier before heartbeat.
        applyGenerationBarrier(mc);

        // Fallback initial heartbeat if the login handler did not send it.
        if (needsInitialHeartbeat) {
            // The flag is cleared before sending, so this fallback fires at most once per login
            // even if the send throws.
            needsInitialHeartbeat = false;
            LordaTra.LOGGER.info("[LordaTra/Client] Sending initial heartbeat (tick fallback) — dim={}", lastDimension);
            ClientPayloadHandler.sendCapacityHeartbeat(lastDimension);
        }

        tickCounter++;
        // 100 ticks is 5 s at 20 TPS. This is the same span as SAFE_DISTANCE_MAX_AGE_MS (5 000
        // ms), so keep both in mind when tuning either one.
        if (tickCounter >= HEARTBEAT_INTERVAL_TICKS) {
            tickCounter = 0;
            ClientPayloadHandler.sendCapacityHeartbeat(lastDimension);
            LordaTra.LOGGER.debug("[LordaTra] Heartbeat sent (dim={})", lastDimension);
        }
    }

    /**
     * Si le joueur s'approche trop du bord du terrain généré, le replace dans le
     * périmètre, annule son mouvement horizontal et affiche un message d'information.
     *
     * @param mc instance Minecraft
     */
private static void applyGenerationBarrier(Minecraft mc) {
    // The player is null before the client has spawned into a level.
    if (mc.player == null) return;

    int radius = ClientPayloadHandler.getSafeRadiusChunks();
    // A negative radius means no safe-radius data has been received yet, so there is no perimeter
    // to enforce.
    if (radius < 0) return; // Pas encore de heartbeat reçu

    // Barrière inactive si les données du heartbeat sont trop anciennes
    long ageMs = System.currentTimeMillis() - ClientPayloadHandler.getSafeUpdatedAtMs();
    // Stale data disables the barrier, so the player is never held inside a perimeter older than 5
    // s.
    if (ageMs > SAFE_DISTANCE_MAX_AGE_MS) return;
    // Spectators are never held back by the barrier.
    if (mc.player.isSpectator()) return;

    int centerX = ClientPayloadHandler.getSafeCenterChunkX();
    int centerZ = ClientPayloadHandler.getSafeCenterChunkZ();

    // floor before the cast, then an arithmetic shift, rounds toward negative infinity. For
    // example, x = -0.5 floors to -1, and -1 >> 4 = -1 (chunk -1). A plain cast would give chunk
    // 0.
    int pcx = (int) Math.floor(mc.player.getX()) >> 4;
    int pcz = (int) Math.floor(mc.player.getZ()) >> 4;
    int dcx = Math.abs(pcx - centerX);
    int dcz = Math.abs(pcz - centerZ);

    // Chebyshev distance, so the perimeter is a square of chunks around the centre. For example,
    // centre (0,0) and player chunk (5,-8) give distChunks = 8.
    double distChunks = Math.max(dcx, dcz);
    // With radius 10 and distChunks 8, remaining is 2. That is within the 3-chunk margin, so the
    // clamp below is evaluated.
    double remaining = radius - distChunks;

    // Zone safe — pas de barrière.
    if (remaining > BRAKE_MARGIN_CHUNKS) return;

    double maxDistChunks = radius - STOP_BUFFER_CHUNKS;
    // This floor keeps the bounds from inverting when the radius is smaller than the buffer.
    if (maxDistChunks < 0.0) maxDistChunks = 0.0;

    // Bornes du périmètre en blocs (frontière exclusive)
    double minX = (centerX - maxDistChunks) * 16.0;
    // The +16 includes the whole far-edge chunk. With centre 0 and radius 10, minX = -160 and maxX
    // = 176, which covers chunks -10..10 inclusive.
    double maxX = (centerX + maxDistChunks) * 16.0 + 16.0;
    double minZ = (centerZ - maxDistChunks) * 16.0;
    double maxZ = (centerZ + maxDistChunks) * 16.0 + 16.0;

    // Marge minimale pour éviter d'atteindre le bord
    final double MARGIN = 0.35;

    double px = mc.player.getX();
    double pz = mc.player.getZ();
    // The MARGIN keeps the player 0.35 blocks inside the bounds. With the example above, x stays
    // within [-159.65, 175.65].
    double clampedX = Math.max(minX + MARGIN, Math.min(maxX - MARGIN, px));
    double clampedZ = Math.max(minZ + MARGIN, Math.min(maxZ - MARGIN, pz));

    // Math.min/max return px unchanged when it is already in range, so exact comparison is true
    // only when the clamp actually moved the player.
    boolean hitWall = (clampedX != px) || (clampedZ != pz);

    // Freinage de la vélocité sur l'axe concerné
    if (hitWall) {
        Vec3 v = mc.player.getDeltaMovement();
        // Only the clamped axis loses velocity. Motion along the wall and vertical motion (v.y)
        // are kept, so the player can still slide along the edge.
        double nvx = (clampedX != px) ? 0.0 : v.x;
        double nvz = (clampedZ != pz) ? 0.0 : v.z;
        mc.player.setDeltaMovement(nvx, v.y, nvz);

        // Replacer le joueur hors de la zone interdite
        mc.player.setPos(clampedX, mc.player.getY(), clampedZ);
    }

    // Message action-bar
    if (hitWall) {
        mc.player.displayClientMessage(
                Component.literal("§e⛔ Limite du terrain généré — zone en cours de génération…"),
                true
        );
    }
}

    /** Rendu du bras en première personne : balancement de la main (option « Animation de la main »). */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // This runs on every first-person hand render, independently of the barrier and heartbeat.
        HandBob.apply(event.getPoseStack(), Minecraft.getInstance().player, event.getPartialTick());
    }

    // =========================================================================
    // Logout — clean worker pool reset
    // =========================================================================

    /**
     * Shuts down the worker pool and clears client state when the player
     * disconnects from a server, so that the next server join starts with a clean state.
     */
    @SubscribeEvent
    public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        LordaTra.LOGGER.info("[LordaTra] Disconnected — shutting down worker pool.");
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                    Component.literal("§7[LordaTra] Déconnecté — workers arrêtés."),
                    true);
        }
        // The pool is shut down first; the caches, grid and counters are then reset so the next
        // LoggingIn starts from empty state.
        ClientPayloadHandler.shutdown();
        ClientChunkWorker.clearBundleCache();
        // Vider la grille de GridOverlayState — plus de workers connectés
        GridOverlayState.get().clear();
        // Clearing the dimension stops a later fallback heartbeat from reporting the previous
        // server's dimension.
        tickCounter = 0;
        lastDimension = null;

        // Client is no longer connected — disable heartbeats immediately.
        needsInitialHeartbeat = false;
    }

    // =========================================================================
    // Login — seed pool at join
    // =========================================================================

    /**
     * Resizes the worker pool at server join time.
     *
     * <p><b>Mode AUTO</b> : si un résultat de benchmark est en cache ({@link CpuBenchmark#getLastResult()}),
     * il est utilisé directement.
     * Le benchmark n'est lancé que si aucun résultat n'est disponible.</p>
     *
     * <p>Le benchmark s'exécute dans un thread de fond ; 2 slots temporaires sont
     * utilisés en attendant son résultat.</p>
     *
     * <p>Dans les autres modes, le nombre de threads configuré est appliqué directement sans benchmark.</p>
     */
    @SubscribeEvent
    public static void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        LordaTraConfig cfg = LordaTraConfig.get();

        if (cfg.getPerfMode() == LordaTraConfig.PerformanceMode.AUTO) {
            int cachedSlots = CpuBenchmark.getLastResult();
            // A value above 0 means a benchmark has run or a cached value was injected; -1 means
            // neither has happened.
            if (cachedSlots > 0) {
                // Résultat déjà en cache : pas besoin de relancer le benchmark.
                LordaTra.LOGGER.info(
                        "[LordaTra] Joined server — mode AUTO : {} slots depuis cache (pas de benchmark).", cachedSlots);
                // This cached path never starts a benchmark thread.
                ClientPayloadHandler.resizePool(cachedSlots);
            } else {
                // Pas de cache : démarrer 2 slots temporaires et lancer le benchmark async.
                ClientPayloadHandler.resizePool(2);
                LordaTra.LOGGER.info(
                        "[LordaTra] Joined server — mode AUTO : benchmark CPU en cours (2 slots temporaires)…");

                // thenAccept runs on the benchmark thread. execute() hands the pool resize, config
                // save and player message to the client thread.
                CpuBenchmark.runAsync().thenAccept(slots ->
                        Minecraft.getInstance().execute(() -> {
                            LordaTra.LOGGER.info(
                                    "[LordaTra/Auto] Benchmark terminé : {} slots recommandés ({}ms/chunk estimé).",
                                    slots, CpuBenchmark.getLastLatencyMs());
                            ClientPayloadHandler.resizePool(slots);

                            // Persister en config pour la prochaine connexion
                            cfg.save();

                            // Envoyer un heartbeat immédiat avec les nouveaux workers
                            ResourceLocation dim = null;
                            Minecraft mc = Minecraft.getInstance();
                            if (mc.level != null) dim = mc.level.dimension().location();
                            // dim may be null if no level is loaded yet when the benchmark
                            // finishes.
                            ClientPayloadHandler.sendCapacityHeartbeat(dim);

                            // Feedback in-game
                            if (mc.player != null && cfg.isActionBarVisible()) {
                                // This message is shown only when the action bar is enabled and a
                                // player exists at completion time.
                                mc.player.displayClientMessage(
                                        Component.literal(
                                                "§bLordaTra §a✔ §7AUTO — §e" + slots + " slots §8(~"
                                                        + CpuBenchmark.getLastLatencyMs() + "ms/chunk / " + cfg.getDisplayMode().name() + ")"),
                                        true);
                            }
                        })
                );
            }
        } else {
            int poolSize = cfg.getEffectiveThreadCount();
            ClientPayloadHandler.resizePool(poolSize);
            LordaTra.LOGGER.info(
                    "[LordaTra] Joined server — advertising {} worker threads (mode={}).",
                    poolSize, cfg.getPerfMode());
        }

        // Feedback immédiat dans l'action bar
        Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            // The action bar may be hidden by config; the player may be absent when this queued
            // task runs.
            if (mc.player != null && cfg.isActionBarVisible()) {
                String modeStr;
                if (cfg.getPerfMode() == LordaTraConfig.PerformanceMode.AUTO) {
                    int s = cfg.getEffectiveThreadCount();
                    modeStr = s > 2 ? "AUTO §8(" + s + " slots)" : "AUTO §8(benchmark en cours…)";
                } else {
                    modeStr = cfg.getPerfMode().name()
                            + " §8(" + cfg.getEffectiveThreadCount() + " slots)";
                }
                mc.player.displayClientMessage(
                        Component.literal(
                                "§bLordaTra §a✔ §7Worker prêt §8— " + modeStr),
                        true);
            }
        });

        // Baseline immediate heartbeat, deferred to the client thread.
        needsInitialHeartbeat = true;
        // Deferred to the client thread because the player and level may not be ready when
        // LoggingIn is handled.
        Minecraft.getInstance().execute(() -> {
            try {
                ResourceLocation dim = null;
                Minecraft mc = Minecraft.getInstance();
                if (mc.level != null) dim = mc.level.dimension().location();

                LordaTra.LOGGER.info("[LordaTra/Client] Sending initial heartbeat (login) — dim={} slots={}",
                        dim, cfg.getEffectiveThreadCount());

                ClientPayloadHandler.sendCapacityHeartbeat(dim);
                // The flag is cleared only after a successful send. If the send throws, it stays
                // set and the next connected client tick sends the heartbeat instead.
                needsInitialHeartbeat = false;
            } catch (Throwable t) {
                // Catching Throwable keeps a failed heartbeat from escaping into the client
                // thread's task queue; the tick fallback covers the retry.
                LordaTra.LOGGER.error("[LordaTra/Client] Initial heartbeat failed: {}", t.toString(), t);
            }
        });
    }
}
