// Stand-in de l'hôte : remplace net.minecraft.client.renderer.texture.TextureAtlas de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Atlas de sprites 16×16 rangés en grille ; un nom inconnu rend le sprite « missingno ».
 * Les sprites sont ajoutés par {@link #add} (modèles de blocs du stand-in).
 */
public class TextureAtlas extends AbstractTexture {

    private static final int CELL = 16;
    private static final int PER_ROW = 64;
    public static final int SIZE = CELL * PER_ROW;

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final TextureAtlasSprite missing;
    private NativeImage composed;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        this.missing = place(MissingTextureAtlasSprite.create());
    }

    private TextureAtlasSprite place(SpriteContents contents) {
        int idx = sprites.size();
        if (idx >= PER_ROW * PER_ROW) throw new IllegalStateException("Atlas plein : " + location);
        TextureAtlasSprite s = new TextureAtlasSprite(location, contents, SIZE, SIZE,
                (idx % PER_ROW) * CELL, (idx / PER_ROW) * CELL);
        sprites.put(contents.name(), s);
        composed = null;
        return s;
    }

    /** Ajoute un sprite (ou rend celui de même nom déjà présent). */
    public synchronized TextureAtlasSprite add(ResourceLocation name, NativeImage image) {
        TextureAtlasSprite s = sprites.get(name);
        return s != null ? s : place(new SpriteContents(name, image));
    }

    public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite s = sprites.get(name);
        return s != null ? s : missing;
    }

    @Override
    public synchronized NativeImage uploadedPixels() {
        if (composed == null) {
            composed = new NativeImage(SIZE, SIZE, false);
            for (TextureAtlasSprite s : sprites.values()) {
                NativeImage img = s.contents().getOriginalImage();
                // Images are cropped to their top-left 16×16 pixels here, whereas the game's atlas
                // stitches each sprite at its own size.
                int w = Math.min(CELL, img.getWidth()), h = Math.min(CELL, img.getHeight());
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) composed.setPixelRGBA(s.getX() + x, s.getY() + y, img.getPixelRGBA(x, y));
                }
            }
        }
        return composed;
    }
}
