// Stand-in de l'hôte : remplace net.minecraft.core.RegistryAccess de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** Accès aux registres d'un monde (biomes, bruits, réglages...). */
public interface RegistryAccess {

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Registre absent : " + key.location()));
    }

    default <E> Optional<HolderGetter<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).map(Registry::asLookup);
    }

    default <E> HolderGetter<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registryOrThrow(key).asLookup();
    }

    /** Ops qui écrivent/relisent les références de ces registres par leur identifiant. */
    default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
        return RegistryOps.create(ops, this);
    }

    /** Accès figé à un ensemble de registres. */
    interface Frozen extends RegistryAccess {}

    final class ImmutableRegistryAccess implements Frozen {

        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            // A duplicate registry key keeps the last registry here, while Minecraft builds this
            // map with Collectors.toUnmodifiableMap, which throws on duplicate keys.
            for (Registry<?> r : registries) this.registries.put(r.key(), r);
        }

        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }
    }
}
