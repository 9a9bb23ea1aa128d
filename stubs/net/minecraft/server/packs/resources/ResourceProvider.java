// Stand-in de l'hôte : remplace net.minecraft.server.packs.resources.ResourceProvider de Minecraft 1.21.1 (voir README).
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Accès aux ressources par identifiant (chemin complet, p. ex. « lordatra:shaders/core/x.json »). */
@FunctionalInterface
public interface ResourceProvider {

    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }
}
