package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.handler.ServerPayloadHandler;
import fr.lordatra.lordatra.network.payload.SafeDistancePayload;
import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;
import fr.lordatra.lordatra.server.inject.GeneratorInjector;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Écoute les événements NeoForge serveur/joueur et orchestre le routage des chunks.
 *
 * <ul>
 *   <li><b>Register</b> — enregistre le Codec de {@link DistributedChunkGenerator}</li>
 *   <li><b>ServerStarting</b> — crée l'orchestrateur</li>
 *   <li><b>ServerStopping</b> — détruit l'orchestrateur</li>
 *   <li><b>PlayerLoggedIn / LoggedOut</b> — synchronise le registre des workers</li>
 *   <li><b>PlayerChangedDimension / EntityTeleport</b> — déclenche PRÉ-TP RECOVERY</li>
 *   <li><b>ServerTickPost</b> — évicte le cache de prefetch périodiquement</li>
 * </ul>
 */
public final class ClusterServerEvents {

    private ClusterServerEvents() {}

    /** Enregistre les listeners sur le bus NeoForge et sur le bus du mod. */
    public static void register(IEventBus modEventBus) {
        // Registering the class hooks only its static @SubscribeEvent methods on the game bus.
        // RegisterEvent is a mod-bus event, which is why it is added separately on the mod bus.
        NeoForge.EVENT_BUS.register(ClusterServerEvents.class);
        modEventBus.addListener(ClusterServerEvents::onRegisterChunkGenerator);
    }

    @SuppressWarnings("CodeBlock2Expr")
    public static void onRegisterChunkGenerator(RegisterEvent event) {
        // RegisterEvent fires once per registry; the callback only runs for the chunk-generator
        // registry.
        event.register(
                Registries.CHUNK_GENERATOR,
                registry -> {
                    registry.register(ResourceLocation.fromNamespaceAndPath("lordatra", "distributed"),
                                      DistributedChunkGenerator.CODEC);
                }
        );
        LordaTra.LOGGER.debug("[ClusterServerEvents] Registered chunk generator codec 'lordatra:distributed'.");
    }

    // -------------------------------------------------------------------------
    // Cycle de vie du serveur
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();

