// Stand-in de l'hôte : remplace net.neoforged.bus.api.EventPriority de NeoForge 21.1 (voir README).
package net.neoforged.bus.api;

/** Ordre d'appel des écouteurs : HIGHEST d'abord, puis l'ordre d'inscription à priorité égale. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
