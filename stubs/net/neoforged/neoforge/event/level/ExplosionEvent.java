// Stand-in de l'hôte : remplace net.neoforged.neoforge.event.level.ExplosionEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Explosion dans un niveau. */
public abstract class ExplosionEvent extends Event {

    private final Level level;

    protected ExplosionEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Les blocs touchés sont connus, juste avant leur destruction ; la liste est modifiable. */
    public static class Detonate extends ExplosionEvent {

        private final List<BlockPos> affectedBlocks;

        public Detonate(Level level, List<BlockPos> affectedBlocks) {
            super(level);
            this.affectedBlocks = affectedBlocks;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }
    }
}
