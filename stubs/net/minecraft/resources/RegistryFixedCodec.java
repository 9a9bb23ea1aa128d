// Stand-in de l'hôte : remplace net.minecraft.resources.RegistryFixedCodec de Minecraft 1.21.1 (voir README).
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

/** Référence d'un registre écrite par son seul identifiant ; la relecture exige des {@link RegistryOps}. */
public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {

    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) {
        return new RegistryFixedCodec<>(registryKey);
    }

    @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> value) {
        Optional<ResourceKey<E>> key = value.unwrapKey();
        if (key.isEmpty()) return DataResult.error(() -> "Holder sans clé dans " + registryKey.location() + " : " + value);
        return DataResult.success(ops.createString(key.get().location().toString()));
    }

    @Override public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        if (!(ops instanceof RegistryOps<T> r)) return DataResult.error(() -> "Ops sans registres pour " + registryKey.location());
        Optional<HolderGetter<E>> getter = r.getter(registryKey);
        if (getter.isEmpty()) return DataResult.error(() -> "Registre inconnu : " + registryKey.location());
        return ops.getStringValue(input).flatMap(ResourceLocation::read).flatMap(loc ->
            getter.get().get(ResourceKey.create(registryKey, loc)).<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Entrée inconnue de " + registryKey.location() + " : " + loc)));
    }

    @Override public String toString() { return "RegistryFixedCodec[" + registryKey.location() + "]"; }
}
