// Stand-in de l'hôte : remplace net.minecraft.world.entity.LivingEntity de Minecraft 1.21.1 (voir README).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Entité vivante : points de vie. */
public abstract class LivingEntity extends Entity {
    private float health = 20.0F;

    protected LivingEntity(Level level) {
        super(level);
    }

    public float getHealth() {
        return health;
    }
}
