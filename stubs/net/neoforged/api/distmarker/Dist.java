// Stand-in de l'hôte : remplace net.neoforged.api.distmarker.Dist de NeoForge 21.1 (voir README).
package net.neoforged.api.distmarker;

/** Côté qui a démarré : client ou serveur dédié. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
