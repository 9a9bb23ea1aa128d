// Stand-in de l'hôte : remplace net.minecraft.client.renderer.block.BlockModelShaper de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Modèles des blocs du stand-in, bâtis à la demande : cube (ou croix pour la végétation, face
 * du dessus pour les fluides) dont les sprites 16×16 sont tirés de la couleur de carte du bloc,
 * avec un grain déterministe. Les sprites teintés (herbe, feuillage, eau) sont en gris, la
 * couleur venant de {@link net.minecraft.client.color.block.BlockColors}.
 */
public class BlockModelShaper {

    private final TextureAtlas atlas;
    private final Map<BlockState, BakedModel> models = new ConcurrentHashMap<>();

    public BlockModelShaper(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public BakedModel getBlockModel(BlockState state) {
        // Models are baked on first request from the block's map colour, with no JSON models or
        // pack textures. Minecraft instead looks each state up in the map that the model manager
        // fills on resource reload.
        return models.computeIfAbsent(state, this::bake);
    }

    public TextureAtlasSprite getParticleIcon(BlockState state) {
        return getBlockModel(state).getParticleIcon();
    }

    /** Nom du bloc sans espace de noms (« grass_block »). */
    public static String blockPath(Block block) {
        String n = block.properties().name();
        int i = n.indexOf(':');
        return i < 0 ? n : n.substring(i + 1);
    }

    /** Teinte (index 0) des blocs colorés par le biome, d'après leur nom. */
    public static boolean isTintedName(String name) {
        return name.contains("grass") || name.contains("leaves") || name.contains("fern") || name.contains("vine")
                || name.equals("water") || name.contains("lily_pad") || name.contains("sugar_cane");
    }

    private BakedModel bake(BlockState state) {
        Block block = state.getBlock();
        String name = blockPath(block);
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<BakedQuad> general = new ArrayList<>();
        if (state.isAir()) {
            return new SimpleBakedModel(general, culled, atlas.getSprite(ResourceLocation.withDefaultNamespace("missingno")));
        }
        int col = block.defaultMapColor().col;
        boolean tinted = isTintedName(name);
        // Fluid states get a single top face 0.875 high here. In Minecraft the water and lava
        // block models have no faces, only a particle texture, and the liquid renderer draws the
        // surface.
        if (!state.getFluidState().isEmpty()) {
            TextureAtlasSprite still = sprite(name + "_still", col, tinted, false);
            culled.put(Direction.UP, List.of(face(Direction.UP, still, tinted ? 0 : -1, 0.875F)));
            return new SimpleBakedModel(general, culled, still);
        }
        if (block instanceof BushBlock || name.endsWith("sapling") || name.equals("vine")) {
            TextureAtlasSprite s = sprite(name, col, tinted, true);
            general.add(cross(s, tinted ? 0 : -1, false));
            general.add(cross(s, tinted ? 0 : -1, true));
            return new SimpleBakedModel(general, culled, s);
        }
        TextureAtlasSprite top, side, bottom;
        int topTint = tinted ? 0 : -1, sideTint = topTint;
        if (name.equals("grass_block")) {
            top = sprite("grass_block_top", col, true, false);
            side = grassSide();
            bottom = sprite("dirt", MapColor.DIRT.col, false, false);
            sideTint = -1;
        } else if (name.endsWith("_log") || name.endsWith("_stem")) {
            top = sprite(name + "_top", darker(col), false, false);
            side = sprite(name, col, false, false);
            bottom = top;
        } else {
            top = side = bottom = sprite(name, col, tinted, name.contains("leaves"));
        }
        for (Direction d : Direction.values()) {
            TextureAtlasSprite s = d == Direction.UP ? top : d == Direction.DOWN ? bottom : side;
            int tint = d == Direction.UP ? topTint : sideTint;
            culled.put(d, List.of(face(d, s, tint, 1.0F)));
        }
        return new SimpleBakedModel(general, culled, side);
    }

    private static int darker(int rgb) {
        int r = (rgb >> 16 & 0xFF) * 3 / 4, g = (rgb >> 8 & 0xFF) * 3 / 4, b = (rgb & 0xFF) * 3 / 4;
        return r << 16 | g << 8 | b;
    }

    private TextureAtlasSprite grassSide() {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("block/grass_block_side");
        NativeImage img = paint(id, MapColor.DIRT.col, false, false);
        int green = MapColor.GRASS.col;
        for (int x = 0; x < 16; x++) {
            int depth = 2 + (Math.floorMod(id.hashCode() * 31 + x * 7, 3));
            for (int y = 0; y < depth; y++) img.setPixelRGBA(x, y, abgr(0xFF, green));
        }
        return atlas.add(id, img);
    }

    private TextureAtlasSprite sprite(String name, int rgb, boolean grey, boolean holes) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("block/" + name);
        // Each sprite is painted and added to the atlas at bake time. Minecraft's block atlas is
        // stitched once from pack textures on resource reload and offers no such add.
        return atlas.add(id, paint(id, rgb, grey, holes));
    }

