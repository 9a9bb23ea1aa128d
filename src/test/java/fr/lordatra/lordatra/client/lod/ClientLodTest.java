/*
 * Tests the client's far-terrain (LOD) path on one shared client that @BeforeAll connects, with a
 * player at (8, 100, 8) and a ring of voxel chunks already received. frame() stands in for one
 * loop of the client: it posts a tick, runs queued tasks, places the camera and posts every render
 * stage, so the renderer and schedulers run as they would in game. The tests check that voxel
 * draws appear and stop when VoxelLodRenderer.ENABLED is off, that the map renderer paints held
 * chunks, that a new tint is stored and that pre-generation goes past a covered area. The static
 * switches and player position a test changes are put back before its assertion, so later tests
 * see the defaults.
 */
package fr.lordatra.lordatra.client.lod;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import fr.lordatra.lordatra.network.payload.BundlePayload;
import fr.lordatra.lordatra.network.payload.LodVoxelChunkPayload;
import fr.lordatra.lordatra.server.DistributedChunkGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Le terrain lointain reçu du serveur est dessiné à chaque image et peint sur la carte. */
class ClientLodTest {

    @TempDir
    static Path gameDir;

    /** Client connecté, joueur en (8, 100, 8), et un anneau de chunks voxel reçus à 6..10 chunks. */
    @BeforeAll
    static void joinedClientWithFarTerrain() throws Exception {
        // The config path is relative, so a file left by another test class would otherwise change
        // the settings read here.
        Files.deleteIfExists(Path.of("config", "lordatra.properties")); // réglages par défaut
        ModLoader.loadMods(Dist.CLIENT);
        Minecraft mc = new Minecraft(gameDir.toFile());
        ClientPacketListener conn = new ClientPacketListener(VanillaRegistries.createLookup(), new ServerData("test", "localhost"));
        mc.setConnection(conn);
        // Payloads the client sends are dropped, so the mod can send without a real network.
        PacketDistributor.setClientSink(payload -> {});
        DimensionType type = VanillaRegistries.dimensionType(conn.registryAccess(), Level.OVERWORLD.location());
        mc.level = new ClientLevel(conn, Level.OVERWORLD, type, type.minY(), type.height());
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Alice"));
        mc.player.moveTo(8, 100, 8);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
        // Première image : le mod ouvre le cache du monde et le relit ; les données arrivent ensuite
        frame();
        while (!VoxelLodStore.isFullyLoaded()) Thread.sleep(10);
        int grass = Block.getId(Blocks.GRASS_BLOCK.defaultBlockState());
        // Keeps chunks whose Chebyshev distance from (0, 0) is 6 to 10: (5, 0) is skipped with max
        // 5, (6, -10) is kept; that is 21×21 − 11×11 = 320 chunks.
        for (int cx = -10; cx <= 10; cx++) for (int cz = -10; cz <= 10; cz++) {
            if (Math.max(Math.abs(cx), Math.abs(cz)) < 6) continue;
            // Resolution 1 gives a single cell holding one span of grass block state from Y 60 to
            // 64.
            VoxelLodReceiver.onVoxelChunkReceived(new LodVoxelChunkPayload(Level.OVERWORLD.location(), cx, cz, 1,
                new int[]{0}, new int[]{1}, new int[]{60}, new int[]{64}, new int[]{grass}));
        }
    }

