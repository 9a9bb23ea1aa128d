// Stand-in de l'hôte : remplace net.minecraft.client.renderer.texture.MissingTextureAtlasSprite de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/** Sprite « texture absente » : damier magenta/noir 16×16. */
public final class MissingTextureAtlasSprite {

    private static final ResourceLocation LOCATION = ResourceLocation.withDefaultNamespace("missingno");

    public static ResourceLocation getLocation() {
        return LOCATION;
    }

    public static SpriteContents create() {
        NativeImage img = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                boolean magenta = ((x < 8) ^ (y < 8));
                img.setPixelRGBA(x, y, magenta ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return new SpriteContents(LOCATION, img);
    }
}
