// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.WorldOptions de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

/** Options du monde : graine, structures, coffre bonus. */
public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
