// Stand-in de l'hôte : remplace net.minecraft.world.level.WorldGenLevel de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

/** Niveau vu par la génération : graine et registres en plus de l'accès aux blocs. */
public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    RegistryAccess registryAccess();
}
