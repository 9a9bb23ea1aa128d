// Stand-in de l'hôte : remplace net.neoforged.neoforge.common.NeoForge de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

/** Bus de jeu commun (ticks, joueurs, chunks, rendu...). */
public final class NeoForge {

    public static final IEventBus EVENT_BUS = new EventBus("neoforge");
}
