// Stand-in de l'hôte : remplace net.neoforged.neoforge.event.server.ServerLifecycleEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Étape du cycle de vie du serveur. */
public abstract class ServerLifecycleEvent extends Event {

    private final MinecraftServer server;

    protected ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
