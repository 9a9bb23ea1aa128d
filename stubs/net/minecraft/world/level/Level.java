// Stand-in de l'hôte : remplace net.minecraft.world.level.Level de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Un niveau (dimension) : clé, plage verticale, côté client ou serveur, temps de jeu. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final boolean clientSide;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, int minY, int height, boolean clientSide) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract RegistryAccess registryAccess();

    /** Le serveur du niveau ; null côté client. */
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    @Override
    public int getMinBuildHeight() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Avance le temps de jeu d'un tick (appelé par la boucle du serveur ou du client). */
    protected void advanceGameTime() {
        gameTime++;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
