// Stand-in de l'hôte : remplace net.minecraft.client.renderer.LevelRenderer de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer;

/** Rendu des sections du monde : ici, un compteur de reconstructions demandées. */
public class LevelRenderer {

    private int rebuilds;
    private boolean needsFullRebuild;

    /** Demande la reconstruction de toutes les sections (distance de rendu changée, etc.). */
    public void allChanged() {
        rebuilds++;
        needsFullRebuild = true;
    }
}
