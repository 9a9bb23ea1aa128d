// Stand-in de l'hôte : remplace net.minecraft.client.renderer.FogRenderer de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

/** Brume : pose début et fin de brume dans RenderSystem selon la distance de rendu. */
public class FogRenderer {

    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    /** Brume standard : pour le terrain, de 90 % à 100 % de la distance de rendu (en blocs). */
    public static void setupFog(FogMode mode, float renderDistance) {
        if (mode == FogMode.FOG_SKY) {
            RenderSystem.setShaderFogStart(0.0F);
            RenderSystem.setShaderFogEnd(renderDistance);
        } else {
            RenderSystem.setShaderFogStart(renderDistance * 0.9F);
            RenderSystem.setShaderFogEnd(renderDistance);
        }
    }
}
