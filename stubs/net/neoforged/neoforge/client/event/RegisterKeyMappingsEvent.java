// Stand-in de l'hôte : remplace net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Posté au démarrage du client : les mods y déclarent leurs touches. */
public class RegisterKeyMappingsEvent extends Event {

    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }
}
