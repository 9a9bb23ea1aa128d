// Stand-in de l'hôte : remplace net.neoforged.neoforge.event.entity.EntityTeleportEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

/** Téléportation d'une entité vers une cible ; annulée, l'entité reste en place. */
public abstract class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {

    private final double targetX;
    private final double targetZ;

    protected EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetZ = targetZ;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetZ() {
        return targetZ;
    }

    /** Téléportation par la commande /tp (ou /teleport). */
    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
        }
    }
}
