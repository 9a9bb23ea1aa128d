// Stand-in de l'hôte : remplace net.minecraft.world.level.storage.LevelResource de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.storage;

/** Chemin relatif d'une ressource dans le dossier du monde. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
