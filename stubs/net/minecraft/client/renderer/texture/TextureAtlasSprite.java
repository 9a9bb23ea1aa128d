// Stand-in de l'hôte : remplace net.minecraft.client.renderer.texture.TextureAtlasSprite de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Un sprite placé dans un atlas : contenu et coordonnées UV. */
public class TextureAtlasSprite {

    private final SpriteContents contents;
    private final int x, y;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
                              int x, int y) {
        // The atlasLocation argument is ignored here; Minecraft's sprite keeps it and returns it
        // from atlasLocation().
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() {
        return contents;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }

    /** U dans l'atlas pour une fraction 0..1 du sprite. */
    public float getU(float f) {
        return u0 + (u1 - u0) * f;
    }

    public float getV(float f) {
        return v0 + (v1 - v0) * f;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + contents.name() + "}";
    }
}
