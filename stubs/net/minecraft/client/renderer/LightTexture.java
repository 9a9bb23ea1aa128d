// Stand-in de l'hôte : remplace net.minecraft.client.renderer.LightTexture de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

/** Lightmap : se lie à l'unité de texture 2 le temps d'un dessin éclairé. */
public class LightTexture {

    public static final ResourceLocation LIGHTMAP = ResourceLocation.withDefaultNamespace("dynamic/light_map_1");

    private boolean on;

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public void turnOnLightLayer() {
        RenderSystem.setShaderTexture(2, LIGHTMAP);
        on = true;
    }

    public void turnOffLightLayer() {
        RenderSystem.setShaderTexture(2, (ResourceLocation) null);
        on = false;
    }
}