        // S'assurer que les pools sont prêts au démarrage de la partie.
        DistributedChunkGenerator.ensurePoolsAlive();
        ServerOrchestratorManager.init();
        ServerOrchestratorManager
                .getInstance()
                .setServer(server);
        // Injecter les wrappers de générateur dans les ServerLevel du serveur
        GeneratorInjector.injectAll(server);
        LordaTraServerConfig cfg = LordaTraServerConfig.get();
        LordaTra.LOGGER.info(
                "[ClusterServerEvents] Orchestrator initialized for server '{}'. Mode: {} (neighborWaitMs={}).",
                server.name(),
                cfg.isAnarchicGeneration() ? "ANARCHIC" : "PRO",
                cfg.getNeighborWaitMaxMs()
        );
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ServerOrchestratorManager.destroy();
        PreloadedChunkCache.getInstance().clear();
        DistributedHeightmapCache.getInstance().clear();
        DegradedChunkRegistry.getInstance().clear();
        // Reset LoD state.
        LodBundleSender.reset();
        ServerLodGenerator.reset();
        AtlasBackfill.reset();
        LordaTraDiag.stop(event.getServer());
        // Fermer les stores LoD.
        VoxelLodStore.closeAll();
        // Persister la config serveur
        LordaTraServerConfig.get().save();
        // Réinitialiser le pré-générateur (fin de session)
        BackgroundPregenerator.getInstance().reset();
        // Les pools de génération restent vivants (threads daemon) pour la prochaine partie.
        LordaTra.LOGGER.info("[ClusterServerEvents] Orchestrator destroyed.");
        LordaTra.LOGGER.info("[ClusterServerEvents] Pools de génération conservés vivants (daemon) — pas de shutdown au stop monde.");
    }

    // -------------------------------------------------------------------------
    // Connexion / déconnexion des joueurs
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if ((!(event.getEntity() instanceof ServerPlayer player))) {return;}

        String name = player
                .getGameProfile()
                .getName();
        UUID playerId = player.getUUID();

        // Réserver le slot worker dès la connexion.
        ServerPayloadHandler.onWorkerConnect(playerId);
        LordaTra.LOGGER.info("[ClusterServerEvents] Worker slot reserved for {} ({}).", name, playerId);

        // LoD : notifier l'arrivée du joueur (best-effort, indépendant du handshake guard).
        try {
            // Any failure here is swallowed so that the rest of the login handling, including the
            // handshake timer, still runs.
            ServerLodGenerator.onPlayerJoined(name);
        } catch (Throwable ignored) {}

        // Lancer le timer du handshake guard — si aucun heartbeat reçu dans le délai configuré, kick.
        if (LordaTraServerConfig
                .get()
                .isWorkerKickEnabled()) {
            // The timer starts only if kicking is enabled at login time. Players who joined while
            // it was disabled are never tracked, even if it is enabled later.
            pendingHandshake.put(playerId, System.nanoTime());
            LordaTra.LOGGER.debug(
                    "[HandshakeGuard] Timer démarré pour {} — kick si pas de heartbeat dans {}s.",
                    name, LordaTraServerConfig.get().getWorkerKickDelaySeconds()
            );
        }
        // Resend LoD des chunks autour du spawn monde puis autour du joueur, et atlas complet.
        try {
            ServerLevel ow = player.server.overworld();
            if (ow != null) {
                BlockPos sp = ow.getSharedSpawnPos();
                // The block coordinates of the spawn point are shifted to chunk coordinates. For
                // example, z = -1 gives chunk -1 and z = 31 gives chunk 1.
                ServerLodGenerator.queueResendLoadedVoxel(ow, sp.getX() >> 4, sp.getZ() >> 4, ServerLodGenerator.streamRadius());
            }
            ServerLodGenerator.queueResendLoadedVoxel(
                    player.serverLevel(), player.chunkPosition().x, player.chunkPosition().z,
                    ServerLodGenerator.streamRadius());
            ServerLodGenerator.queueAtlasFull(player.serverLevel(), player.chunkPosition().x, player.chunkPosition().z);
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[LordaTra] Queue resend voxel spawn échoué: {}", t.toString());
        }
    }

    /**
     * Appelé depuis ServerPayloadHandler quand un WorkerCapacityPayload arrive.
     * Retire le joueur du handshake guard pour éviter un faux-positif kick.
     */
    public static void markWorkerHandshakeReceived(UUID playerId) {
        // remove returns null when the player is not pending: kick disabled, heartbeat already
        // counted, or entry already expired. In that case nothing happens, so repeated heartbeats
        // are no-ops.
        Long loginNanos = pendingHandshake.remove(playerId);
        if (loginNanos != null) {
            // Converts the elapsed nanoseconds to ms for logging only; for example, 1_500_000_000
            // ns gives 1500 ms.
            long elapsedMs = (System.nanoTime() - loginNanos) / 1_000_000L;
            LordaTra.LOGGER.info(
                    "[HandshakeGuard] Heartbeat reçu de {} — handshake OK ({}ms après login).",
                    playerId, elapsedMs
            );
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if ((!(event.getEntity() instanceof ServerPlayer player))) {return;}
        ServerOrchestratorManager orchestrator = ServerOrchestratorManager.getInstance();
        // Without an orchestrator, that is outside a running server session, dimension changes are
        // ignored.
        if (orchestrator == null) {return;}

        LordaTra.LOGGER.warn(
                "[ClusterServerEvents] {} change de dimension : {} → {}",
                player
                        .getGameProfile()
                        .getName(),
                event
                        .getFrom()
                        .location(),
                event
                        .getTo()
                        .location()
        );
        orchestrator.onPlayerChangeDimension(player.getUUID(), event.getFrom(), event.getTo());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {return;}
        UUID playerId = player.getUUID();
        ServerOrchestratorManager orchestrator = ServerOrchestratorManager.getInstance();
        // The orchestrator may be absent, but the network-side registry and the LoD state are
        // still cleared.
        if (orchestrator != null) {
            orchestrator.onWorkerDisconnect(playerId);
        }
        ServerPayloadHandler.onWorkerDisconnect(playerId);
        pendingHandshake.remove(playerId);
        LodBundleSender.onPlayerLeave(playerId);
        LodInventoryServer.onPlayerLeft(playerId);
        LordaTra.LOGGER.info(
                "[ClusterServerEvents] Player {} ({}) disconnected — removed from worker registry.",
                player
                        .getGameProfile()
                        .getName(), playerId
        );
    }

    // -------------------------------------------------------------------------
    // Détection de téléportation (PRÉ-DÉTECTION)
    // -------------------------------------------------------------------------

    /**
     * Détecte un TP massif avant qu'il ne soit traité, via l'événement NeoForge.
     * Activé AVANT que les nouveaux chunks soient requis.
     */
    @SubscribeEvent
    public static void onEntityTeleport(EntityTeleportEvent.TeleportCommand event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {return;}
        ServerOrchestratorManager orchestrator = ServerOrchestratorManager.getInstance();
        if (orchestrator == null) {return;}

        double dx = event.getTargetX() - player.getX();
        double dz = event.getTargetZ() - player.getZ();
        double distSq = dx * dx + dz * dz;

        // Squared distances avoid a sqrt and only X and Z are used, so vertical moves never count.
        // For example, a 512-block threshold corresponds to 262144.
        if (distSq > ServerOrchestratorManager.getTpRecoveryThresholdSq()) {
            // PRÉ-TP : activer AVANT que les chunks soient requis
            orchestrator.activateTpRecovery(player.getUUID());
            LordaTra.LOGGER.warn(
                    "[ClusterServerEvents] TP pré-détecté pour {} : delta={} blocs → TP Recovery activé PRÉ-TP.",
                    player
                            .getGameProfile()
                            .getName(), (int) Math.sqrt(distSq)
            );
        }
    }

    // -------------------------------------------------------------------------
    // Chargement de chunks
    // -------------------------------------------------------------------------

    /**
     * Côté serveur : efface le marker distribué et invalide le heightmap en cache
     * du chunk chargé, puis le transmet au générateur LoD.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client-side levels are ignored. For accessors that are not a ServerLevel, dim stays null
        // and nothing is done.
        if (event.getLevel().isClientSide()) {return;}
        ChunkPos pos = event.getChunk().getPos();
        LevelAccessor levelAccessor = event.getLevel();
        ResourceKey<Level> dim = null;
        if (levelAccessor instanceof ServerLevel sl) {
            dim = sl.dimension();
        }
        if (dim != null) {
            DistributedChunkGenerator.clearDistributedMarker(pos, dim);
            DistributedHeightmapCache.getInstance().invalidate(dim, pos);
        }
        if (levelAccessor instanceof ServerLevel sl) {
            ServerLodGenerator.onChunkLoaded(sl, event.getChunk());
        }
    }

    // Compteurs pour les intervalles d'éviction (en nombre de ticks)
    private static int cleanupTick   = 0;
    /**
     * These counters are static and are not reset on server stop, so the first interval of a later
     * session in the same process can be shorter.
     */
    private static int preloadTick   = 0;
    private static int evictTick     = 0;
    private static int diagTick      = 0;
    private static int autoSaveTick  = 0;
    private static int portalEvictCycle  = 0;
    private static int handshakeTick     = 0;
    private static int safeDistTick      = 0;

    // ── Handshake guard ────────────────────────────────────────────────────────
    // Map pending : UUID du joueur → timestamp login (nanoTime).
    // Si aucun WorkerCapacityPayload reçu sous workerKickDelaySeconds → kick.
    static final ConcurrentHashMap<UUID, Long> pendingHandshake  = new ConcurrentHashMap<>();

    // Counter of LordaTra chunks injected since the last save,
    // consumed by the periodic 30 s auto-save.
    static final AtomicInteger pendingInjectsSinceLastSave = new AtomicInteger(0);

    // Map dernière dimension connue par joueur — sert à détecter les changements
    // de dimension qui passent par le respawn sans déclencher PlayerChangedDimensionEvent.
    // Les joueurs déconnectés sont retirés au tick.
    private static final ConcurrentHashMap<UUID, ResourceKey<Level>> lastKnownDimension = new ConcurrentHashMap<>();

    /**
     * Détection SECONDAIRE des changements de dimension via PlayerRespawnEvent.
     * <p>
     * Si la dimension après respawn diffère de la dernière dimension connue du joueur,
     * le respawn est traité comme un changement de dimension via
     * {@code orchestrator.onPlayerChangeDimension(uuid, fromDim, toDim)}.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {return;}
        UUID playerId = player.getUUID();
        // The entry is taken with remove, so it is used at most once; the tick loop writes it
        // back. Null means no tick has recorded this player yet, or the orchestrator was absent,
        // since the map is only filled while it exists.
        ResourceKey<Level> fromDim = lastKnownDimension.remove(playerId);
        if (fromDim == null) {return;}

        ResourceKey<Level> toDim = player.level().dimension();
        if (fromDim.equals(toDim)) {return;} // respawn dans la même dim — normal

        ServerOrchestratorManager orchestrator = ServerOrchestratorManager.getInstance();
        if (orchestrator == null) {return;}

        LordaTra.LOGGER.warn(
                "[ClusterServerEvents] {} respawn cross-dim : {} → {} — traité comme changement de dimension.",
                player.getGameProfile().getName(), fromDim.location(), toDim.location()
        );
        orchestrator.onPlayerChangeDimension(playerId, fromDim, toDim);
    }

    @SubscribeEvent
    public static void onServerTickPre(ServerTickEvent.Pre event) {
        PressureMonitor.onTickStart();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // PressureMonitor stoppe le timer et met à jour à chaque FIN de tick.
        PressureMonitor.onTickEnd();
        // Diag pipe LoD.
        LordaTraDiag.onServerTick(server);
        // LoD : traite les resends voxel en attente.
        ServerLodGenerator.tickResend();
        // LoD : drain de l'inventaire serveur.
        LodInventoryServer.tickDrain(server);
        // LoD : démarre la réparation des stores de l'overworld (best-effort).
        try { ServerLevel ow = server.overworld(); if (ow != null) { LodStoreHealer.start(ow); } } catch (Throwable ignored) { /* healer optionnel : ignoré */ }
        // LoD atlas : traitement du backlog.
        ServerLodGenerator.tickAtlas(server);
        // Backfill atlas.
        AtlasBackfill.tick(server);
        // Toutes les 200 ticks (10 s) : re-file le resend voxel LoD autour de chaque joueur
        // (≤ streamRadius). Best-effort.
        if (server.getTickCount() % 200 == 0) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                try {
                    ServerLodGenerator.queueResendLoadedVoxel(
                        p.serverLevel(), p.chunkPosition().x, p.chunkPosition().z,
                        ServerLodGenerator.streamRadius());
                } catch (Throwable ignore) { /* best-effort monde LoD : ignore */ }
            }
        }
        PressureMonitor.onTick();

        ServerOrchestratorManager orchestrator = ServerOrchestratorManager.getInstance();

        // ---- Détection TP massif : comparaison position par distance XZ ----
        if (orchestrator != null) {
            long thresholdSq = ServerOrchestratorManager.getTpRecoveryThresholdSq();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                UUID uid = player.getUUID();
                Vec3 prev = lastPlayerPositions.get(uid);
                Vec3 curr = player.position();
                // On the first tick after a player joins there is no previous position, so a jump
                // on that tick is not detected.
                if (prev != null) {
                    double dx = curr.x - prev.x;
                    double dz = curr.z - prev.z;
                    double distSq = dx * dx + dz * dz;
                    // A command teleport is usually seen twice: once by onEntityTeleport before
                    // the move, and again here when the position has jumped. In that case
                    // activateTpRecovery is called for the same player twice.
                    if (distSq > thresholdSq) {
                        LordaTra.LOGGER.warn(
                                "[ClusterServerEvents] TP massif détecté pour {} : delta={} blocs → TP Recovery activé.",
                                player.getGameProfile().getName(), (int) Math.sqrt(distSq));
                        orchestrator.activateTpRecovery(uid);
                    }
                }
                lastPlayerPositions.put(uid, curr);

                // Track last-known dimension for PlayerRespawnEvent bridge
                // (detects cross-dim changes that bypass PlayerChangedDimensionEvent).
                lastKnownDimension.put(uid, player.level().dimension());
            }
            // Nettoyer les entrées des joueurs déconnectés
            lastPlayerPositions.keySet().removeIf(uid -> server.getPlayerList().getPlayer(uid) == null);
            lastKnownDimension.keySet().removeIf(uid -> server.getPlayerList().getPlayer(uid) == null);
        }

        // ---- Handshake guard (chaque seconde — 20 ticks) ----
        // Kick tout joueur qui n'a pas envoyé de WorkerCapacityPayload dans le délai configuré.
        if (++handshakeTick >= 20) {
            handshakeTick = 0;
            LordaTraServerConfig kickCfg = LordaTraServerConfig.get();
            if (kickCfg.isWorkerKickEnabled() && !pendingHandshake.isEmpty()) {
                long nowNanos = System.nanoTime();
                // The 1_000_000_000L literal keeps the product in long. For example, 30 s gives
                // 30_000_000_000 ns, which is past the int range.
                long delayNanos = kickCfg.getWorkerKickDelaySeconds() * 1_000_000_000L;

                // Removing entries while iterating is allowed here because ConcurrentHashMap
                // iterators are weakly consistent and never throw ConcurrentModificationException.
                for (Map.Entry<UUID, Long> entry : pendingHandshake.entrySet()) {
                    UUID pendingId = entry.getKey();
                    long loginNanos = entry.getValue();
                    // Elapsed time is compared as a nanoTime difference, never as absolute values,
                    // so the test stays correct even if nanoTime wraps. Entries still inside the
                    // delay are left in the map for the next check.
                    if (nowNanos - loginNanos < delayNanos) {continue;} // encore dans le délai

                    ServerPlayer pending = server.getPlayerList().getPlayer(pendingId);
                    if (pending == null) {
                        // Joueur déconnecté entre-temps — retirer de la map
                        pendingHandshake.remove(pendingId);
                        continue;
                    }

                    // Bypass OP si configuré
                    if (kickCfg.isOpBypassKick() &&
                            server.getPlayerList().isOp(pending.getGameProfile())) {
                        pendingHandshake.remove(pendingId);
                        LordaTra.LOGGER.info(
                                "[HandshakeGuard] {} est OP — bypass kick (mod LordaTra non détecté).",
                                pending.getGameProfile().getName()
                        );
                        continue;
                    }

                    // The entry is removed before disconnecting so that a player who is already
                    // kicked is never processed again. The logout handler also removes it.
                    pendingHandshake.remove(pendingId);
                    String playerName = pending.getGameProfile().getName();
                    LordaTra.LOGGER.warn(
                            "[HandshakeGuard] KICK {} — aucun heartbeat LordaTra reçu après {}s.",
                            playerName, kickCfg.getWorkerKickDelaySeconds()
                    );
                    Component kickMsg =
                            Component.literal(
                                    "§c§lLordaTra — Mod requis\n\n"
                                    + "§rCe serveur utilise §6LordaTra§r pour distribuer\n"
                                    + "la génération des chunks entre les joueurs.\n\n"
                                    + "§eTon client doit avoir le mod installé.\n\n"
                                    + "§7Télécharge LordaTra sur Modrinth et\n"
                                    + "rejoins le serveur une fois installé.\n\n"
                                    + "§c(Aucun WorkerCapacityPayload reçu sous "
                                    + kickCfg.getWorkerKickDelaySeconds() + "s)");
                    pending.connection.disconnect(kickMsg);
                }
            }
        }

        // ---- Pré-chargement voisin : seulement quand PressureMonitor signale une pression haute ----
        if (PressureMonitor.isPressureHigh()) {
            ChunkPreloader.getInstance()
                          .tick(server);
        }

        // ---- Pré-chargement autour des portails (sans condition de pression) ----
        PortalPreloader.getInstance().tick(server);

        // ---- Pré-génération en arrière-plan ----
        BackgroundPregenerator.getInstance().tick(server);

        // ---- Safe distance (~0.5s / 10 ticks) ----
        // Diffuse l'état "safe distance" aux clients.
        if (++safeDistTick >= 10) {
            safeDistTick = 0;
            sendSafeDistanceToPlayers(server);
        }

        // ---- Éviction cache prefetch (chaque 100 ticks = 5s) ----
        if (++evictTick >= 100) {
            evictTick = 0;
            PreloadedChunkCache.getInstance()
                               .evictStale();
            DistributedHeightmapCache.getInstance().evictStale();
            DegradedChunkRegistry.getInstance().scanAndRepair(server);
            // PortalPreloader — éviction tous les 6 cycles de 5s (~30s).
            if (++portalEvictCycle >= 6) {
                portalEvictCycle = 0;
                PortalPreloader.getInstance().evict();
            }
        }

        // ---- Nettoyage markers de partage (chaque 1200 ticks = 60s) ----
        if (++cleanupTick >= 1200) {
            cleanupTick = 0;
            DistributedChunkGenerator.cleanupOldMarkers(300_000L);
        }

        // ---- Auto-save post-inject (chaque 600 ticks = 30s) ----
        // Sauvegarde les chunks si des chunks LordaTra ont été injectés depuis le dernier save.
        if (++autoSaveTick >= 600) {
            autoSaveTick = 0;
            // getAndSet(0) reads and clears the count in one step, so injects counted during the
            // save go to the next cycle. If the save throws, the count is already cleared, and
            // another save only happens after new injects.
            int injectedSinceLastSave = pendingInjectsSinceLastSave.getAndSet(0);
            if (injectedSinceLastSave > 0) {
                try {
                    server.saveAllChunks(
                            /* suppressLog */ true,
                            /* flush */ false,
                            /* force */ false
                    );
                    LordaTra.LOGGER.debug(
                            "[ClusterServerEvents] Auto-save déclenché ({} chunks LordaTra injectés depuis le dernier save).",
                            injectedSinceLastSave
                    );
                } catch (Throwable t) {
                    LordaTra.LOGGER.warn("[ClusterServerEvents] Auto-save échoué : {}", t.getMessage());
                }
            }
        }
        // ---- Diagnostic périodique (chaque 600 ticks = 30s) ----
        if (++diagTick >= 600) {
            diagTick = 0;
            try {
                logStatusBlock(server);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Bloc d'état *lisible* toutes les 30s : un coup d'œil suffit à voir la santé, la
     * charge et le travail.
     */
    private static void logStatusBlock(MinecraftServer server) {
        double mspt = PressureMonitor.currentMspt();
        // The TPS is derived from the interval and capped at 20. For example, 40 ms gives 25,
        // capped to 20, and 100 ms gives 10. An interval of 0 or less reports 20.
        double tps  = mspt > 0 ? Math.min(20.0, 1000.0 / mspt) : 20.0;

        long local   = DistributedChunkGenerator.LOCAL_GEN_COUNT.get();
        long distrib = DistributedChunkGenerator.DISTRIBUTED_GEN_COUNT.get();
        long total   = local + distrib;
        // Integer division truncates: 1 distributed out of 3 in total gives 33 %. A total of 0
        // gives 0 % and avoids a division by zero.
        int  pctDist = total > 0 ? (int) (distrib * 100 / total) : 0;

        // If this pool is not a ThreadPoolExecutor, the cast throws; the caller catches Throwable
        // and skips the whole block for that cycle.
        ThreadPoolExecutor overflow = (ThreadPoolExecutor) DistributedChunkGenerator.VANILLA_FALLBACK_OVERFLOW_POOL;

        ServerOrchestratorManager orch = ServerOrchestratorManager.getInstance();
        int workers  = orch != null ? orch.getWorkerRegistry().workerCount() : 0;
        int pending  = orch != null ? orch.getPendingTaskCount() : 0;
        int oQueued  = orch != null ? orch.getQueuedTaskCount() : 0;

        String lod = "n/a";
        try {
            ServerLevel ow = server.overworld();
            if (ow != null) {
                lod = "store " + VoxelLodStore.forDim(ow).size() + " chunks | atlas " + VoxelLodStore.forDimAtlas(ow).size() + " chunks";
            }
        } catch (Throwable ignored) {}

        LordaTra.LOGGER.info("\u250c\u2500 OmniGen \u2014 \u00e9tat \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        // Temps de calcul du tick rapporté au budget de 50 ms, pire tick, intervalle entre
        // ticks et état de la soupape de pression.
        double tickMs = 0, worstMs = 0;
        try { tickMs = PressureMonitor.currentTickMs(); worstMs = PressureMonitor.maxTickMs(); } catch (Throwable ignored) {}
        LordaTra.LOGGER.info("│ Serveur  : {} ms de calcul sur 50 ({} % du budget) | pire tick {} ms | intervalle {} ms | soupape {}",
                String.format("%.1f", tickMs), String.format("%.0f", 100.0 * tickMs / 50.0),
                String.format("%.1f", worstMs), String.format("%.1f", mspt), PressureMonitor.isPressureHigh() ? "OUVERTE" : "fermée");
        try {
            LordaTra.LOGGER.info("│ Prégen   : {}", BackgroundPregenerator.getInstance().statusLine());
        } catch (Throwable t) { LordaTra.LOGGER.info("│ Prégen   : n/a"); }
        try {
            LordaTra.LOGGER.info("│ Backfill : {}", AtlasBackfill.statusLine());
        } catch (Throwable t) { LordaTra.LOGGER.info("│ Backfill : n/a"); }
        LordaTra.LOGGER.info("│ LOD      : {}", lod);
        LordaTra.LOGGER.info("│ Charge   : local {} | distribué {} ({} %) | workers {}", local, distrib, pctDist, workers);
        LordaTra.LOGGER.info("│ Pools    : overflow actifs {} / file {} / total {} — orch pending {} file {}",
                overflow.getActiveCount(), overflow.getQueue().size(), overflow.getCompletedTaskCount(), pending, oQueued);
        LordaTra.LOGGER.info("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
    }

    /**
     * Pont entre le couche réseau (ServerPayloadHandler) et l'orchestrateur.
     * Appelé depuis le handler du payload WorkerCapacityPayload.
     */
    public static void bridgeWorkerCapacityUpdate(UUID playerId, WorkerCapacityPayload payload) {
        ServerOrchestratorManager orchestrator = ServerOrchestratorManager.getInstance();
        if (orchestrator != null) {
            orchestrator.onWorkerCapacityUpdate(playerId, payload);
        }
    }

    /**
     * Calcule et envoie la safe distance à chaque joueur.
     * <p>
     * Le serveur scanne le voisinage {@code r=1..SAFE_SCAN_MAX_RADIUS} et détermine
     * le dernier anneau complètement prêt, puis l'envoie au client via
     * {@link SafeDistancePayload}.
     */
    private static void sendSafeDistanceToPlayers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerLevel level = player.serverLevel();
            // Floor before the shift so that negative coordinates land in the right chunk. For
            // example, x = -17.2 floors to -18, and -18 >> 4 gives chunk -2. A plain int cast
            // would give -17, which also gives -2, but at x = -0.5 the cast gives 0 while floor
            // gives -1.
            int pcx = ((int) Math.floor(player.getX())) >> 4;
            int pcz = ((int) Math.floor(player.getZ())) >> 4;
            // Scan chunks autour, find le dernier anneau complétement chargé.
            int safeRadius = 0;
            for (int r = 1; r <= SAFE_SCAN_MAX_RADIUS; r++) {
                boolean filled = true;
                // The inner break only leaves the dz loop, so the "&& filled" test is what stops
                // the dx loop once a ring has failed.
                for (int dx = -r; dx <= r && filled; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only cells on the perimeter of ring r (Chebyshev distance exactly r) are
                        // checked, which is 8r cells. The inner rings were already checked on
                        // earlier iterations, and the player's own chunk (r = 0) is never checked.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {continue;}
                        if (!isChunkReady(level, pcx + dx, pcz + dz)) {
                            filled = false;
                            break;
                        }
                    }
                }
                // safeRadius is the last ring that was fully ready, from 0 up to
                // SAFE_SCAN_MAX_RADIUS. If ring 1 has any missing chunk, 0 is sent, and rings
                // beyond the first gap are never looked at.
                if (!filled) {break;}
                safeRadius = r;
            }
            try {
                PacketDistributor.sendToPlayer(
                        player,
                        new SafeDistancePayload(pcx, pcz, safeRadius)
                );
            } catch (Throwable t) {
                LordaTra.LOGGER.debug("[LordaTra] envoi safe_distance ignoré pour {} : {}",
                        player.getGameProfile().getName(), t.toString());
            }
        }
    }

    private static boolean isChunkReady(ServerLevel level, int cx, int cz) {
        try {
            // Chunks that are not loaded come back as null. Those, chunks whose persisted status
            // is before NOISE, and any exception all count as not ready.
            ChunkAccess chunk = level.getChunkSource().getChunkNow(cx, cz);
            // Prêt si le chunk est chargé et que son statut persisté est au moins NOISE.
            return chunk != null && chunk.getPersistedStatus().isOrAfter(ChunkStatus.NOISE);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Map dernière position connue par joueur UUID — pour TP massif côté serveur */
    private static final ConcurrentHashMap<UUID, Vec3> lastPlayerPositions
            = new ConcurrentHashMap<>();

    // Rayon max de scan pour la safe distance (en chunks).
    private static final int SAFE_SCAN_MAX_RADIUS = 8;

}
