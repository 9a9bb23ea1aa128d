// Stand-in de l'hôte : remplace net.minecraft.client.renderer.texture.SpriteContents de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/** Nom et image d'un sprite. */
public class SpriteContents {

    private final ResourceLocation name;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    public ResourceLocation name() {
        return name;
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }

    /**
     * Width and height here are the whole image's size, while Minecraft gives the size of one
     * animation frame, which is smaller for animated strips.
     */
    public int width() {
        return originalImage.getWidth();
    }

    public int height() {
        return originalImage.getHeight();
    }
}
