package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Couleur MOYENNE "impostor" par blockstate, dérivée des textures client déjà chargées :
 *  - face HAUT du modèle baked (sinon particule) → sprite,
 *  - moyenne RGB des pixels opaques de l'image d'origine,
 *  - multipliée par BlockColors.getColor(state, level, pos, tintIndex) si teintée.
 *
 * Résultats mis en cache par blockstate.
 */
final class LodBlockColor {
    private LodBlockColor() {}

    private static final ConcurrentHashMap<BlockState, Integer> BASE = new ConcurrentHashMap<>();
    private static final int FAILED = -1;

    /**
     * Sprites réels (haut = couvercle / côté = corps) du bloc, pris sur le modèle baked :
     *  - HAUT = face UP du modèle (sinon quads généraux, sinon particule) ;
     *  - CÔTÉ = face NORTH (sinon OUEST/EST/SUD), sinon particule ;
     *  - à défaut, l'un reprend l'autre.
     */
    public record Sprites(TextureAtlasSprite top, TextureAtlasSprite side) {}

    private static final ConcurrentHashMap<BlockState, Sprites> SPRITE_CACHE = new ConcurrentHashMap<>();
    private static final Sprites SPRITE_FAILED = new Sprites(null, null);

    /** Sprites haut/côté du bloc, ou null (texture manquante / modèle absent). */
    static Sprites spritesOf(BlockState state) {
        // ConcurrentHashMap cannot hold null, so failures are stored as the SPRITE_FAILED sentinel
        // and compared by identity. They are not retried until clear().
        Sprites s = SPRITE_CACHE.computeIfAbsent(state, LodBlockColor::computeSprites);
        return s == SPRITE_FAILED ? null : s;
    }

    private static Sprites computeSprites(BlockState state) {
        try {
            Minecraft mc = Minecraft.getInstance();
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            TextureAtlasSprite top = quadSprite(model, state, Direction.UP);
            if (top == null) top = quadSprite(model, state, null); // quads généraux
            TextureAtlasSprite side = quadSprite(model, state, Direction.NORTH);
            if (side == null) side = quadSprite(model, state, Direction.WEST);
            if (side == null) side = quadSprite(model, state, Direction.EAST);
            if (side == null) side = quadSprite(model, state, Direction.SOUTH);
            // Particule : repli pour les modèles sans quads exploitables.
            TextureAtlasSprite particle = null;
            try {
                particle = mc.getBlockRenderer().getBlockModelShaper().getParticleIcon(state);
            } catch (Throwable ignored) {}
            // Haut teinté et côté identique au haut : on prend la particule comme côté.
            boolean tintedTop = isTinted(model, state, Direction.UP);
            if (side == null) side = particle;
            if (top == null) top = (particle != null) ? particle : side;
            // Must come after the fallbacks above, since side == top can result from them, and
            // before the side-from-top fallback below.
            if (tintedTop && side != null && side == top && particle != null && !isMissing(particle)) side = particle;
            if (side == null) side = top;
            // A null or missing-texture top fails the whole state, even when a side was found.
            if (top == null) return SPRITE_FAILED;
            if (isMissing(top)) return SPRITE_FAILED;
            return new Sprites(top, side);
        } catch (Throwable t) {
            return SPRITE_FAILED;
        }
    }

    /** Le premier quad de la face est-il TEINTÉ ? Question statique au modèle. */
    private static boolean isTinted(BakedModel model, BlockState state, Direction dir) {
        try {
            // Fixed seed, so models with random variants return the same quads on every call and
            // again after clear().
            List<BakedQuad> qs = model.getQuads(state, dir, RandomSource.create(42));
            return !qs.isEmpty() && qs.get(0).isTinted();
        } catch (Throwable t) {
            return false;
        }
    }

    private static TextureAtlasSprite quadSprite(BakedModel model, BlockState state, Direction face) {
        try {
            List<BakedQuad> qs = model.getQuads(state, face, RandomSource.create(42));
            if (qs.isEmpty()) return null;
            return qs.get(0).getSprite();
        } catch (Throwable e) {
            return null;
        }
    }

    private static boolean isMissing(TextureAtlasSprite s) {
        return s.contents().name().equals(MissingTextureAtlasSprite.getLocation());
    }

