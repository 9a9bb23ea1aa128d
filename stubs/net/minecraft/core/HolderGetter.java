// Stand-in de l'hôte : remplace net.minecraft.core.HolderGetter de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Recherche d'entrées (par clé) et de tags d'un registre. */
public interface HolderGetter<T> {

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Optional<HolderSet.Named<T>> get(TagKey<T> tag);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Entrée absente : " + key));
    }
}
