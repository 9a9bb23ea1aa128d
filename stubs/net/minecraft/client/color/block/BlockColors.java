// Stand-in de l'hôte : remplace net.minecraft.client.color.block.BlockColors de Minecraft 1.21.1 (voir README).
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Couleur de teinte des blocs teintés (herbe, feuillage, eau) ; -1 pour les autres.
 * Sans niveau, rend la couleur par défaut ; avec un niveau, la couleur varie doucement avec la position.
 */
public class BlockColors {

    public static final int DEFAULT_GRASS = 0x91BD59;
    public static final int DEFAULT_FOLIAGE = 0x77AB2F;
    public static final int DEFAULT_WATER = 0x3F76E4;

    public int getColor(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) {
        if (tintIndex != 0 || state == null) return -1;
        String name = BlockModelShaper.blockPath(state.getBlock());
        if (!BlockModelShaper.isTintedName(name)) return -1;
        int base = name.equals("water") ? DEFAULT_WATER
                : name.contains("leaves") || name.contains("vine") ? DEFAULT_FOLIAGE : DEFAULT_GRASS;
        if (level == null || pos == null) return base;
        // Variation régionale douce (±8 %) : deux biomes voisins ne sont pas de la même teinte.
        double f = 1.0 + 0.08 * (Math.sin(pos.getX() / 256.0) + Math.cos(pos.getZ() / 256.0)) / 2.0;
        int r = (int) Math.min(255, (base >> 16 & 0xFF) * f);
        int g = (int) Math.min(255, (base >> 8 & 0xFF) * f);
        int b = (int) Math.min(255, (base & 0xFF) * f);
        return r << 16 | g << 8 | b;
    }
}
