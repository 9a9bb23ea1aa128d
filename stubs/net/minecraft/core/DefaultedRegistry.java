// Stand-in de l'hôte : remplace net.minecraft.core.DefaultedRegistry de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

/** Registre qui renvoie une valeur par défaut (ex. l'air) au lieu de null. */
public interface DefaultedRegistry<T> extends Registry<T> {
}
