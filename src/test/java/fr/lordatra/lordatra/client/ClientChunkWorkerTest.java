/*
 * Checks that a worker rebuilds, from the server's noise bundle, exactly the chunk the server
 * generates itself. A client connection is set up first, then a server with seed 42. The server's
 * vanilla generator settings are wrapped in a DistributedChunkGenerator whose bundle goes into a
 * ChunkTaskPayload. ClientChunkWorker.generate runs that task, and the serialized result is
 * decoded against the server registries. The decoded chunk is compared block by block with the
 * server's own chunk, then viewed through ClientWorldGenLevelProxy to compare heights.
 */
package fr.lordatra.lordatra.client;

import static org.junit.jupiter.api.Assertions.*;

import fr.lordatra.lordatra.network.payload.ChunkTaskPayload;
import fr.lordatra.lordatra.server.DistributedChunkGenerator;
import fr.lordatra.lordatra.util.ChunkDataSerializer;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/** Un worker qui reçoit la recette du serveur produit les mêmes blocs que la génération locale du serveur. */
class ClientChunkWorkerTest {

    @Test
    void workerRebuildsTheServerTerrainFromItsBundle(@TempDir Path world) throws Exception {
        // Le worker tourne dans un client connecté, qui a ses propres registres
        Minecraft mc = new Minecraft(world.resolve("client").toFile());
        // The worker runs in a connected client, so it needs a connection whose registries come
        // from the vanilla lookup, separate from the server's.
        mc.setConnection(new ClientPacketListener(VanillaRegistries.createLookup(), new ServerData("test", "localhost")));
        MinecraftServer server = new MinecraftServer(world, 42L);
        ServerLevel level = server.overworld();
        NoiseBasedChunkGenerator vanilla = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
        // Built from the vanilla biome source and settings, so the bundle carries the same noise
        // setup the server uses for its local generation.
        DistributedChunkGenerator gen = new DistributedChunkGenerator(vanilla.getBiomeSource(), vanilla.generatorSettings());
        // Fills the cache read on the next line, and assertNotNull stops the test if nothing was
        // cached.
        gen.buildBundleNow(level);
        byte[] bundle = gen.getCachedNoiseBundle();
        assertNotNull(bundle);

        // Chunk (5, -3) covers blocks x 80 to 95 and z -48 to -33, away from the origin.
        int cx = 5, cz = -3;
        // The seed 42 matches the server's, and the deadline is 30 s ahead so the task is not
        // already expired when it runs.
        ChunkTaskPayload task = new ChunkTaskPayload(UUID.randomUUID(), cx, cz, 42L,
            ResourceLocation.parse("minecraft:overworld"), ResourceLocation.parse("minecraft:overworld"), bundle,
            ResourceLocation.parse("minecraft:plains"), System.currentTimeMillis() + 30_000, false, null, null, null, false);
        ProtoChunk remote = ChunkDataSerializer.deserialize(ClientChunkWorker.generate(task), server.registryAccess());
        ChunkAccess local = level.getChunk(cx, cz);

        int diff = 0, solid = 0;
        // Y runs from -64 to 319, so 16 × 16 × 384 = 98304 positions are compared.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = -64; y < 320; y++) {
            BlockPos p = new BlockPos(cx * 16 + x, y, cz * 16 + z);
            // Counting solid blocks rules out a pass where both chunks are entirely air.
            if (!remote.getBlockState(p).isAir()) solid++;
            // Block states are shared instances in Minecraft, so reference inequality means a
            // different block.
            if (remote.getBlockState(p) != local.getBlockState(p)) diff++;
        }
        assertTrue(solid > 0, "le worker a rendu du terrain, pas un chunk vide");
        assertEquals(0, diff, "blocs différents de la génération locale du serveur");

        // Le chunk du worker vu comme niveau par la génération : mêmes hauteurs que le niveau du serveur
        WorldGenLevel view = ClientWorldGenLevelProxy.create(remote, server.registryAccess(), null, null, 42L);
        // The column checked is block (83, -41), inside the chunk.
        int bx = cx * 16 + 3, bz = cz * 16 + 7;
        assertEquals(level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz),
            view.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz), "surface : premier Y libre au-dessus de la colonne");
        assertEquals(level.getHeight(), view.getHeight(), "hauteur du monde");
        server.stopServer();
    }
}
