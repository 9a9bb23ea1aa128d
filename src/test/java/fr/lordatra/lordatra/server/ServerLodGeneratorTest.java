package fr.lordatra.lordatra.server;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import fr.lordatra.lordatra.network.payload.LodVoxelChunkPayload;

import java.nio.file.Path;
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

/** Un chunk chargé près d'un joueur est capturé dans le store fin et l'atlas, puis diffusé à ce joueur. */
class ServerLodGeneratorTest {

    @Test
    void loadedChunkIsCapturedAndStreamedToNearbyPlayer(@TempDir Path world) throws Exception {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        List<LodVoxelChunkPayload> sent = new CopyOnWriteArrayList<>();
        PacketDistributor.setServerSink(new PacketDistributor.ServerSink() {
            @Override public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
                if (payload instanceof LodVoxelChunkPayload v) sent.add(v);
            }
        });
        MinecraftServer server = new MinecraftServer(world, 42L);
        server.startServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alice"));
        new ServerGamePacketListenerImpl(server, player);
        player.moveTo(8, 100, 8);
        server.getPlayerList().placeNewPlayer(player);

        level.getChunk(2, 1);
        for (int i = 0; i < 600 && sent.stream().noneMatch(v -> v.chunkX() == 2 && v.chunkZ() == 1); i++) {
            server.tickServer(() -> true);
            Thread.sleep(10);
        }
        assertTrue(sent.stream().anyMatch(v -> v.chunkX() == 2 && v.chunkZ() == 1), "chunk (2,1) diffusé au joueur");
        assertTrue(VoxelLodStore.forDim(level).has(2, 1));
        assertTrue(VoxelLodStore.forDimAtlas(level).has(2, 1));
        server.stopServer();
    }
}
