// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.blending.BlendingData de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen.blending;

/** Données de raccord avec d'anciens chunks ; le stand-in n'en produit pas. */
public final class BlendingData {
}