    private static int abgr(int a, int rgb) {
        return a << 24 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
    }

    /** Image 16×16 : couleur de base (ou sa luminance) avec un grain de ±12 % ; trous pour le feuillage. */
    private static NativeImage paint(ResourceLocation id, int rgb, boolean grey, boolean holes) {
        NativeImage img = new NativeImage(16, 16, false);
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        if (grey) {
            int l = Math.min(255, (r * 30 + g * 59 + b * 11) / 100 + 40);
            r = g = b = l;
        }
        long seed = id.toString().hashCode();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                long h = (seed * 0x9E3779B97F4A7C15L) ^ (x * 0xBF58476D1CE4E5B9L) ^ (y * 0x94D049BB133111EBL);
                h ^= h >>> 31;
                double f = 0.88 + (Math.floorMod(h, 1000) / 1000.0) * 0.24;
                int a = holes && Math.floorMod(h >>> 11, 4) == 0 ? 0 : 0xFF;
                int pr = (int) Math.min(255, r * f), pg = (int) Math.min(255, g * f), pb = (int) Math.min(255, b * f);
                img.setPixelRGBA(x, y, abgr(a, pr << 16 | pg << 8 | pb));
            }
        }
        return img;
    }

    /** Face d'un cube unité ; {@code top} = hauteur du dessus (fluides). */
    private static BakedQuad face(Direction d, TextureAtlasSprite s, int tint, float top) {
        float[][] p;
        switch (d) {
            case UP -> p = new float[][] {{0, top, 0}, {0, top, 1}, {1, top, 1}, {1, top, 0}};
            case DOWN -> p = new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
            case NORTH -> p = new float[][] {{1, top, 0}, {1, 0, 0}, {0, 0, 0}, {0, top, 0}};
            case SOUTH -> p = new float[][] {{0, top, 1}, {0, 0, 1}, {1, 0, 1}, {1, top, 1}};
            case WEST -> p = new float[][] {{0, top, 0}, {0, 0, 0}, {0, 0, 1}, {0, top, 1}};
            default -> p = new float[][] {{1, top, 1}, {1, 0, 1}, {1, 0, 0}, {1, top, 0}};
        }
        return new BakedQuad(pack(p, s, d.getStepX(), d.getStepY(), d.getStepZ()), tint, d, s, true);
    }

    private static BakedQuad cross(TextureAtlasSprite s, int tint, boolean second) {
        float[][] p = second
                ? new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 0}, {1, 1, 0}}
                : new float[][] {{0, 1, 0}, {0, 0, 0}, {1, 0, 1}, {1, 1, 1}};
        return new BakedQuad(pack(p, s, 0, 1, 0), tint, null, s, false);
    }

    /** 4 sommets × 8 entiers : x, y, z, couleur, u, v, lumière, normale. */
    private static int[] pack(float[][] p, TextureAtlasSprite s, int nx, int ny, int nz) {
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        int normal = (nx * 127 & 0xFF) | (ny * 127 & 0xFF) << 8 | (nz * 127 & 0xFF) << 16;
        int[] out = new int[32];
        for (int i = 0; i < 4; i++) {
            int o = i * 8;
            out[o] = Float.floatToRawIntBits(p[i][0]);
            out[o + 1] = Float.floatToRawIntBits(p[i][1]);
            out[o + 2] = Float.floatToRawIntBits(p[i][2]);
            out[o + 3] = -1;
            out[o + 4] = Float.floatToRawIntBits(s.getU(uv[i][0]));
            out[o + 5] = Float.floatToRawIntBits(s.getV(uv[i][1]));
            out[o + 6] = 0;
            out[o + 7] = normal;
        }
        return out;
    }
}
