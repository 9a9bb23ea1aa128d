// Stand-in de l'hôte : remplace net.minecraft.world.level.dimension.DimensionType de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.dimension;

/** Propriétés d'un type de dimension. */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                            double coordinateScale, int minY, int height, int logicalHeight, float ambientLight) {
}
