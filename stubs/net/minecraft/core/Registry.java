// Stand-in de l'hôte : remplace net.minecraft.core.Registry de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Registre : entrées avec clé, id entier et tags. */
public interface Registry<T> extends Iterable<T> {

    ResourceKey<? extends Registry<T>> key();

    /** Identifiant de la valeur, ou null si elle n'est pas inscrite. */
    ResourceLocation getKey(T value);

    /** Id entier de la valeur, -1 si elle n'est pas inscrite. */
    int getId(T value);

    /** Valeur d'id {@code id}, ou null. */
    T byId(int id);

    T get(ResourceKey<T> key);

    T get(ResourceLocation location);

    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }

    default Optional<T> getOptional(ResourceLocation location) { return Optional.ofNullable(get(location)); }

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    boolean containsKey(ResourceLocation location);

    int size();

    Stream<T> stream();

    /** Interdit toute nouvelle inscription et renvoie le registre. */
    Registry<T> freeze();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Entrée absente de " + key() + " : " + key.location()));
    }

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    /** Vue de recherche (clé → référence, tag → contenu). */
    default HolderGetter<T> asLookup() {
        Registry<T> self = this;
        return new HolderGetter<>() {
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return self.getHolder(key); }
            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }
        };
    }

    /** Codec de la valeur, écrite par son identifiant. */
    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.flatXmap(
            loc -> getOptional(loc).map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Inconnu dans " + key().location() + " : " + loc)),
            v -> {
                ResourceLocation k = getKey(v);
                return k != null ? DataResult.success(k) : DataResult.error(() -> "Valeur non inscrite : " + v);
            });
    }

    // ── Inscription ─────────────────────────────────────────────────────────

    static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
        return value;
    }

}
