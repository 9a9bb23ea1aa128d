package fr.lordatra.lordatra.client.lod;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Palette des grilles de hauteur PRÉDITES (pré-génération client) et SERVIES (grilles serveur).
 *
 * <p>Une colonne n'y est connue que par sa hauteur et une « famille » de biome sur 3 bits
 * (0..7, histogrammée {@code k & 7} par {@link LodBiomeKinds}). On en déduit :</p>
 * <ul>
 *   <li>une couleur de repli par hauteur ({@link #heightColor}) ;</li>
 *   <li>le bloc de surface probable ({@link #blockFor}), jamais nul ;</li>
 *   <li>la teinte de biome à lui appliquer ({@link #tintFor}), 0xFFFFFF = aucune.</li>
 * </ul>
 *
 * <p>Les familles sont les mêmes côté serveur (octets {@code biomeKind} des grilles servies) :
 * ne pas les renuméroter.</p>
 */
public final class LodPregenColor {

    private LodPregenColor() {}

    // ── Familles de biome (3 bits) ────────────────────────────────────────────
    /** Plaines, prairies, savanes : herbe. Valeur par défaut (biome inconnu). */
    public static final byte KIND_PLAINS   = 0;
    /** Forêts et taïgas : herbe plus sombre. */
    public static final byte KIND_FOREST   = 1;
    /** Déserts et plages : sable. */
    public static final byte KIND_DESERT   = 2;
    /** Biomes enneigés ou gelés : neige. */
    public static final byte KIND_SNOW     = 3;
    /** Océans et rivières : fond de sable sous l'eau. */
    public static final byte KIND_OCEAN    = 4;
    /** Sommets, pentes, collines rocheuses : pierre. */
    public static final byte KIND_MOUNTAIN = 5;
    /** Badlands (mesa) : sable rouge. */
    public static final byte KIND_BADLANDS = 6;
    /** Marais, mangroves, jungles : herbe humide. */
    public static final byte KIND_LUSH     = 7;

    /** Niveau de la mer de l'overworld (même valeur que {@link LodPregenScheduler#voxelizeColumns}). */
    private static final int SEA_LEVEL = 63;
    /** Au-dessus : roche nue, sauf biomes enneigés. */
    private static final int ROCK_LEVEL = 150;
    /** Au-dessus : neige éternelle, quel que soit le biome. */
    private static final int SNOW_LEVEL = 200;

    /**
     * Famille de biome (0..7) d'après l'identifiant du biome. Tourne sur les threads
     * {@code LordaTra-LOD-Pregen} : aucun accès au monde client, seulement la clé du holder.
     */
    public static byte classifyBiome(Holder<Biome> biome) {
        // A null holder, or one whose key cannot be read, falls back to plains.
        if (biome == null) return KIND_PLAINS;
        String name;
        try {
            // Only the path of the key is used, so biomes from any namespace are sorted by the
            // words in their path.
            name = biome.unwrapKey().map(k -> k.location().getPath()).orElse("");
        } catch (Throwable t) {
            return KIND_PLAINS;
        }
        // L'ordre compte : « frozen_ocean » est un océan, « snowy_taiga » est enneigé, etc.
        if (name.contains("ocean") || name.contains("river")) return KIND_OCEAN;
        if (name.contains("snow") || name.contains("frozen") || name.contains("ice")
                || name.equals("grove") || name.contains("jagged")) return KIND_SNOW;
        if (name.contains("badlands") || name.contains("mesa")) return KIND_BADLANDS;
        // "snowy_beach" never gets here: the snow test above catches it first.
        if (name.contains("desert") || name.contains("beach")) return KIND_DESERT;
        if (name.contains("swamp") || name.contains("mangrove") || name.contains("jungle")
                || name.contains("bamboo")) return KIND_LUSH;
        // Tested before the forest words, so "windswept_forest" is a mountain and not a forest.
        if (name.contains("peak") || name.contains("stony") || name.contains("slope")
                || name.contains("windswept") || name.contains("mountain") || name.contains("hill")) return KIND_MOUNTAIN;
        if (name.contains("forest") || name.contains("taiga") || name.contains("wood")
                || name.contains("birch")) return KIND_FOREST;
        return KIND_PLAINS;
    }

    /**
     * Couleur de repli par hauteur (RGB 0..1) : fond marin profond → bas-fond → plage →
     * herbe → roche → neige, avec un dégradé continu à l'intérieur de chaque tranche.
     */
    public static float[] heightColor(int h) {
        // Band from SEA_LEVEL - 64 (-1) to 39, t = (h + 1) / 40. Example: h = 19 gives t = 0.5.
        // Lower heights clamp to the darkest blue.
        if (h < SEA_LEVEL - 24) return mix(0x1E3A78, 0x2B5AA8, (h - (SEA_LEVEL - 64)) / 40f);
        if (h < SEA_LEVEL - 2)  return mix(0x2B5AA8, 0x3F76E4, (h - (SEA_LEVEL - 24)) / 22f);
        if (h < SEA_LEVEL + 2)  return mix(0xC9BC85, 0xD9CE8E, (h - (SEA_LEVEL - 2)) / 4f);
        // Grass band from 65 to 99, divided over 100 - 63 - 2 = 35 blocks.
        if (h < 100)            return mix(0x6FA347, 0x5C8C3A, (h - (SEA_LEVEL + 2)) / (100f - SEA_LEVEL - 2));
        if (h < ROCK_LEVEL)     return mix(0x5C8C3A, 0x7F7F7A, (h - 100) / (float) (ROCK_LEVEL - 100));
        if (h < SNOW_LEVEL)     return mix(0x7F7F7A, 0x9A9A98, (h - ROCK_LEVEL) / (float) (SNOW_LEVEL - ROCK_LEVEL));
        // Above 200 the gradient spans 64 blocks. From 264 up it stays at the lightest colour.
        return mix(0xDDE6EC, 0xF4F8FA, (h - SNOW_LEVEL) / 64f);
    }

    /** Bloc de surface probable d'une colonne de hauteur {@code h} et de famille {@code kind}. Jamais nul. */
    public static BlockState blockFor(int h, byte kind) {
        // Only the low 3 bits count, so every byte maps to one of the eight families.
        int k = kind & 7;
        // Order matters. The snow height comes first, then the snow family before ROCK_LEVEL, so
        // snowy biomes stay snow above 150 while the others turn to stone.
        if (h >= SNOW_LEVEL) return Blocks.SNOW_BLOCK.defaultBlockState();
        // Under water a snowy biome shows sand.
        if (k == KIND_SNOW) return (h < SEA_LEVEL ? Blocks.SAND : Blocks.SNOW_BLOCK).defaultBlockState();
        if (h >= ROCK_LEVEL) return Blocks.STONE.defaultBlockState();
        switch (k) {
            case KIND_OCEAN:
                return (h < SEA_LEVEL ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState();
            case KIND_DESERT:
                return Blocks.SAND.defaultBlockState();
            case KIND_BADLANDS:
                return Blocks.RED_SAND.defaultBlockState();
            case KIND_MOUNTAIN:
                // Les pentes basses restent herbeuses, la roche affleure au-dessus de 110.
                return (h >= 110 ? Blocks.STONE : Blocks.GRASS_BLOCK).defaultBlockState();
            // Sand up to height 64 (sea level + 1), grass from 65.
            default:
                // Plaine, forêt, marais : herbe, sable au ras de l'eau.
                return (h <= SEA_LEVEL + 1 ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState();
        }
    }

    /**
     * Teinte de biome (RGB 24 bits) du bloc renvoyé par {@link #blockFor} pour la même colonne :
     * seule l'herbe est teintée, selon la famille. 0xFFFFFF = aucune teinte.
     */
    public static int tintFor(int h, byte kind) {
        BlockState bs = blockFor(h, kind);
        // Only grass is tinted, so this must follow blockFor's choice for the same column.
        if (!bs.is(Blocks.GRASS_BLOCK)) return 0xFFFFFF;
        return grassTint(kind);
    }

    /** Teinte d'herbe d'une famille (valeurs de la colormap vanilla pour un biome typique). */
    static int grassTint(byte kind) {
        switch (kind & 7) {
            case KIND_FOREST:   return 0x79C05A; // forêt
            case KIND_DESERT:   return 0xBFB755; // désert / savane sèche
            case KIND_SNOW:     return 0x80B497; // plaine enneigée
            case KIND_OCEAN:    return 0x8EB971; // rives
            case KIND_MOUNTAIN: return 0x8AB689; // pentes venteuses
            case KIND_BADLANDS: return 0x90814D; // badlands
            case KIND_LUSH:     return 0x59C93C; // jungle / marais
            default:            return 0x91BD59; // plaines
        }
    }

    /** Teinte de feuillage d'une famille : même famille que l'herbe, un peu plus sombre. */
    static int foliageTint(byte kind) {
        // The ocean family has no case here and takes the plains value.
        switch (kind & 7) {
            case KIND_FOREST:   return 0x59AE30;
            case KIND_DESERT:   return 0xAEA42A;
            case KIND_SNOW:     return 0x60A17B;
            case KIND_MOUNTAIN: return 0x6DA36B;
            case KIND_BADLANDS: return 0x9E814D;
            case KIND_LUSH:     return 0x30BB0B;
            default:            return 0x77AB2F;
        }
    }

    /** Mélange linéaire de deux couleurs RGB, {@code t} borné à 0..1. */
    private static float[] mix(int a, int b, float t) {
        // Clamping keeps heights outside a band at that band's end colour instead of overshooting
        // it.
        if (t < 0f) t = 0f;
        if (t > 1f) t = 1f;
        // Splits 0xRRGGBB into channels scaled to 0..1.
        float ar = (a >> 16 & 0xFF) / 255f, ag = (a >> 8 & 0xFF) / 255f, ab = (a & 0xFF) / 255f;
        float br = (b >> 16 & 0xFF) / 255f, bg = (b >> 8 & 0xFF) / 255f, bb = (b & 0xFF) / 255f;
        return new float[] {ar + (br - ar) * t, ag + (bg - ag) * t, ab + (bb - ab) * t};
    }
}