    /** RGB base (0xRRGGBB, teinte NON appliquée), ou -1 si la couleur n'a pas pu être calculée. */
    static int baseColorOf(BlockState state) {
        int packed = BASE.computeIfAbsent(state, LodBlockColor::computeBase);
        // Masks off the tint field. FAILED is returned unmasked so callers can still test for it.
        return packed == FAILED ? FAILED : (packed & 0xFFFFFF);
    }

    /**
     * Couleur d'un état en {r, g, b} (0..1), teinte incluse. null = texture
     * cassée/absente.
     */
    static float[] colorOf(Minecraft mc, BlockState state, BlockPos pos) {
        int packed = BASE.computeIfAbsent(state, LodBlockColor::computeBase);
        if (packed == FAILED) return null;
        float r = (packed >> 16 & 0xFF) / 255f;
        float g = (packed >> 8 & 0xFF) / 255f;
        float b = (packed & 0xFF) / 255f;
        // Example: a top byte of 0x01 gives tintIdx 0, and a top byte of 0 gives −1, which skips
        // tinting.
        int tintIdx = (packed >>> 24 & 0xF) - 1; // -1 = pas de teinte
        if (tintIdx >= 0 && mc.level != null) {
            // multiplicateur de biome de BlockColors.
            try {
                int tint = mc.getBlockColors().getColor(state, mc.level, pos, tintIdx);
                // Each channel is scaled by the tint, e.g. base red 0.5 with tint red 0xC0 gives
                // about 0.38.
                if (tint != -1) { // -1 = aucune couleur spécifique
                    r *= (tint >> 16 & 0xFF) / 255f;
                    g *= (tint >> 8 & 0xFF) / 255f;
                    b *= (tint & 0xFF) / 255f;
                }
            } catch (Throwable ignored) {}
        }
        return new float[] {r, g, b};
    }

