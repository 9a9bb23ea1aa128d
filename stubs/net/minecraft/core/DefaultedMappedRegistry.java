// Stand-in de l'hôte : remplace net.minecraft.core.DefaultedMappedRegistry de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Registre dont les recherches manquées renvoient l'entrée par défaut. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {

    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        super(key, lifecycle);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    private T defaultValue() { return super.get(defaultKey); }

    @Override public T byId(int id) {
        T v = super.byId(id);
        return v != null ? v : defaultValue();
    }

    @Override public T get(ResourceLocation location) {
        T v = super.get(location);
        return v != null ? v : defaultValue();
    }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation k = super.getKey(value);
        return k != null ? k : defaultKey;
    }

    @Override public int getId(T value) {
        int id = super.getId(value);
        return id >= 0 ? id : super.getId(defaultValue());
    }
}
