// Stand-in de l'hôte : remplace net.neoforged.bus.api.Event de NeoForge 21.1 (voir README).
package net.neoforged.bus.api;

/** Base de tous les événements postés sur un {@link IEventBus}. */
public abstract class Event {

    // État d'annulation, lu et écrit par ICancellableEvent (même paquet).
    boolean canceled;

    protected Event() {}
}
