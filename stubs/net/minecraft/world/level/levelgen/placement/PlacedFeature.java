// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.placement.PlacedFeature de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen.placement;

/** Décoration placée ; le stand-in n'en a aucune, seul le type de registre sert. */
public final class PlacedFeature {
}
