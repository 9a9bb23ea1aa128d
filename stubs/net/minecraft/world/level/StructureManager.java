// Stand-in de l'hôte : remplace net.minecraft.world.level.StructureManager de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registre des débuts de structures par chunk ; le stand-in ne place aucune structure. */
public class StructureManager {
    private final LevelAccessor level;
    private final Map<Long, Object> startsByChunk;

    public StructureManager(LevelAccessor level) {
        this.level = level;
        this.startsByChunk = new ConcurrentHashMap<>();
    }
}
