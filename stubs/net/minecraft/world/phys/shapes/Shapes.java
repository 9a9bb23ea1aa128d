// Stand-in de l'hôte : remplace net.minecraft.world.phys.shapes.Shapes de Minecraft 1.21.1 (voir README).
package net.minecraft.world.phys.shapes;

/** Fabriques de formes. */
public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);
    private static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /**
     * Unlike Minecraft, no IllegalArgumentException when a minimum exceeds its maximum.
     */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
