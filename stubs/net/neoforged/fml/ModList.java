// Stand-in de l'hôte : remplace net.neoforged.fml.ModList de NeoForge 21.1 (voir README).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Liste des mods chargés ; le chargeur y ajoute chaque {@link ModContainer} construit. */
public final class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();
    private final List<ModContainer> order = new ArrayList<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized void addContainer(ModContainer container) {
        if (containers.putIfAbsent(container.getModId(), container) != null) {
            throw new IllegalStateException("Mod déjà chargé : " + container.getModId());
        }
        order.add(container);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public synchronized List<ModContainer> getSortedMods() {
        return List.copyOf(order);
    }
}
