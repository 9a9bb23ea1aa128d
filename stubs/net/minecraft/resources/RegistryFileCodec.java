// Stand-in de l'hôte : remplace net.minecraft.resources.RegistryFileCodec de Minecraft 1.21.1 (voir README).
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

/**
 * Référence par identifiant ou valeur en ligne. Avec des {@link RegistryOps}, une référence s'écrit par son
 * identifiant ; avec des ops simples (bundle NBT du mod), la valeur est écrite en ligne et relue en holder direct.
 */
public final class RegistryFileCodec<E> implements Codec<Holder<E>> {

    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return new RegistryFileCodec<>(registryKey, elementCodec);
    }

    @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> value) {
        Optional<ResourceKey<E>> key = value.unwrapKey();
        if (ops instanceof RegistryOps<T> r && key.isPresent() && r.getter(registryKey).isPresent()) {
            return DataResult.success(ops.createString(key.get().location().toString()));
        }
        return elementCodec.encodeStart(ops, value.value());
    }

    @Override public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        DataResult<String> id = ops.getStringValue(input);
        if (id.isSuccess()) {
            // Without RegistryOps a string input is refused as a reference here, whereas
            // Minecraft's RegistryFileCodec decodes any input inline through the element codec
            // when the ops carry no registries.
            if (!(ops instanceof RegistryOps<T> r)) {
                return DataResult.error(() -> "Référence « " + id.getOrThrow() + " » sans registres (" + registryKey.location() + ")");
            }
            Optional<HolderGetter<E>> getter = r.getter(registryKey);
            if (getter.isEmpty()) return DataResult.error(() -> "Registre inconnu : " + registryKey.location());
            return id.flatMap(ResourceLocation::read).flatMap(loc ->
                getter.get().get(ResourceKey.create(registryKey, loc)).<DataResult<Holder<E>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Entrée inconnue de " + registryKey.location() + " : " + loc)));
        }
        return elementCodec.parse(ops, input).map(Holder::direct);
    }

    @Override public String toString() { return "RegistryFileCodec[" + registryKey.location() + "]"; }
}
