/*
 * Drives server-side LOD capture and sending end to end. playerAtOrigin installs a
 * PacketDistributor sink that collects each LodVoxelChunkPayload into a list owned by the test,
 * starts a server and places one player in overworld chunk (0,0). Each test then loads chunks or
 * feeds LodInventoryServer a client message, and checks which chunks reach that list. Progress is
 * awaited in capped polling loops that either tick the server or call LodInventoryServer.tickDrain
 * directly.
 */
package fr.lordatra.lordatra.server;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import fr.lordatra.lordatra.network.payload.LodInventoryPayload;
import fr.lordatra.lordatra.network.payload.LodVoxelChunkPayload;
import fr.lordatra.lordatra.network.payload.MapFocusPayload;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;

/** Un chunk chargé près d'un joueur est capturé dans le store fin et l'atlas, puis diffusé à ce joueur ;
 *  l'inventaire et la carte du client font envoyer les chunks qui lui manquent. */
class ServerLodGeneratorTest {

    @Test
    void loadedChunkIsCapturedAndStreamedToNearbyPlayer(@TempDir Path world) throws Exception {
        // CopyOnWriteArrayList, so calling stream() on it while the sink keeps adding never throws
        // ConcurrentModificationException.
        List<LodVoxelChunkPayload> sent = new CopyOnWriteArrayList<>();
        ServerPlayer player = playerAtOrigin(world, sent);
        MinecraftServer server = player.getServer();
        ServerLevel level = player.serverLevel();

        // Loads chunk (2,1) on demand; the loop below waits up to 600 ticks for its voxel payload
        // to be sent.
        level.getChunk(2, 1);
        for (int i = 0; i < 600 && sent.stream().noneMatch(v -> v.chunkX() == 2 && v.chunkZ() == 1); i++) {
            server.tickServer(() -> true);
            Thread.sleep(10);
        }
        assertTrue(sent.stream().anyMatch(v -> v.chunkX() == 2 && v.chunkZ() == 1), "chunk (2,1) diffusé au joueur");
        // Capture must have written the chunk both to the per-dimension store and to its atlas
        // store.
        assertTrue(VoxelLodStore.forDim(level).has(2, 1));
        assertTrue(VoxelLodStore.forDimAtlas(level).has(2, 1));
        server.stopServer();
    }

    /** Serveur démarré, joueur dans le chunk (0,0) ; les voxels envoyés vont dans {@code sent}. */
    private static ServerPlayer playerAtOrigin(Path world, List<LodVoxelChunkPayload> sent) {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        // The sink is global and replaced on every call, so each test sees only payloads from its
        // own server; payloads of any other type are dropped.
        PacketDistributor.setServerSink(new PacketDistributor.ServerSink() {
            @Override public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
                if (payload instanceof LodVoxelChunkPayload v) sent.add(v);
            }
        });
        MinecraftServer server = new MinecraftServer(world, 42L);
        server.startServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Alice"));
        new ServerGamePacketListenerImpl(server, player);
        player.moveTo(8, 100, 8);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Comme {@link #playerAtOrigin}, avec les chunks (0,0) et (2,1) capturés dans le store. */
    private static ServerPlayer playerWithStoredChunks(Path world, List<LodVoxelChunkPayload> sent) throws Exception {
        ServerPlayer player = playerAtOrigin(world, sent);
        ServerLevel level = player.serverLevel();
        level.getChunk(0, 0);
        level.getChunk(2, 1);
        // Polls with sleeps alone and no tickServer call; after 600 tries it returns even if
        // neither chunk is stored, and the later assertions then fail.
        for (int i = 0; i < 600 && !(VoxelLodStore.forDim(level).has(0, 0) && VoxelLodStore.forDim(level).has(2, 1)); i++) {
            Thread.sleep(10);
        }
        return player;
    }

    @Test
    void mapFocusOverTheWholeIntRangeIsClampedAroundItsCentre(@TempDir Path world) throws Exception {
        List<LodVoxelChunkPayload> sent = new CopyOnWriteArrayList<>();
        ServerPlayer player = playerWithStoredChunks(world, sent);
        // The box spans 4,000,000,000 on each axis, more than Integer.MAX_VALUE (2,147,483,647);
        // its centre is (0,0), so a window clamped around it still holds chunk (2,1).
        MapFocusPayload focus = new MapFocusPayload(player.serverLevel().dimension().location(),
                -2_000_000_000, -2_000_000_000, 2_000_000_000, 2_000_000_000);
        // assertTimeoutPreemptively aborts onMapFocus after 10 s, far less time than a walk over
        // every position in the full box would need.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> LodInventoryServer.onMapFocus(focus, player));
        for (int i = 0; i < 100 && sent.stream().noneMatch(v -> v.chunkX() == 2 && v.chunkZ() == 1); i++) {
            // Up to 100 direct drain calls, with no server tick, until chunk (2,1) is sent.
            LodInventoryServer.tickDrain(player.getServer());
        }
        assertTrue(sent.stream().anyMatch(v -> v.chunkX() == 2 && v.chunkZ() == 1), "chunk (2,1) de la fenêtre envoyé");
        player.getServer().stopServer();
    }

    @Test
    void missingChunksAfterInventoryAreSentNearestFirst(@TempDir Path world) throws Exception {
        List<LodVoxelChunkPayload> sent = new CopyOnWriteArrayList<>();
        ServerPlayer player = playerWithStoredChunks(world, sent);
        MinecraftServer server = player.getServer();
        // Empty arrays tell the server the client holds no chunk, so both stored chunks count as
        // missing.
        LodInventoryServer.onInventory(new LodInventoryPayload(player.serverLevel().dimension().location(),
                new long[0], new long[0], true), player);
        for (int i = 0; i < 600 && sent.isEmpty(); i++) {
            server.runAllTasks();
            LodInventoryServer.tickDrain(server);
            Thread.sleep(10);
        }
        assertFalse(sent.isEmpty(), "chunks manquants envoyés");
        // The player is in chunk (0,0), at distance 0, and the only other stored chunk is (2,1),
        // so nearest-first puts (0,0) first.
        assertEquals(0, sent.get(0).chunkX(), "le chunk du joueur part en premier");
        assertEquals(0, sent.get(0).chunkZ(), "le chunk du joueur part en premier");
        server.stopServer();
    }
}
