// Stand-in de l'hôte : remplace net.minecraft.client.server.IntegratedServer de Minecraft 1.21.1 (voir README).
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Serveur intégré d'un monde hébergé par le joueur : il tourne dans la JVM du client. */
public class IntegratedServer extends MinecraftServer {

    public IntegratedServer(Path worldDir, long seed) {
        super(worldDir, seed);
    }
}
