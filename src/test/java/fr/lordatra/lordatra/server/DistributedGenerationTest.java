/*
 * Runs an integrated server and a client worker in one JVM, with payload delivery replaced by
 * in-memory sinks. A ChunkTaskPayload sent to a player is handled by the client on mc's thread,
 * and the owners map routes each ChunkResultPayload back to the server thread with the player that
 * was given the task. Two players declare worker capacity, one moves to untouched terrain, and the
 * server ticks until DistributedChunkGenerator.DISTRIBUTED_GEN_COUNT rises.
 */
package fr.lordatra.lordatra.server;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import fr.lordatra.lordatra.network.payload.ChunkResultPayload;
import fr.lordatra.lordatra.network.payload.ChunkTaskPayload;
import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Avec deux workers déclarés et la distribution ouverte, les nouveaux chunks autour d'un joueur partent en
 * tâches, le worker du client les génère, et leurs résultats sont injectés dans le monde.
 */
class DistributedGenerationTest {

    /** Contexte d'un payload reçu : le joueur, le sens, et le fil principal du côté qui le reçoit. */
    private record Context(Player player, PacketFlow flow, Executor mainThread) implements IPayloadContext {
        /**
         * Runs the handler's work on the executor given as the receiving side's main thread: mc
         * for the client, the server for the server.
         */
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, mainThread); }
    }

    @Test
    void newChunksAreGeneratedByTheWorkers(@TempDir Path dir) throws Exception {
        Files.createDirectories(Path.of("config"));
        // The relative config file is written before the mods load, so distribution is already on
        // when the server reads its settings.
        Files.writeString(Path.of("config", "lordatra-server.properties"), "distributionEnabled=true\n");
        System.setProperty("lordatra.force_pressure", "true");
        // Serveur intégré : le worker du client et le serveur dans la même JVM
        ModLoader.loadMods(Dist.CLIENT);
        Minecraft mc = new Minecraft(dir.resolve("client").toFile());
        mc.setConnection(new ClientPacketListener(VanillaRegistries.createLookup(), new ServerData("test", "localhost")));
        MinecraftServer server = new MinecraftServer(dir.resolve("world"), 42L);

        // Réseau : une tâche va au worker du client ; son résultat revient au joueur à qui la tâche était confiée
        Map<UUID, ServerPlayer> owners = new ConcurrentHashMap<>();
        // Only task payloads go anywhere; all other payloads sent by the server are dropped.
        PacketDistributor.setServerSink(new PacketDistributor.ServerSink() {
            @Override public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
                if (payload instanceof ChunkTaskPayload task) {
                    // The owner is recorded before the client handles the task, so a result
                    // produced at once still finds its player.
                    owners.put(task.taskId(), player);
                    NetworkRegistry.handle(task, new Context(null, PacketFlow.CLIENTBOUND, mc));
                }
            }
        });
        PacketDistributor.setClientSink(payload -> {
            // Results for task ids the server never sent are ignored.
            if (payload instanceof ChunkResultPayload result && owners.containsKey(result.taskId())) {
                // server.execute runs the result handler on the server thread, where the server
                // side expects to handle it.
                server.execute(() -> NetworkRegistry.handle(result,
                    new Context(owners.get(result.taskId()), PacketFlow.SERVERBOUND, server)));
            }
        });

        server.startServer();
        for (String name : new String[]{"Alice", "Bob"}) {
            ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
            new ServerGamePacketListenerImpl(server, p);
            p.moveTo(0.5, 100, 0.5);
            server.getPlayerList().placeNewPlayer(p);
            // Each player declares worker capacity for the Overworld in a serverbound context of
            // their own.
            NetworkRegistry.handle(new WorkerCapacityPayload(2, 2, 0L, 1024, Level.OVERWORLD.location()),
                new Context(p, PacketFlow.SERVERBOUND, server));
        }
        // x 4000.5 is in chunk 250, far from the spawn area loaded so far, so chunks near it must
        // be newly generated.
        server.getPlayerList().getPlayers().get(0).moveTo(4000.5, 100, 4000.5); // terrain neuf

        long before = DistributedChunkGenerator.DISTRIBUTED_GEN_COUNT.get();
        // Up to 1200 rounds, 10 ms apart: one server tick, then the client's queued tasks, where
        // the worker runs the tasks it received.
        for (int i = 0; i < 1200 && DistributedChunkGenerator.DISTRIBUTED_GEN_COUNT.get() == before; i++) {
            server.tickServer(() -> true);
            mc.runAllTasks();
            Thread.sleep(10);
        }
        assertTrue(DistributedChunkGenerator.DISTRIBUTED_GEN_COUNT.get() > before, "des chunks ont été générés par les workers");
        server.stopServer();
    }
}
