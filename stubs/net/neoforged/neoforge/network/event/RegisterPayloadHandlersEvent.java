// Stand-in de l'hôte : remplace net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posté sur le bus du mod au chargement : les mods y enregistrent leurs payloads. */
public class RegisterPayloadHandlersEvent extends Event {

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
