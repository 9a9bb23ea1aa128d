// Stand-in de l'hôte : remplace net.neoforged.fml.ModList de NeoForge 21.1 (voir README).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Liste des mods chargés, dans l'ordre de chargement ; le chargeur y ajoute chaque {@link ModContainer}. */
public final class ModList {

    private static final ModList INSTANCE = new ModList();

    private final List<ModContainer> containers = new ArrayList<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized void addContainer(ModContainer container) {
        if (getModContainerById(container.getModId()).isPresent()) {
            throw new IllegalStateException("Mod déjà chargé : " + container.getModId());
        }
        containers.add(container);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }
}
