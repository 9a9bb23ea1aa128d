// Stand-in de l'hôte : remplace net.minecraft.core.WritableRegistry de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Registre qui accepte des inscriptions (jusqu'à {@link #freeze()}). */
public interface WritableRegistry<T> extends Registry<T> {

    Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info);
}
