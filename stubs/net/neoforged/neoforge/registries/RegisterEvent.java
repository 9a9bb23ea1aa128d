// Stand-in de l'hôte : remplace net.neoforged.neoforge.registries.RegisterEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.registries;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/**
 * Posté sur le bus du mod une fois par registre. {@link #register} n'exécute le consommateur que si la clé
 * demandée est celle du registre de cet événement ; chaque entrée part vers le registre par {@code sink}.
 */
public class RegisterEvent extends Event {

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final BiConsumer<ResourceLocation, Object> sink;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, BiConsumer<ResourceLocation, Object> sink) {
        this.registryKey = registryKey;
        this.sink = sink;
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) {
            consumer.accept(sink::accept);
        }
    }

    /** Reçoit les entrées d'un registre. */
    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);
    }
}
