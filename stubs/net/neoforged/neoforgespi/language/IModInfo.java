// Stand-in de l'hôte : remplace net.neoforged.neoforgespi.language.IModInfo de NeoForge 21.1 (voir README).
package net.neoforged.neoforgespi.language;

/** Métadonnées d'un mod lues dans son neoforge.mods.toml. */
public interface IModInfo {

    String getModId();

    /** Version déclarée ; l'hôte renvoie un ArtifactVersion dont toString() est ce texte. */
    String getVersion();
}
