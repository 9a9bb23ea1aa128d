// Stand-in de l'hôte : remplace net.minecraft.client.server.IntegratedServer de Minecraft 1.21.1 (voir README).
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Serveur intégré d'une partie solo (le client du stand-in joue en multijoueur : il n'en crée pas). */
public class IntegratedServer extends MinecraftServer {

    public IntegratedServer(Path worldDir, long seed, RegistryAccess registryAccess,
                            Function<ResourceKey<Level>, ChunkGenerator> generators) {
        super(worldDir, seed, registryAccess, generators);
    }
}
