// Stand-in de l'hôte : remplace net.neoforged.neoforge.event.tick.ServerTickEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Tick du serveur : {@link Pre} avant le travail du tick, {@link Post} après. */
public abstract class ServerTickEvent extends Event {

    private final MinecraftServer server;

    /**
     * NeoForge's Pre and Post also take a haveTime supplier, read by hasTime(). This stub has
     * none.
     */
    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Pre extends ServerTickEvent {
        public Pre(MinecraftServer server) {
            super(server);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
