// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.feature.ConfiguredFeature de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen.feature;

/** Décoration configurée ; le stand-in n'en a aucune, seul le type de registre sert. */
public final class ConfiguredFeature<FC, F> {
}
