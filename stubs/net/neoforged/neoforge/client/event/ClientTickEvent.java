// Stand-in de l'hôte : remplace net.neoforged.neoforge.client.event.ClientTickEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Tick du client : {@link Pre} avant le travail du tick, {@link Post} après. */
public abstract class ClientTickEvent extends Event {

    protected ClientTickEvent() {}

    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
