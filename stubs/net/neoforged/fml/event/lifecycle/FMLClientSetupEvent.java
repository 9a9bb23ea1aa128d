// Stand-in de l'hôte : remplace net.neoforged.fml.event.lifecycle.FMLClientSetupEvent de NeoForge 21.1 (voir README).
package net.neoforged.fml.event.lifecycle;

/** Préparation propre au client (seulement quand FMLEnvironment.dist est CLIENT). */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
