// Stand-in de l'hôte : remplace net.neoforged.neoforge.event.server.ServerStartingEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Le serveur a chargé ses niveaux et va commencer à tourner. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
