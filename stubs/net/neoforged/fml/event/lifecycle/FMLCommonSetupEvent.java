// Stand-in de l'hôte : remplace net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent de NeoForge 21.1 (voir README).
package net.neoforged.fml.event.lifecycle;

/** Préparation commune, des deux côtés, après l'enregistrement. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
