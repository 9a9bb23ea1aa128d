// Stand-in de l'hôte : remplace net.neoforged.neoforge.event.server.ServerStoppingEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Le serveur s'arrête (avant la sauvegarde finale des niveaux). */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
