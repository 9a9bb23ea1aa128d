// Stand-in de l'hôte : remplace net.minecraft.client.renderer.texture.AbstractTexture de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Texture gérée par le {@link TextureManager} ; {@link #uploadedPixels()} est ce que « voit » le rendu. */
public abstract class AbstractTexture implements AutoCloseable {

    private static int nextId = 1;

    private final int id;

    protected AbstractTexture() {
        synchronized (AbstractTexture.class) {
            this.id = nextId++;
        }
    }

    /** Image visible par le rendu (dernière image téléversée), ou null. */
    public abstract NativeImage uploadedPixels();

    @Override
    public void close() {
    }
}
