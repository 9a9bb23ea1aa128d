/*
 * Registers every LordaTra network payload with NeoForge, pairing each payload type with its
 * stream codec and a handler for the direction it travels. register only adds onRegisterPayloads
 * as a listener on the mod event bus, so it must be called before NeoForge posts
 * RegisterPayloadHandlersEvent, and the actual registration happens when that event fires.
 * Client-to-server payloads are routed to server-side handlers that first check for a
 * ServerPlayer. Server-to-client payloads get real client handlers only when the physical side is
 * the client, and empty handlers on a dedicated server so no client classes are loaded there.
 * TaskCancelPayload is bidirectional and gets a handler per direction.
 */
package fr.lordatra.lordatra.network;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.lod.LodPregenScheduler;
import fr.lordatra.lordatra.client.lod.ServerLodReceiver;
import fr.lordatra.lordatra.client.lod.VoxelLodReceiver;
import fr.lordatra.lordatra.network.handler.ClientPayloadHandler;
import fr.lordatra.lordatra.network.handler.ServerPayloadHandler;
import fr.lordatra.lordatra.network.payload.BundlePayload;
import fr.lordatra.lordatra.network.payload.ChunkResultPayload;
import fr.lordatra.lordatra.network.payload.ChunkTaskPayload;
import fr.lordatra.lordatra.network.payload.GenRequestPayload;
import fr.lordatra.lordatra.network.payload.LodChunkPayload;
import fr.lordatra.lordatra.network.payload.LodInventoryPayload;
import fr.lordatra.lordatra.network.payload.LodVoxelChunkPayload;
import fr.lordatra.lordatra.network.payload.MapFocusPayload;
import fr.lordatra.lordatra.network.payload.PingPayload;
import fr.lordatra.lordatra.network.payload.SafeDistancePayload;
import fr.lordatra.lordatra.network.payload.ServerThrottlePayload;
import fr.lordatra.lordatra.network.payload.TaskCancelPayload;
import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;
import fr.lordatra.lordatra.server.LodInventoryServer;
import fr.lordatra.lordatra.server.ProactiveGenServer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Point central d'enregistrement de tous les payloads réseau LordaTra.
 *
 * <p>Les payloads sont enregistrés via l'instance de registrar fournie par
 * {@link RegisterPayloadHandlersEvent#registrar(String)}.</p>
 *
 * <p>{@code TaskCancelPayload} circule dans les deux sens et utilise un
 * {@link DirectionalPayloadHandler} avec un handler distinct par direction.</p>
 */
public final class ClusterNetwork {

    /**
     * Private constructor: the class only exposes static registration methods and is never
     * instantiated.
     */
    private ClusterNetwork() {}

    // =========================================================================
    // Enregistrement
    // =========================================================================

    /**
     * Enregistre le hook {@link RegisterPayloadHandlersEvent} sur le bus d'événements mod.
     */
    public static void register(IEventBus modEventBus) {
        // Logs the physical side and calling thread, which shows where registration is being wired
        // from.
        LordaTra.LOGGER.debug("[Network] ClusterNetwork.register() CALLED  dist=" + FMLEnvironment.dist
            + "  thread=" + Thread.currentThread().getName());
        // Only subscribes the hook; no payload is registered until NeoForge posts
        // RegisterPayloadHandlersEvent on this bus. Each call to register adds another listener,
        // so it is meant to be called once.
        modEventBus.addListener(ClusterNetwork::onRegisterPayloads);
        LordaTra.LOGGER.debug("[Network] Listener enregistré sur modEventBus.");
    }

    // =========================================================================
    // Hook d'enregistrement
    // =========================================================================

    /**
     * Appelé par le bus d'événements MOD.
     * Enregistre les payloads LordaTra via {@code event.registrar("1").optional()}.
     *
     * <p>Les handlers <em>réels</em> client ne sont branchés sur les payloads S→C que si
     * {@code FMLEnvironment.dist.isClient()} ; sinon des handlers no-op sont enregistrés,
     * afin de ne pas charger de code client sur un serveur dédié.</p>
     *
     * @param event l'événement NeoForge auquel les payloads sont enregistrés
     */
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Logged at debug with the thread name and again at info, so the event firing is visible
        // even when debug logging is off.
        LordaTra.LOGGER.debug("[Network] onRegisterPayloads() FIRED  dist=" + FMLEnvironment.dist
            + "  thread=" + Thread.currentThread().getName());
        LordaTra.LOGGER.info("[LordaTra/Network] onRegisterPayloads() — dist={}", FMLEnvironment.dist);

        // Every payload below shares network version "1" through this single registrar. optional()
        // marks them as optional, so a peer lacking these payloads is not refused at connection
        // time.
        PayloadRegistrar registrar = event.registrar("1").optional();

        // ── Client → Server ───────────────────────────────────────────────────
        // WorkerCapacityPayload : un worker annonce sa capacité
        registrar.playToServer(
            WorkerCapacityPayload.TYPE,
            WorkerCapacityPayload.STREAM_CODEC,
            ServerPayloadHandler::handleWorkerCapacity
        );
        LordaTra.LOGGER.debug("[Network] Registered: worker_capacity  C→S");

        // ChunkResultPayload : un worker envoie les résultats de génération
        registrar.playToServer(
            ChunkResultPayload.TYPE,
            ChunkResultPayload.STREAM_CODEC,
            ServerPayloadHandler::handleChunkResult
        );
        LordaTra.LOGGER.debug("[Network] Registered: chunk_result  C→S");

        // GenRequestPayload : demande de génération client → serveur
        registrar.playToServer(
            GenRequestPayload.TYPE,
            GenRequestPayload.STREAM_CODEC,
            (payload, ctx) -> {
                // ctx.player() yields a generic Player; the pattern check narrows it to the
                // ServerPlayer that ProactiveGenServer needs and silently drops the request
                // otherwise. The call itself is deferred with enqueueWork so it runs as queued
                // main-thread work rather than inside the packet handler.
                if (ctx.player() instanceof ServerPlayer sp) {
                    ctx.enqueueWork(() -> ProactiveGenServer.onGenRequest(payload, sp));
                }
            }
        );
        LordaTra.LOGGER.debug("[Network] Registered: gen_request  C→S");

        // LodInventoryPayload : inventaire LOD client → serveur
        registrar.playToServer(
            LodInventoryPayload.TYPE,
            LodInventoryPayload.STREAM_CODEC,
            (payload, ctx) -> {
                // Same guard-and-defer pattern as the generation request: inventory reports from
                // anything but a ServerPlayer are ignored, and LodInventoryServer is only reached
                // from enqueued work.
                if (ctx.player() instanceof ServerPlayer sp) {
                    ctx.enqueueWork(() -> LodInventoryServer.onInventory(payload, sp));
                }
            }
        );
        LordaTra.LOGGER.debug("[Network] Registered: lod_inventory  C→S");

        // MapFocusPayload : focus carte client → serveur
        registrar.playToServer(
            MapFocusPayload.TYPE,
            MapFocusPayload.STREAM_CODEC,
            (payload, ctx) -> {
                // Map focus updates go to the same LodInventoryServer as inventory reports, behind
                // the same ServerPlayer check and enqueueWork deferral.
                if (ctx.player() instanceof ServerPlayer sp) {
                    ctx.enqueueWork(() -> LodInventoryServer.onMapFocus(payload, sp));
                }
            }
        );
        LordaTra.LOGGER.debug("[Network] Registered: map_focus  C→S");

        // ── Server → Client ───────────────────────────────────────────────────
        // Handlers réels uniquement côté client.
        if (FMLEnvironment.dist.isClient()) {
            // ChunkTaskPayload : serveur envoie une tâche de génération à un worker
            registrar.playToClient(
                ChunkTaskPayload.TYPE,
                ChunkTaskPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // Client branch: this debug line only reads the chunk coordinates and task id.
                    // handleChunkTask receives the raw context with no enqueueWork around it, so
                    // any thread hand-off is up to that handler.
                    LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! chunk_task RECEIVED  chunk=("
                        + payload.chunkX() + "," + payload.chunkZ() + ")  task=" + payload.taskId());
                    ClientPayloadHandler.handleChunkTask(payload, ctx);
                }
            );
            LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! Registered: chunk_task  S→C (real handler)");

            // PingPayload : test et debug
            registrar.playToClient(
                PingPayload.TYPE,
                PingPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // The ping is logged once from the handler itself and again from inside the
                    // queued task, so the two messages show the thread each step runs on.
                    LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! ping RECEIVED  msg="
                        + payload.message() + "  thread=" + Thread.currentThread().getName());
                    LordaTra.LOGGER.info("[LordaTra/Client] ← PING Netty: '{}'", payload.message());
                    // Client state such as Minecraft.getInstance().player is read only inside the
                    // enqueued task, not directly in the handler.
                    ctx.enqueueWork(() -> {
                        LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! ping MAIN THREAD: "
                            + payload.message());
                        LordaTra.LOGGER.info("[LordaTra/Client] ← PING main thread: '{}'", payload.message());
                        var mc = Minecraft.getInstance();
                        // The local player can be null, in which case the chat confirmation is
                        // skipped; the false argument sends it to chat rather than the action bar.
                        if (mc.player != null) {
                            mc.player.displayClientMessage(
                                Component.literal(
                                    "§a[LordaTra] Réseau OK : " + payload.message() + " reçu du serveur !"),
                                false);
                        }
                    });
                }
            );
            LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! Registered: ping  S→C (real handler)");

            // TaskCancelPayload circule dans les deux sens :
            //   S→C : traité par ClientPayloadHandler
            //   C→S : traité par ServerPayloadHandler
            registrar.playBidirectional(
                TaskCancelPayload.TYPE,
                TaskCancelPayload.STREAM_CODEC,
                new DirectionalPayloadHandler<>(
                    // Client handler (S→C)
                    (payload, ctx) -> ClientPayloadHandler
                        .handleTaskCancel(payload, ctx),
                    // Server handler (C→S)
                    (payload, ctx) -> ServerPayloadHandler
                        .handleTaskCancel(payload, ctx)
                )
            );
            // The server half of the pair registered above is real even on a physical client,
            // because an integrated server in the same process can receive cancels sent client to
            // server.
            LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! Registered: task_cancel  S↔C (real handlers)");

            // ServerThrottlePayload : server → client
            registrar.playToClient(
                ServerThrottlePayload.TYPE,
                ServerThrottlePayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandler
                    .onServerThrottle(payload)
            );
            // Throttle updates, like safe-distance updates below, are handed to
            // ClientPayloadHandler with only the payload: no context and no enqueueWork, unlike
            // the LOD payloads that follow.
            LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! Registered: server_throttle  S→C (real handler)");

            // SafeDistancePayload : server → client
            registrar.playToClient(
                SafeDistancePayload.TYPE,
                SafeDistancePayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandler
                    .onSafeDistance(payload)
            );
            LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! Registered: safe_distance  S→C (real handler)");

            // BundlePayload : server → client
            registrar.playToClient(
                BundlePayload.TYPE,
                BundlePayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // Bundles reach LodPregenScheduler only from enqueued work, never directly
                    // from the handler.
                    ctx.enqueueWork(() -> LodPregenScheduler.onBundleReceived(payload));
                }
            );
            LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! Registered: lod_bundle  S→C (real handler)");

            // LodChunkPayload : server → client
            registrar.playToClient(
                LodChunkPayload.TYPE,
                LodChunkPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // Each LOD chunk is forwarded unchanged to ServerLodReceiver inside enqueued
                    // work; the lambda captures the payload, so it is read after this handler has
                    // returned.
                    ctx.enqueueWork(() -> ServerLodReceiver
                        .onLodChunkReceived(payload));
                }
            );
            LordaTra.LOGGER.debug("!!! DEBUG NETWORK CLIENT !!! Registered: lod_chunk  S→C (real handler)");

            // LodVoxelChunkPayload : server → client
            registrar.playToClient(
                LodVoxelChunkPayload.TYPE,
                LodVoxelChunkPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // Voxel LOD chunks take the same deferred path but go to VoxelLodReceiver, a
                    // receiver separate from the one for plain LOD chunks.
                    ctx.enqueueWork(() -> VoxelLodReceiver
                        .onVoxelChunkReceived(payload));
                }
            );

        } else {
            // Serveur dédié : handlers no-op pour les payloads S→C.
            // ClientPayloadHandler n'est jamais référencé ici.
            registrar.playToClient(
                ChunkTaskPayload.TYPE,
                ChunkTaskPayload.STREAM_CODEC,
                (payload, ctx) -> {}
            );
            // Dedicated-server branch: like ChunkTaskPayload just above, each server-to-client
            // type is still registered with its codec, which lets the server encode and send it.
            // The handlers are empty because these payloads are only meant for clients.
            registrar.playToClient(
                PingPayload.TYPE,
                PingPayload.STREAM_CODEC,
                (payload, ctx) -> {}
            );
            registrar.playToClient(
                ServerThrottlePayload.TYPE,
                ServerThrottlePayload.STREAM_CODEC,
                (payload, ctx) -> {}
            );
            registrar.playToClient(
                SafeDistancePayload.TYPE,
                SafeDistancePayload.STREAM_CODEC,
                (payload, ctx) -> {}
            );
            registrar.playToClient(
                BundlePayload.TYPE,
                BundlePayload.STREAM_CODEC,
                (payload, ctx) -> {}
            );
            registrar.playToClient(
                LodChunkPayload.TYPE,
                LodChunkPayload.STREAM_CODEC,
                (payload, ctx) -> {}
            );
            registrar.playToClient(
                LodVoxelChunkPayload.TYPE,
                LodVoxelChunkPayload.STREAM_CODEC,
                (payload, ctx) -> {}
            );

            // TaskCancelPayload bidirectionnel sur dédié — handler serveur réel
            registrar.playBidirectional(
                TaskCancelPayload.TYPE,
                TaskCancelPayload.STREAM_CODEC,
                new DirectionalPayloadHandler<>(
                    // S→C no-op
                    (payload, ctx) -> {},
                    // C→S réel
                    (payload, ctx) -> ServerPayloadHandler
                        .handleTaskCancel(payload, ctx)
                )
            );
            // The cancel pair above keeps only the server half real, so cancels sent by worker
            // clients still reach ServerPayloadHandler.handleTaskCancel, while the client half
            // stays empty and no client handler class is referenced.
            LordaTra.LOGGER.debug("!!! DEBUG NETWORK SERVER !!! Registered: chunk_task + ping + task_cancel + server_throttle + safe_distance (no-op S→C)");
        }

        // Both branches register the same eight server-to-client and bidirectional types plus the
        // five client-to-server types; only the handlers differ between the sides.
        LordaTra.LOGGER.debug("[Network] onRegisterPayloads() DONE  dist=" + FMLEnvironment.dist + "  6 payload types registered.");
        LordaTra.LOGGER.info("[LordaTra/Network] Registration complete — dist={}.", FMLEnvironment.dist);
    }
}
