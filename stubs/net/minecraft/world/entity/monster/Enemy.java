// Stand-in de l'hôte : remplace net.minecraft.world.entity.monster.Enemy de Minecraft 1.21.1 (voir README).
package net.minecraft.world.entity.monster;

/** Marque une créature hostile. */
public interface Enemy {
}
