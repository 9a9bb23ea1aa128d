// Stand-in de l'hôte : remplace net.neoforged.fml.IExtensionPoint de NeoForge 21.1 (voir README).
package net.neoforged.fml;

/** Marque un point d'extension qu'un mod dépose dans son {@link ModContainer}. */
public interface IExtensionPoint {
}
