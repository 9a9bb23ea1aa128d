// Stand-in de l'hôte : remplace net.neoforged.bus.api.ICancellableEvent de NeoForge 21.1 (voir README).
package net.neoforged.bus.api;

/** Événement annulable : une fois annulé, les écouteurs suivants ne le reçoivent plus (sauf receiveCanceled). */
public interface ICancellableEvent {

    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}
