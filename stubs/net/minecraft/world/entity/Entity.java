// Stand-in de l'hôte : remplace net.minecraft.world.entity.Entity de Minecraft 1.21.1 (voir README).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Entité : niveau, position, position du tick précédent, vitesse, identifiants. */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;

    public double xo;
    public double yo;
    public double zo;
    /** Distance de marche cumulée (sert au balancement de la vue). */
    public float walkDist;
    public float walkDistO;
    public int tickCount;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    /** Le serveur du niveau de l'entité ; null côté client. */
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    /** Place l'entité sans interpolation : l'ancienne position devient la nouvelle. */
    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(((int) Math.floor(position.x)) >> 4, ((int) Math.floor(position.z)) >> 4);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 v) {
        this.deltaMovement = v;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    /** Un tick : mémorise la position précédente, applique la vitesse, cumule la marche. */
    public void tick() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        walkDistO = walkDist;
        if (deltaMovement != Vec3.ZERO) {
            setPos(position.x + deltaMovement.x, position.y + deltaMovement.y, position.z + deltaMovement.z);
        }
        double dx = position.x - xo, dz = position.z - zo;
        walkDist += (float) Math.sqrt(dx * dx + dz * dz) * 0.6F;
        tickCount++;
    }
}
