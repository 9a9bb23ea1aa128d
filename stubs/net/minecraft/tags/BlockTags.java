// Stand-in de l'hôte : remplace net.minecraft.tags.BlockTags de Minecraft 1.21.1 (voir README).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Tags de blocs lus par le mod (le contenu est lié au registre des blocs). */
public final class BlockTags {

    /**
     * Only four tags are defined here; Minecraft defines many more.
     */
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> SAPLINGS = create("saplings");

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
