// Stand-in de l'hôte : remplace net.minecraft.core.WritableRegistry de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Registre qui accepte des inscriptions (jusqu'à {@link #freeze()}). */
public interface WritableRegistry<T> extends Registry<T> {

    Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info);

    /** Remplace le contenu des tags donnés. */
    void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);

    boolean isEmpty();
}
