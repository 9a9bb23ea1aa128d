// Stand-in de l'hôte : remplace net.minecraft.client.renderer.texture.DynamicTexture de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Texture modifiable : garde l'image source ; {@code upload()} en fige une copie pour le rendu. */
public class DynamicTexture extends AbstractTexture {

    private NativeImage pixels;
    private NativeImage uploaded;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Copie l'image courante vers la « mémoire du GPU ». */
    public void upload() {
        if (pixels == null) return;
        // Unlike Minecraft, which sends pixels to the GPU, this keeps a CPU copy.
        NativeImage copy = new NativeImage(pixels.format(), pixels.getWidth(), pixels.getHeight(), false);
        int[] src = pixels.getPixelsRGBA();
        for (int y = 0; y < pixels.getHeight(); y++) {
            for (int x = 0; x < pixels.getWidth(); x++) copy.setPixelRGBA(x, y, src[y * pixels.getWidth() + x]);
        }
        NativeImage old = uploaded;
        uploaded = copy;
        if (old != null) old.close();
        uploads++;
    }

    @Override
    public NativeImage uploadedPixels() {
        return uploaded;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        if (uploaded != null) uploaded.close();
        pixels = null;
        uploaded = null;
    }
}
