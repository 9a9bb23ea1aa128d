/*
 * Starts a real MinecraftServer on a temporary world and ticks it in a polling loop, with short
 * sleeps, until a background pregeneration goal is met or the try limit runs out. Progress is read
 * from the LordaTraServerConfig singleton or from the level's chunk source. After stopServer, the
 * first test also checks the saved ring cursor in the properties file and a profiler report in the
 * world folder.
 */
package fr.lordatra.lordatra.server;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * Travaux de fond du serveur : prégénération autour du spawn (curseur gardé) et autour d'un joueur d'une autre
 * dimension que le curseur, rapport du profileur à l'arrêt.
 */
class ServerJobsTest {

    /**
     * Relative path, so it resolves against the working directory; GravityEngineTest writes this
     * same file.
     */
    private static final Path CONFIG = Path.of("config", "lordatra-server.properties");

    @BeforeAll
    static void defaults() throws Exception {
        // Removing any saved file keeps a cursor left by an earlier run from meeting the ring-4
        // goal before a single tick.
        Files.deleteIfExists(CONFIG);
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
    }

    @Test
    void emptyWorldIsPregeneratedRingByRingAndTheCursorIsSaved(@TempDir Path world) throws Exception {
        MinecraftServer server = new MinecraftServer(world, 42L);
        server.startServer();
        // At most 3000 ticks with a 5 ms sleep after each, about 15 s, before the assertion below
        // fails; the loop stops early once the overworld ring reaches 4.
        for (int i = 0; i < 3000 && LordaTraServerConfig.get().getBackgroundPregenRing(Level.OVERWORLD) < 4; i++) {
            server.tickServer(() -> true);
            Thread.sleep(5); // la génération locale est asynchrone
        }
        int ring = LordaTraServerConfig.get().getBackgroundPregenRing(Level.OVERWORLD);
        assertTrue(ring >= 4, "anneau atteint : " + ring);
        server.stopServer();

        Properties saved = new Properties();
        try (Reader r = Files.newBufferedReader(CONFIG)) { saved.load(r); }
        // If the key is missing, parseInt(null) throws NumberFormatException, so the test fails
        // with an error rather than with this assertion.
        assertTrue(Integer.parseInt(saved.getProperty("bgRingOverworld")) > 0, "curseur repris au prochain démarrage");
        try (Stream<Path> reports = Files.list(world.resolve("lordatra_diag"))) {
            // Files.list throws if the lordatra_diag folder was never created, so a missing folder
            // also fails the test.
            assertTrue(reports.anyMatch(p -> p.getFileName().toString().matches("diag-.*\\.txt")), "rapport du profileur à l'arrêt");
        }
    }

    @Test
    void playerOutsideTheCursorDimensionGetsRingsPregenerated(@TempDir Path world) throws Exception {
        MinecraftServer server = new MinecraftServer(world, 42L);
        server.startServer();
        ServerLevel nether = server.getLevel(Level.NETHER); // le curseur du fond est sur l'overworld
        ServerPlayer player = new ServerPlayer(server, nether, new GameProfile(UUID.randomUUID(), "Alice"));
        new ServerGamePacketListenerImpl(server, player);
        // Block x and z of 8 fall in chunk 0 (8 >> 4 = 0), so chunk (-5,-5) lies five chunks away
        // on both axes.
        player.moveTo(8, 64, 8);
        server.getPlayerList().placeNewPlayer(player);

        // (-5,-5) : premier chunk de l'anneau 5 autour du joueur, hors de sa distance de vue
        for (int i = 0; i < 3000 && nether.getChunkSource().getChunkNow(-5, -5) == null; i++) {
            server.tickServer(() -> true);
            Thread.sleep(5); // la génération locale est asynchrone
        }
        assertNotNull(nether.getChunkSource().getChunkNow(-5, -5), "anneau 5 autour du joueur du Nether prégénéré");
        server.stopServer();
    }
}
