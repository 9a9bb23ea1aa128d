/*
 * Tests the server console commands and the worker heartbeat guard on one dedicated server started
 * for the whole class. @BeforeAll writes a 5-second kick delay to the config before the mods load,
 * starts the server and builds a console source with permission level 4. The first test checks
 * that the worker cap refuses 500 and takes 3, and that the "cc" alias switches the generation
 * mode; the second ticks the server until a player who sent no WorkerCapacityPayload is kicked,
 * while a worker and an operator stay. Both tests share the server, so the cap of 3 and mode "pro"
 * stay set afterwards.
 */
package fr.lordatra.lordatra.server;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** La console du serveur : /lordatra et son alias /cc, puis le handshake guard et l'exemption des opérateurs (op). */
class ServerCommandsTest {

    @TempDir
    static Path world;

    private static MinecraftServer server;
    private static Commands commands;
    private static CommandSourceStack console;

    @BeforeAll
    static void startServer() throws Exception {
        Files.createDirectories(Path.of("config"));
        // A 5-second delay lets the kick happen well within the second test's 20-second wait.
        Files.writeString(Path.of("config", "lordatra-server.properties"), "workerKickDelaySeconds=5\n");
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        server = new MinecraftServer(world, 42L);
        commands = new Commands();
        server.startServer();
        // Level 4 is the highest permission level, so every command run from this source passes
        // its permission check.
        console = new CommandSourceStack(message -> {}, server, 4, "Server", null);
    }

    @AfterAll
    static void stopServer() {
        server.stopServer();
    }

    @Test
    void lordatraCommandBoundsTheWorkerCapAndSwitchesTheMode() {
        WorkerRegistry workers = ServerOrchestratorManager.getInstance().getWorkerRegistry();
        int cap = workers.getMaxActiveWorkers();
        // performPrefixedCommand returns 0 when the command is refused; the cap must then keep its
        // earlier value.
        assertEquals(0, commands.performPrefixedCommand(console, "lordatra workers set-cap 500"), "au-delà de la borne 100");
        assertEquals(cap, workers.getMaxActiveWorkers());
        commands.performPrefixedCommand(console, "lordatra workers set-cap 3");
        assertEquals(3, workers.getMaxActiveWorkers());

        commands.performPrefixedCommand(console, "cc mode anarchic");
        assertTrue(LordaTraServerConfig.get().isAnarchicGeneration());
        commands.performPrefixedCommand(console, "cc mode pro");
        assertFalse(LordaTraServerConfig.get().isAnarchicGeneration());
    }

    @Test
    void playerWithoutHeartbeatIsKickedUnlessOperator() throws Exception {
        ServerPlayer silent = join("Alice"), worker = join("Bob"), operator = join("Carol");
        // Bob's capacity payload, handled on the server thread, counts as his heartbeat.
        NetworkRegistry.handle(new WorkerCapacityPayload(2, 2, 0L, 1024, Level.OVERWORLD.location()), new IPayloadContext() {
            @Override public Player player() { return worker; }
            @Override public PacketFlow flow() { return PacketFlow.SERVERBOUND; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, server); }
        });
        // 1 is the success count of "op", which exempts Carol from the guard.
        assertEquals(1, commands.performPrefixedCommand(console, "op Carol"));

        // The loop waits at most 20 seconds, ticking every 20 ms, and stops as soon as Alice is
        // gone.
        long deadline = System.currentTimeMillis() + 20_000; // délai du guard : 5 s
        while (!silent.hasDisconnected() && System.currentTimeMillis() < deadline) {
            server.tickServer(() -> true);
            Thread.sleep(20);
        }
        assertTrue(silent.hasDisconnected(), "sans heartbeat : expulsé");
        assertFalse(worker.hasDisconnected(), "heartbeat reçu : reste");
        assertFalse(operator.hasDisconnected(), "opérateur (opBypassKick) : reste");
    }

    /**
     * Adds a player at (0.5, 100, 0.5) in the Overworld, creating a ServerGamePacketListenerImpl
     * for it before placing it in the player list.
     */
    private static ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        new ServerGamePacketListenerImpl(server, p);
        p.moveTo(0.5, 100, 0.5);
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }
}
