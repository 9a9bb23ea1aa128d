// Stand-in de l'hôte : remplace net.minecraft.client.renderer.block.model.BakedQuad de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Une face de modèle : sommets empaquetés, teinte, direction, sprite. */
public class BakedQuad {

    private final int tintIndex;
    private final TextureAtlasSprite sprite;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.tintIndex = tintIndex;
        this.sprite = sprite;
    }

    public boolean isTinted() { return tintIndex != -1; }
    public int getTintIndex() { return tintIndex; }
    public TextureAtlasSprite getSprite() { return sprite; }
}
