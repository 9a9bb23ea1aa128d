// Stand-in de l'hôte : remplace net.minecraft.client.resources.model.ModelManager de Minecraft 1.21.1 (voir README).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** Atlas de blocs et modèles de blocs. */
public class ModelManager {

    private final TextureAtlas blockAtlas = new TextureAtlas(InventoryMenu.BLOCK_ATLAS);
    private final BlockModelShaper blockModelShaper = new BlockModelShaper(blockAtlas);

    public ModelManager(TextureManager textures) {
        textures.register(InventoryMenu.BLOCK_ATLAS, blockAtlas);
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    /** L'atlas demandé (seul l'atlas des blocs existe). */
    public TextureAtlas getAtlas(ResourceLocation location) {
        if (!InventoryMenu.BLOCK_ATLAS.equals(location)) throw new IllegalArgumentException("Atlas inconnu : " + location);
        return blockAtlas;
    }
}