    // résultat encodé : moyenne RGB sur 24 bits + champ de TEINTE 4 bits (index =
    // tintIdx+1, 0 = aucune).
    private static int computeBase(BlockState state) {
        try {
            Minecraft mc = Minecraft.getInstance();
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            TextureAtlasSprite sprite = null;
            int tintIdx = -1;
            List<BakedQuad> ups = model.getQuads(state, Direction.UP, RandomSource.create(42));
            if (!ups.isEmpty()) {
                BakedQuad q = ups.get(0);
                sprite = q.getSprite();
                if (q.isTinted()) tintIdx = q.getTintIndex();
            }
            if (sprite == null) {
                sprite = mc.getBlockRenderer().getBlockModelShaper().getParticleIcon(state);
                // Végétation sans face UP : teinte d'index 0 par défaut.
                if (state.getBlock() instanceof BushBlock) tintIdx = 0;
            }
            if (sprite == null || sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation())) return FAILED;
            NativeImage img = sprite.contents().getOriginalImage();
            if (img == null) return FAILED;
            int w = img.getWidth();
            // Animated textures stack frames vertically, so only the first square frame is
            // sampled: 16×512 is read as 16×16.
            int h = Math.min(img.getHeight(), w); // animation verticale : 1ère frame carrée
            if (w <= 0 || h <= 0) return FAILED;
            // Échantillonnage sur grille ~8×8 (step), pixels opaques seulement.
            int step = Math.max(1, w / 8);
            long sr = 0, sg = 0, sb = 0;
            int n = 0;
            for (int y = 0; y < h; y += step) {
                for (int x = 0; x < w; x += step) {
                    // NativeImage packs ABGR, so red is the low byte and blue sits at bits 16–23.
                    int abgr = img.getPixelRGBA(x, y); // ABGR NativeImage
                    int a = (abgr >>> 24) & 0xFF;
                    // If every sample is below this alpha, n stays 0 and the state is cached as
                    // FAILED.
                    if (a < 128) continue; // hors silhouette (feuilles, verre)
                    sr += abgr & 0xFF;
                    sg += (abgr >> 8) & 0xFF;
                    sb += (abgr >> 16) & 0xFF;
                    n++;
                }
            }
            if (n == 0) return FAILED;
            int rgb = ((int) (sr / n) << 16) | ((int) (sg / n) << 8) | (int) (sb / n);
            // Example: tint index 0 stores field 1, giving 0x01RRGGBB, and tintIdx −1 leaves the
            // top byte 0. colorOf reads only the low 4 bits of that byte.
            return rgb | ((tintIdx + 1) << 24); // tintIdx -1 → champ 0 = aucune
        } catch (Throwable t) {
            return FAILED;
        }
    }

    /** Sprite d'eau (particule du modèle d'eau). */
    private static volatile Sprites WATER_SPRITES = null;

    /**
     * Only a successful lookup is stored, so a failure is retried on every call. The same holds
     * for the other single-sprite getters below.
     */
    static Sprites waterSprites() {
        Sprites w = WATER_SPRITES;
        if (w == null) {
            try {
                Minecraft mc = Minecraft.getInstance();
                TextureAtlasSprite s = mc.getModelManager().getBlockModelShaper()
                        .getBlockModel(Blocks.WATER.defaultBlockState()).getParticleIcon();
                if (s != null && !isMissing(s)) {
                    w = new Sprites(s, s);
                    WATER_SPRITES = w;
                }
            } catch (Throwable ignored) {}
        }
        return w;
    }

    /** Sprites du bloc d'herbe (GRASS_BLOCK). */
    private static volatile Sprites GRASS_SPRITES = null;

    static Sprites grassSprites() {
        Sprites s = GRASS_SPRITES;
        if (s == null) {
            try {
                s = spritesOf(Blocks.GRASS_BLOCK.defaultBlockState());
                if (s != null) GRASS_SPRITES = s;
            } catch (Throwable ignored) {}
        }
        return s;
    }

    /** Sprites de bûche de chêne (haut = coupe, côté = écorce). */
    private static volatile Sprites LOG_SPRITES = null;

    static Sprites logSprites() {
        Sprites s = LOG_SPRITES;
        if (s == null) {
            try {
                s = spritesOf(Blocks.OAK_LOG.defaultBlockState());
                if (s != null) LOG_SPRITES = s;
            } catch (Throwable ignored) {}
        }
        return s;
    }

    /** Sprites de pierre. */
    private static volatile Sprites STONE_SPRITES = null;

    static Sprites stoneSprites() {
        Sprites s = STONE_SPRITES;
        if (s == null) {
            try {
                s = spritesOf(Blocks.STONE.defaultBlockState());
                if (s != null) STONE_SPRITES = s;
            } catch (Throwable ignored) {}
        }
        return s;
    }

    /** Sprite de végétation CROISÉE (herbe haute/fleurs) via le modèle : préfère un
     *  quad GÉNÉRAL, repli sur le UP, particule en ultime recours. null si absent. */
    static Sprites crossSpritesOf(BlockState state) {
        // Uses get/put rather than computeIfAbsent, so concurrent callers may each compute and the
        // last put wins. Failures are cached as SPRITE_FAILED, as in spritesOf.
        Sprites cached = CROSS_CACHE.get(state);
        if (cached != null) return cached == SPRITE_FAILED ? null : cached;
        Sprites result = SPRITE_FAILED;
        try {
            Minecraft mc = Minecraft.getInstance();
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            TextureAtlasSprite sp = quadSprite(model, state, null);
            if (sp == null) sp = quadSprite(model, state, Direction.UP);
            if (sp == null) {
                try {
                    sp = mc.getBlockRenderer().getBlockModelShaper().getParticleIcon(state);
                } catch (Throwable ignored) {}
            }
            if (sp != null && !isMissing(sp)) result = new Sprites(sp, sp);
        } catch (Throwable ignored) {}
        CROSS_CACHE.put(state, result);
        return result == SPRITE_FAILED ? null : result;
    }

    private static final ConcurrentHashMap<BlockState, Sprites> CROSS_CACHE = new ConcurrentHashMap<>();

    /** Sprite d'herbe (via le modèle SHORT_GRASS). null si absent. */
    private static volatile Sprites TALL_GRASS_SPRITES = null;

    static Sprites tallGrassSprites() {
        Sprites s = TALL_GRASS_SPRITES;
        if (s == null) {
            try {
                s = crossSpritesOf(Blocks.SHORT_GRASS.defaultBlockState());
                if (s != null) TALL_GRASS_SPRITES = s;
            } catch (Throwable ignored) {}
        }
        return s;
    }

    /**
     * Drops every cached result, FAILED entries included, so the next lookups recompute from the
     * current models.
     */
    static void clear() {
        BASE.clear();
        SPRITE_CACHE.clear();
        CROSS_CACHE.clear();
        WATER_SPRITES = null;
        GRASS_SPRITES = null;
        LOG_SPRITES = null;
        STONE_SPRITES = null;
        TALL_GRASS_SPRITES = null;
    }
}
