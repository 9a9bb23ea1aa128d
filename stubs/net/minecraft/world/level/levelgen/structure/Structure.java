// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.structure.Structure de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen.structure;

/** Une structure (village, temple…) ; le stand-in n'en place aucune, seul le type de registre sert. */
public abstract class Structure {
}
