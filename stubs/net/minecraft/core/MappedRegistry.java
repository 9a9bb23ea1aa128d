// Stand-in de l'hôte : remplace net.minecraft.core.MappedRegistry de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Registre en mémoire : ids dans l'ordre d'inscription, recherche par clé, identifiant, valeur et id. */
public class MappedRegistry<T> implements WritableRegistry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> idByValue = new IdentityHashMap<>();
    private volatile Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private volatile boolean frozen;

    /**
     * The lifecycle argument is ignored in this stub, while the game's registry keeps it.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this.key = key;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value, RegistrationInfo info) {
        if (frozen) throw new IllegalStateException("Registre gelé : " + key.location() + " (inscription de " + k.location() + ")");
        if (byKey.containsKey(k)) throw new IllegalStateException("Entrée déjà inscrite : " + k);
        if (byValue.containsKey(value)) throw new IllegalStateException("Valeur déjà inscrite dans " + key.location() + " : " + value);
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        idByValue.put(value, byId.size());
        byId.add(ref);
        byKey.put(k, ref);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public Registry<T> freeze() {
        frozen = true;
        return this;
    }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? null : r.key().location();
    }

    @Override public int getId(T value) {
        Integer id = idByValue.get(value);
        return id == null ? -1 : id;
    }

    @Override public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override public T get(ResourceKey<T> k) {
        Holder.Reference<T> r = k == null ? null : byKey.get(k);
        return r == null ? null : r.value();
    }

    @Override public T get(ResourceLocation location) {
        Holder.Reference<T> r = location == null ? null : byLocation.get(location);
        return r == null ? null : r.value();
    }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byId) out.add(new AbstractMap.SimpleImmutableEntry<>(r.key(), r.value()));
        return out;
    }

    @Override public boolean containsKey(ResourceLocation location) { return byLocation.containsKey(location); }

    @Override public int size() { return byId.size(); }

    @Override public Stream<T> stream() { return byId.stream().map(Holder.Reference::value); }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }

    /**
     * Nothing in this stub ever fills tags, so every tag lookup gives an empty Optional, whereas
     * the game's registry returns the tags bound to it from data.
     */
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override public String toString() {
        return "Registry[" + key.location() + ", " + byId.size() + " entrées"
            + (tags.isEmpty() ? "" : ", tags " + tags.keySet().stream().map(t -> t.location().toString())
                .collect(Collectors.joining(","))) + "]";
    }
}
