// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.GenerationStep de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

/** Étapes de génération. */
public final class GenerationStep {
    /** Passes de creusement : grottes d'air, puis remplissage liquide. */
    public enum Carving {
        AIR,
        LIQUID
    }
}
