// Stand-in de l'hôte : remplace net.neoforged.neoforge.event.entity.EntityEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Événement rattaché à une entité. */
public abstract class EntityEvent extends Event {

    private final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
