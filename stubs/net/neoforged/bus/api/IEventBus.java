// Stand-in de l'hôte : remplace net.neoforged.bus.api.IEventBus de NeoForge 21.1 (voir README).
package net.neoforged.bus.api;

import java.util.function.Consumer;

/** Bus d'événements : inscription d'écouteurs et diffusion. */
public interface IEventBus {

    /** Une classe : ses méthodes statiques @SubscribeEvent ; un objet : ses méthodes d'instance @SubscribeEvent. */
    void register(Object target);

    /** Le type d'événement se déduit du paramètre du lambda ou de la référence de méthode. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Appelle, dans l'ordre, chaque écouteur dont le type accepte l'événement ; renvoie l'événement. */
    <T extends Event> T post(T event);
}
