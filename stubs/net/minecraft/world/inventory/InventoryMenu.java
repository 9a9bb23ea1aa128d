// Stand-in de l'hôte : remplace net.minecraft.world.inventory.InventoryMenu de Minecraft 1.21.1 (voir README).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

/** Seul l'identifiant de l'atlas des blocs est lu par le mod. */
public final class InventoryMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
}
