// Stand-in de l'hôte : remplace net.minecraft.world.level.storage.WorldData de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/** Données d'un monde : son nom et ses options de génération (graine). */
public class WorldData {
    private final String levelName;
    private final WorldOptions worldGenOptions;

    public WorldData(String levelName, WorldOptions worldGenOptions) {
        this.levelName = levelName;
        this.worldGenOptions = worldGenOptions;
    }

    public String getLevelName() {
        return levelName;
    }

    public WorldOptions worldGenOptions() {
        return worldGenOptions;
    }
}
