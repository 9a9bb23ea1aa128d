// Stand-in de l'hôte : remplace net.minecraft.client.multiplayer.ClientLevel de Minecraft 1.21.1 (voir README).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;

/** Niveau côté client : chunks reçus, entités visibles, heure du jour. */
public class ClientLevel extends Level {

    private final ClientPacketListener connection;
    private final DimensionType dimensionType;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private long dayTime;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType,
                       int minY, int height) {
        super(dimension, minY, height, true);
        this.connection = connection;
        this.dimensionType = dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return connection.registryAccess();
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(x, z, load);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return new ArrayList<>(entities);
    }

    /** Assombrissement du ciel, 0 (plein jour) à 11 (nuit), suivant l'heure du jour. */
    public int getSkyDarken() {
        if (dimensionType != null && dimensionType.hasCeiling()) return 0;
        double angle = ((dayTime % 24000L) / 24000.0) * 2.0 * Math.PI; // 0 = matin, 6000 = midi
        double light = Math.max(0.0, Math.min(1.0, Math.sin(angle) * 2.0 + 0.5));
        return (int) Math.round((1.0 - light) * 11.0);
    }

    /** Un tick client : temps de jeu et heure du jour avancent, les entités bougent. */
    public void tick() {
        advanceGameTime();
        dayTime++;
        for (Entity e : entities) e.tick();
    }
}
