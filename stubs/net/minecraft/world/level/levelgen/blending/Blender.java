// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.blending.Blender de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen.blending;

/** Raccord du terrain neuf avec d'anciens chunks ; le stand-in n'a que le raccord vide. */
public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {}

    public static Blender empty() {
        return EMPTY;
    }
}
