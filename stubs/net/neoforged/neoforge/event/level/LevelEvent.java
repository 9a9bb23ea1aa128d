// Stand-in de l'hôte : remplace net.neoforged.neoforge.event.level.LevelEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

/** Événement rattaché à un niveau. */
public abstract class LevelEvent extends Event {

    private final LevelAccessor level;

    protected LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }
}
