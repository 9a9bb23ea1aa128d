// Stand-in de l'hôte : remplace net.minecraft.core.Direction de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

/** Les six directions ; l'opposée est la voisine dans l'ordre (bas/haut, nord/sud, ouest/est). */
public enum Direction {
    DOWN("down", 0, -1, 0),
    UP("up", 0, 1, 0),
    NORTH("north", 0, 0, -1),
    SOUTH("south", 0, 0, 1),
    WEST("west", -1, 0, 0),
    EAST("east", 1, 0, 0);

    private final String name;
    private final Vec3i normal;

    Direction(String name, int dx, int dy, int dz) {
        this.name = name;
        this.normal = new Vec3i(dx, dy, dz);
    }

    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }

    @Override public String toString() { return name; }
}
