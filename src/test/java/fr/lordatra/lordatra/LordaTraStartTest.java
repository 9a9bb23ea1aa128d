/*
 * Loads the mod as a dedicated server, checks what it registered, then starts a server on a
 * temporary world. The test collects the payload ids registered in each packet flow and checks
 * that the generator id lordatra:distributed is registered. It then asserts that every loaded
 * level runs a DistributedChunkGenerator.
 */
package fr.lordatra.lordatra;

import static org.junit.jupiter.api.Assertions.*;

import fr.lordatra.lordatra.server.DistributedChunkGenerator;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Chargé par ses métadonnées, le mod inscrit ses payloads et son générateur, puis l'injecte dans les trois niveaux. */
class LordaTraStartTest {

    @Test
    void modLoadsAndInjectsItsGeneratorAtServerStart(@TempDir Path world) {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        // A set counts a payload registered in both flows only once, so 13 is the number of
        // distinct ids.
        Set<ResourceLocation> payloads = new HashSet<>();
        for (PacketFlow flow : PacketFlow.values()) {
            NetworkRegistry.entries(flow).forEach(e -> payloads.add(e.type().id()));
        }
        // Adding or removing a payload type changes this count.
        assertEquals(13, payloads.size());
        assertTrue(BuiltInRegistries.CHUNK_GENERATOR.containsKey(ResourceLocation.parse("lordatra:distributed")));

        MinecraftServer server = new MinecraftServer(world, 42L);
        server.startServer();
        // getAllLevels covers each dimension the server loaded, not only the overworld.
        for (ServerLevel level : server.getAllLevels()) {
            assertInstanceOf(DistributedChunkGenerator.class, level.getChunkSource().getGenerator(),
                level.dimension().location().toString());
        }
        server.stopServer();
    }
}
