// Stand-in de l'hôte : remplace net.minecraft.world.level.chunk.UpgradeData de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.chunk;

/** Données de mise à niveau d'un chunk ancien ; le stand-in n'en a jamais. */
public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {}
}
