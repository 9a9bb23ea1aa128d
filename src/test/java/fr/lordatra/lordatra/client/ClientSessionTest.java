/*
 * Runs one worker session through the client, in a set order. @BeforeAll deletes the client config
 * so AUTO mode starts with no cached benchmark. It loads the mod, builds a client with a
 * connection, an overworld level and a player, sends outgoing payloads into SENT, and posts the
 * login event. The ordered tests then check the benchmark and slot declaration, then holding the
 * player at the generated terrain edge and freeing a cancelled task's slot (both order 2), then
 * logout and the restored render distance. Minecraft.getInstance(), SENT and the config file are
 * shared by all tests, so each depends on what the earlier ones left.
 */
package fr.lordatra.lordatra.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import fr.lordatra.lordatra.network.handler.ClientPayloadHandler;
import fr.lordatra.lordatra.network.payload.ChunkTaskPayload;
import fr.lordatra.lordatra.network.payload.SafeDistancePayload;
import fr.lordatra.lordatra.network.payload.TaskCancelPayload;
import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Une session de worker : connexion en mode AUTO, barrière du terrain généré, déconnexion. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientSessionTest {

    /**
     * This is the file the client config writes to, including the auto_slots entry checked after
     * the benchmark.
     */
    private static final Path CONFIG = Path.of("config", "lordatra.properties");
    /**
     * A copy-on-write list lets payloads be added while a test reads it, without a
     * ConcurrentModificationException.
     */
    private static final List<CustomPacketPayload> SENT = new CopyOnWriteArrayList<>();

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void joinInAutoMode() throws Exception {
        Files.deleteIfExists(CONFIG); // mode AUTO par défaut, aucun benchmark en cache
        ModLoader.loadMods(Dist.CLIENT);
        Minecraft mc = new Minecraft(gameDir.toFile());
        ClientPacketListener conn = new ClientPacketListener(VanillaRegistries.createLookup(), new ServerData("test", "localhost"));
        mc.setConnection(conn);
        // Every payload the client sends lands in SENT instead of going over a network, so tests
        // can inspect it.
        PacketDistributor.setClientSink(SENT::add);
        DimensionType type = VanillaRegistries.dimensionType(conn.registryAccess(), Level.OVERWORLD.location());
        // The level takes its min Y and height from the overworld dimension type.
        mc.level = new ClientLevel(conn, Level.OVERWORLD, type, type.minY(), type.height());
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Alice"));
        // Starts at block (8, 80, 8), inside chunk (0, 0).
        mc.player.moveTo(8.5, 80, 8.5);
        // The login event starts the session; the AUTO benchmark that test 1 waits for is launched
        // from it.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
    }

    private static boolean shown(String text) {
        // Matches by substring against the text of the player's recent chat messages.
        return Minecraft.getInstance().player.recentMessages().stream().map(Component::getString).anyMatch(m -> m.contains(text));
    }

    @Test
    @Order(1)
    void autoModeBenchmarksTheCpuThenDeclaresAndKeepsItsSlots() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Polls up to 500 times, 20 ms apart (about 10 s plus task time), running queued
        // main-thread tasks so the benchmark's announcement can reach chat.
        for (int i = 0; i < 500 && !shown("AUTO — "); i++) {
            mc.runAllTasks();
            Thread.sleep(20);
        }
        assertTrue(shown("AUTO — "), "résultat du benchmark annoncé");
        int slots = CpuBenchmark.getLastResult();
        // The slot count must be saved as auto_slots, so the next connection can reuse it.
        assertTrue(Files.readString(CONFIG).contains("auto_slots=" + slots), "résultat gardé pour la connexion suivante");
        assertEquals(slots, ClientPayloadHandler.getPoolSize(), "pool de workers à la taille du benchmark");
        // The last payload sent must be the capacity declaration, so nothing else may be sent
        // after it.
        assertInstanceOf(WorkerCapacityPayload.class, SENT.get(SENT.size() - 1), "nouveaux slots déclarés au serveur");
    }

    @Test
    @Order(2)
    void playerIsHeldAtTheEdgeOfTheGeneratedTerrain() {
        Minecraft mc = Minecraft.getInstance();
        // Block x 200 is in chunk 200 >> 4 = 12, while a radius of 4 around chunk 0 allows chunks
        // up to 4, that is x below 5 × 16 = 80.
        mc.player.moveTo(200.5, 80, 8.5); // chunk 12, au-delà du rayon sûr de 4 chunks autour de (0, 0)
        // This context runs enqueued work on the Minecraft executor, as the client thread would.
        NetworkRegistry.handle(new SafeDistancePayload(0, 0, 4), new IPayloadContext() {
            @Override public Player player() { return mc.player; }
            @Override public PacketFlow flow() { return PacketFlow.CLIENTBOUND; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, mc); }
        });
        // The hold is applied on a level tick, so one is posted by hand.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(mc.level));
        assertTrue(mc.player.getX() < 5 * 16, "ramené dans le terrain généré : x=" + mc.player.getX());
        assertTrue(shown("Limite du terrain généré"));
    }

    @Test
    @Order(2)
    void aTaskCancelledByTheServerFreesItsSlotAtOnce() {
        Minecraft mc = Minecraft.getInstance();
        IPayloadContext ctx = new IPayloadContext() {
            @Override public Player player() { return mc.player; }
            @Override public PacketFlow flow() { return PacketFlow.CLIENTBOUND; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, mc); }
        };
        // An empty bundle is enough here, since the task is cancelled before its result matters,
        // and the deadline is 30 s ahead.
        ChunkTaskPayload task = new ChunkTaskPayload(UUID.randomUUID(), 0, 0, 42L, Level.OVERWORLD.location(),
            Level.OVERWORLD.location(), new byte[0], Level.OVERWORLD.location(), System.currentTimeMillis() + 30_000,
            false, null, null, null, false);
        NetworkRegistry.handle(task, ctx);
        NetworkRegistry.handle(TaskCancelPayload.fromServer(task.taskId(), "timeout"), ctx);
        // The slot must be free as soon as the cancel is handled, before the worker finishes the
        // task.
        assertEquals(0, ClientPayloadHandler.getBusyCount(), "slot rendu dès l'annulation, sans attendre le worker");
    }

    @Test
    @Order(3)
    void leavingStopsTheWorkers() {
        // Logout runs only after the order-2 tests, which still need a running session.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().player));
        assertTrue(shown("Déconnecté — workers arrêtés."));
    }

    @Test
    @Order(4)
    void leavingInSkyModeGivesBackTheRenderDistance() {
        Minecraft mc = Minecraft.getInstance();
        LordaTraConfig.get().setAutoRenderDistance(true);
        // The player's own distance is saved before the flight, to compare once the world is left.
        int userDistance = mc.options.renderDistance().get();
        mc.player.moveTo(8.5, 300, 8.5); // bien au-dessus du relief : vol d'observation
        // Twenty client ticks give the automatic mode time to drop the distance to 2 while high
        // above the terrain.
        for (int i = 0; i < 20; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(2, mc.options.renderDistance().get(), "distance baissée en vol");
        // Clearing the level stands for leaving the world mid-flight; the ticks that follow must
        // restore the saved distance.
        mc.level = null; // monde quitté en plein vol
        for (int i = 0; i < 20; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        LordaTraConfig.get().setAutoRenderDistance(false);
        assertEquals(userDistance, mc.options.renderDistance().get(), "distance du joueur rendue");
    }
}
