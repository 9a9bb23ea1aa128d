package fr.lordatra.lordatra.client.lod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Registre d'index de sprites LOD : associe à chaque jeu de sprites un index court,
 * et à chaque index un nom exportable (« top|side ») qui peut être résolu à nouveau
 * contre l'atlas de blocs.
 */
public final class LodSpriteRegistry {

    private LodSpriteRegistry() {}

    /** Index renvoyé pour un jeu de sprites absent. */
    public static final int NONE = -1;

    // Jeu de sprites → index.
    private static final ConcurrentHashMap<LodBlockColor.Sprites, Integer> INDEX =
            new ConcurrentHashMap<>();
    // Index → jeu de sprites.
    private static final List<LodBlockColor.Sprites> TABLE = new ArrayList<>();
    /**
     * Index → noms de texture (« top|side »). C'est ce qui s'exporte. Même index que {@link #TABLE}.
     */
    private static final List<String> NAMES = new ArrayList<>();

    /**
     * Index du jeu de sprites, l'enregistre au besoin. {@link #NONE} sur {@code null}.
     */
    public static int register(LodBlockColor.Sprites sprites) {
        if (sprites == null) return NONE;
        // The ConcurrentHashMap lookup runs without the lock, so repeat lookups of known sprites
        // skip synchronisation.
        Integer existing = INDEX.get(sprites);
        if (existing != null) return existing;
        synchronized (LodSpriteRegistry.class) {
            // This check is repeated under the lock so that two threads registering the same
            // sprites cannot get different indexes.
            existing = INDEX.get(sprites);
            if (existing != null) return existing;
            // The index is the position in TABLE. TABLE and NAMES must always grow together so the
            // same index addresses both.
            int idx = TABLE.size();
            TABLE.add(sprites);
            // nameOf can return null. That null is still stored so NAMES stays aligned with TABLE.
            NAMES.add(nameOf(sprites));
            // INDEX is filled last, so any index a lock-free reader gets from it already resolves
            // in get.
            INDEX.put(sprites, idx);
            return idx;
        }
    }

    /** Jeu de sprites à l'index — {@code null} hors de portée. */
    public static synchronized LodBlockColor.Sprites get(int idx) {
        if (idx < 0) return null;
        return idx >= TABLE.size() ? null : TABLE.get(idx);
    }

    /** Vide la table. */
    public static synchronized void clear() {
        INDEX.clear();
        TABLE.clear();
        NAMES.clear();
    }

    /**
     * Copie des noms enregistrés, en ordre d'index.
     */
    public static synchronized List<String> exportNames() {
        return new ArrayList<>(NAMES);
    }

    /**
     * Remplace la table par une liste de noms exportés. Les index sont ceux de la liste,
     * les sprites sont résolus sur l'atlas de blocs local.
     */
    public static synchronized void importNames(List<String> names) {
        clear();
        if (names == null) return;
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        for (String n : names) {
            LodBlockColor.Sprites sp = resolve(atlas, n);
            // A name that does not resolve keeps its slot with a null sprite, so the indexes after
            // it stay in place.
            int idx = TABLE.size();
            TABLE.add(sp);
            NAMES.add(n);
            // Only resolved sprites go into INDEX. If two names resolve to equal sprites, the
            // later index wins.
            if (sp != null) INDEX.put(sp, idx);
        }
    }

    /**
     * This returns null when both faces are missing or on any failure. For example, top "a:b" with
     * no side gives "a:b|".
     */
    private static String nameOf(LodBlockColor.Sprites s) {
        try {
            String top = s.top() != null ? s.top().contents().name().toString() : "";
            String side = s.side() != null ? s.side().contents().name().toString() : "";
            if (top.isEmpty() && side.isEmpty()) return null;
            return top + "|" + side;
        } catch (Throwable t) {
            return null;
        }
    }

    private static LodBlockColor.Sprites resolve(
            Function<ResourceLocation, TextureAtlasSprite> atlas, String packed) {
        if (packed == null || atlas == null) return null;
        try {
            // The name is split at the first bar. A name with no bar is used whole as the top.
            int bar = packed.indexOf('|');
            String topN = bar >= 0 ? packed.substring(0, bar) : packed;
            String sideN = bar >= 0 ? packed.substring(bar + 1) : "";
            TextureAtlasSprite top = topN.isEmpty() ? null : atlas.apply(ResourceLocation.parse(topN));
            TextureAtlasSprite side = sideN.isEmpty() ? null : atlas.apply(ResourceLocation.parse(sideN));
            if (top == null && side == null) return null;
            // A single resolved face is used for both top and side.
            if (side == null) side = top;
            if (top == null) top = side;
            return new LodBlockColor.Sprites(top, side);
        } catch (Throwable t) {
            return null; // nom malformé : pas de sprite pour cet index
        }
    }
}
