// Stand-in de l'hôte : remplace net.minecraft.world.phys.shapes.VoxelShape de Minecraft 1.21.1 (voir README).
package net.minecraft.world.phys.shapes;

/** Forme d'un bloc réduite à une boîte dans le cube unité (ou vide). */
public final class VoxelShape {
    private final double minX, minY, minZ, maxX, maxY, maxZ;
    private final boolean empty;

    VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.empty = maxX <= minX || maxY <= minY || maxZ <= minZ;
    }

    public boolean isFullBlock() {
        return !empty && minX <= 0 && minY <= 0 && minZ <= 0 && maxX >= 1 && maxY >= 1 && maxZ >= 1;
    }

    @Override
    public String toString() {
        return empty ? "VoxelShape[vide]" : "VoxelShape[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + ","
            + maxZ + "]";
    }
}