    /** Un tick puis une image, comme la boucle du client : caméra à hauteur des yeux, étapes du rendu. */
    private static void frame() {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mc.runAllTasks();
        Camera camera = mc.gameRenderer.getMainCamera();
        // Eye height 1.62 above the feet at Y 100, yaw 0, pitch 20.
        camera.setup(new Vec3(8, 101.62, 8), 0.0F, 20.0F, false);
        // A far plane of 2048 blocks reaches well past the ring, whose outer edge is 10 chunks or
        // 160 blocks away.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 16 / 9F, 0.05F, 2048F);
        // The conjugate of the camera's unit quaternion is its inverse, which turns world
        // directions into view space.
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        // Clears the recorded draw calls, so recentDrawCalls() then reports only this frame.
        RenderSystem.resetRecording();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            // Each stage gets its own copies of the matrices, so a handler that changes one cannot
            // alter what the next stage receives.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, new PoseStack(), new Matrix4f(view),
                new Matrix4f(projection)));
        }
    }

    @Test
    void framesDrawTheReceivedFarTerrain() throws Exception {
        long voxelDraws = 0;
        // Up to 600 frames 20 ms apart, stopping at the first frame with a non-empty voxel draw.
        for (int i = 0; i < 600 && voxelDraws == 0; i++) { // les maillages se construisent en fond
            frame();
            voxelDraws = RenderSystem.recentDrawCalls().stream()
                .filter(c -> c.shader().startsWith("lordatra:lod_voxel") && c.vertexCount() > 0).count();
            Thread.sleep(20);
        }
        assertTrue(voxelDraws > 0, "le terrain lointain est dessiné");

        // Bascule « LOD voxel » des options avancées coupée : plus aucun dessin voxel
        VoxelLodRenderer.ENABLED = false;
        frame();
        // The switch is put back before the assertion, so a failure cannot leave voxel rendering
        // off for the other tests.
        VoxelLodRenderer.ENABLED = true;
        assertTrue(RenderSystem.recentDrawCalls().stream().noneMatch(c -> c.shader().startsWith("lordatra:lod_voxel")));
    }

    @Test
    void mapPaintsChunksItHoldsAndLeavesTheOthersUnknown() {
        // 1 pixel par chunk, centré sur (0, 0) : le pixel (16 + cx, 16 + cz) est le chunk (cx, cz)
        int[] img = LodMapSource.render(0, 0, 1, 33, 33);
        assertNotNull(img);
        // Chunk (8, 8) lies in the received ring; chunk (0, 0) lies in its empty middle.
        int held = img[(16 + 8) * 33 + (16 + 8)];
        int unknown = img[16 * 33 + 16];
        assertNotEquals(unknown, held);
        // Chunk (-3, 2) has Chebyshev distance 3, below the ring's inner edge of 6, so no data was
        // received for it.
        assertEquals(unknown, img[(16 + 2) * 33 + (16 - 3)], "sans donnée, le pixel reste inconnu");
    }

    @Test
    void aNewTintOnUnchangedHeightsIsStored() {
        int[] heights = {70};
        float[] grey = {0.5F};
        // Chunk (40, 40) is outside the ring; resolution 1 gives one height of 70, one grey
        // colour, sprite 0 and tint 0x91BD59.
        LodChunkCache.putGrid(40, 40, 1, heights, grey, grey, grey, null, null, new int[]{0}, new int[]{0x91BD59}, false);
        // Même relief, même sprite : seule la teinte du biome a changé
        LodChunkCache.putGrid(40, 40, 1, heights, grey, grey, grey, null, null, new int[]{0}, new int[]{0x6A7039}, false);
        // Only the tint differs between the two writes, and the second one must still replace the
        // first.
        assertEquals(0x6A7039, LodChunkCache.get(40, 40).tintAt(0, 0));
    }

    @Test
    void pregenGoesOnPastAnAlreadyCoveredNeighbourhood(@TempDir Path world) throws Exception {
        // Recette LOD du serveur, reçue comme à la connexion
        MinecraftServer server = new MinecraftServer(world, 42L);
        ServerLevel level = server.overworld();
        NoiseBasedChunkGenerator vanilla = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
        DistributedChunkGenerator gen = new DistributedChunkGenerator(vanilla.getBiomeSource(), vanilla.generatorSettings());
        // Builds the noise bundle at once from seed 42; the cached bytes are read after the server
        // stops.
        gen.buildBundleNow(level);
        server.stopServer();
        // The seed 42 matches the server's seed, so the client gets the recipe of the world it
        // predicts.
        LodPregenScheduler.onBundleReceived(new BundlePayload(42L, Level.OVERWORLD.location(),
            ResourceLocation.parse("minecraft:overworld"), gen.getCachedNoiseBundle(), ResourceLocation.parse("minecraft:plains")));
        // Joueur loin du terrain des autres cas, tout son voisinage à 22 chunks déjà en cache
        Minecraft mc = Minecraft.getInstance();
        // Block x 16008 is in chunk 1000, far from the ring and from chunk (40, 40).
        mc.player.moveTo(1000 * 16 + 8, 100, 8);
        LodPregenScheduler.VOXELIZE_PAINT = false;
        // Fills the 45×45 square of radius 22 around chunk (1000, 0), 2025 chunks, with height 70
        // and one colour.
        for (int cx = 1000 - 22; cx <= 1000 + 22; cx++) for (int cz = -22; cz <= 22; cz++) LodChunkCache.put(cx, cz, 70, 0.4F, 0.6F, 0.3F);
        int covered = LodChunkCache.size();
        // Ticks up to 500 times, 20 ms apart, until the cache holds one chunk more than the filled
        // square.
        for (int i = 0; i < 500 && LodChunkCache.size() == covered; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            Thread.sleep(20);
        }
        int predicted = LodChunkCache.size() - covered;
        // Scheduler, switch and position are reset before the assertion, so a failure leaves no
        // state for the other tests.
        LodPregenScheduler.clear();
        LodPregenScheduler.VOXELIZE_PAINT = true;
        mc.player.moveTo(8, 100, 8);
        assertTrue(predicted > 0, "la pré-génération passe au-delà du voisinage couvert");
    }
}
