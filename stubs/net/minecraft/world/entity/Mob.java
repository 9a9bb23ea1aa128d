// Stand-in de l'hôte : remplace net.minecraft.world.entity.Mob de Minecraft 1.21.1 (voir README).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Créature non joueur. */
public abstract class Mob extends LivingEntity {
    /**
     * Minecraft's constructor also takes an EntityType.
     */
    protected Mob(Level level) {
        super(level);
    }
}
