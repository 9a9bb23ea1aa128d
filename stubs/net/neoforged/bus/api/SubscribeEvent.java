// Stand-in de l'hôte : remplace net.neoforged.bus.api.SubscribeEvent de NeoForge 21.1 (voir README).
package net.neoforged.bus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marque une méthode écouteur ; son unique paramètre donne le type d'événement écouté. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {

    /**
     * There is no priority element here, unlike NeoForge, so listeners cannot choose an order.
     */
    boolean receiveCanceled() default false;
}
