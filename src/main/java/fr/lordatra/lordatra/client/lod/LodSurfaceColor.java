/*
 * Produces an RGB color, as three floats from 0 to 1, for one terrain column, with each stage
 * falling back to the next. mapShadedColor reads the block just below y and returns a fixed blue
 * for water. Otherwise it asks LodBlockColor.colorOf for the block's color, then falls back to
 * surfaceColor, which uses the block's map color, then biomeColor, which matches words in the
 * biome name. Every lookup catches Throwable, so a failure only moves the work to the next stage,
 * and biomeColor's default green means the result is never null.
 */
package fr.lordatra.lordatra.client.lod;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.MapColor;

/**
 * Couleur de repli/teinte de surface. Chaque accès est protégé et le résultat n'est
 * jamais nul : une couleur approximative plutôt qu'un crash.
 */
final class LodSurfaceColor {

    private LodSurfaceColor() {}

    /**
     * Samples the block at y - 1, so y is taken as the height just above the surface block.
     */
    static float[] mapShadedColor(Minecraft mc, ChunkAccess chunk, int cx, int cz, int ix, int iz, int res,
                                  int x, int y, int z, int[] heights) {
        BlockState bs = null;
        try {
            bs = chunk.getBlockState(new BlockPos(x, y - 1, z));
        } catch (Throwable t) {
            bs = null;
        }
        // Tested before the block color, so any state whose fluid is water, including waterlogged
        // blocks, gets this blue.
        if (bs != null && bs.getFluidState().is(FluidTags.WATER)) {
            // Eau : couleur fixe.
            return new float[] {0x3F / 255f, 0x76 / 255f, 0xE4 / 255f};
        }
        // Couleur du bloc via LodBlockColor, sinon repli sur la couleur de surface.
        float[] base = null;
        if (bs != null) {
            try {
                base = LodBlockColor.colorOf(mc, bs, new BlockPos(x, y - 1, z));
            } catch (Throwable t) {
                base = null;
            }
        }
        // Reached when the block could not be read, colorOf failed, or colorOf returned null.
        if (base == null) base = surfaceColor(mc, chunk, x, y, z);
        return base;
    }

    /**
     * Couleur « carte » Mojang du bloc de surface, repli sur {@link #biomeColor}.
     */
    static float[] surfaceColor(Minecraft mc, ChunkAccess chunk, int x, int y, int z) {
        float[] mapRgb = null;
        try {
            BlockPos surf = new BlockPos(x, y - 1, z);
            BlockState bs = chunk.getBlockState(surf);
            MapColor mapColor = bs.getMapColor(mc.level, surf);
            // MapColor.NONE counts as no color, so such blocks fall through to the biome tint.
            if (mapColor != null && mapColor != MapColor.NONE) {
                // col packs 0xRRGGBB, so 0x7FB238 gives 127/255, 178/255 and 56/255.
                int colInt = mapColor.col;
                mapRgb = new float[] {
                    ((colInt >> 16) & 0xFF) / 255f,
                    ((colInt >> 8) & 0xFF) / 255f,
                    (colInt & 0xFF) / 255f
                };
            }
        } catch (Throwable t) {
            // bloc exotique ou état pas encore prêt — on bascule sur la teinte de biome
        }
        if (mapRgb != null) return mapRgb;

        return biomeColor(mc, x, y, z);
    }

    static float[] biomeColor(Minecraft mc, int x, int y, int z) {
        // Repli par biome : couleur approximative d'après le nom du biome.
        String name;
        try {
            // Only the path is kept, without the namespace, so minecraft:frozen_ocean becomes
            // frozen_ocean, and an unkeyed biome gives an empty name that ends on the default
            // green.
            name = mc.level.getBiome(new BlockPos(x, y, z)).unwrapKey()
                    .map(k -> k.location().getPath()).orElse("");
        } catch (Throwable t) {
            return rgb(0x6A, 0x9A, 0x3C);
        }
        // The first match wins, so frozen_ocean gets ocean blue before the snow test, and
        // snowy_plains gets snow white rather than plains green.
        if (name.contains("ocean") || name.contains("river"))
            return rgb(0x3A, 0x5E, 0xA8);
        if (name.contains("desert") || name.contains("beach"))
            return rgb(0xD9, 0xCE, 0x8E);
        if (name.contains("badlands") || name.contains("mesa"))
            return rgb(0xB4, 0x6B, 0x37);
        if (name.contains("snow") || name.contains("ice") || name.contains("frozen"))
            return rgb(0xE6, 0xEE, 0xF2);
        if (name.contains("peak") || name.contains("mountain") || name.contains("stony")
                || name.contains("hill") || name.contains("slope"))
            return rgb(0x8C, 0x8C, 0x90);
        if (name.contains("savanna") || name.contains("plateau"))
            return rgb(0x9E, 0xA8, 0x4A);
        if (name.contains("swamp") || name.contains("mangrove"))
            return rgb(0x4C, 0x6A, 0x3A);
        if (name.contains("jungle"))
            return rgb(0x3F, 0x8A, 0x2E);
        if (name.contains("forest") || name.contains("taiga") || name.contains("grove")
                || name.contains("wood"))
            return rgb(0x46, 0x73, 0x33);
        if (name.contains("plain") || name.contains("meadow") || name.contains("field"))
            return rgb(0x7A, 0xA8, 0x46);
        if (name.contains("nether") || name.contains("crimson") || name.contains("soul"))
            return rgb(0x7A, 0x2A, 0x22);
        // Matches any path containing end, but only after every earlier test has failed.
        if (name.contains("end"))
            return rgb(0xC8, 0xC8, 0x9E);
        return rgb(0x6A, 0x9A, 0x3C);
    }

    private static float[] rgb(int r, int g, int b) {
        return new float[] {r / 255f, g / 255f, b / 255f};
    }
}
