package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * <h2>DistributedHeightmapCache — Cache des hauteurs de chunks</h2>
 *
 * <p>Stocke, par dimension et position de chunk, deux tableaux de hauteurs
 * (surface et sol océanique).
 *
 * <h3>Durée de vie</h3>
 * Les entrées expirées sont nettoyées par {@link #evictStale()}.
 * La durée de vie ({@code TTL_MS}) est de 5 minutes après insertion.
 *
 * <h3>Thread-safety</h3>
 * {@link ConcurrentHashMap} — lisible et inscriptible depuis n'importe quel thread.
 */
public final class DistributedHeightmapCache {

    private DistributedHeightmapCache() {}

    private static final DistributedHeightmapCache INSTANCE = new DistributedHeightmapCache();

    /** TTL des entrées : 5 minutes après insertion. */
    private static final long TTL_MS = 300_000L;

    public static DistributedHeightmapCache getInstance() { return INSTANCE; }

    // ── Cache ─────────────────────────────────────────────────────────────────

    private record CacheKey(String dim, int cx, int cz) {
        static CacheKey of(ResourceKey<Level> dimension, int cx, int cz) {
            return new CacheKey(dimension.location().toString(), cx, cz);
        }
        static CacheKey of(ResourceKey<Level> dimension, ChunkPos pos) {
            return new CacheKey(dimension.location().toString(), pos.x, pos.z);
        }
    }

    private record CacheEntry(
            long[] worldSurface,   // peut être null
            long[] oceanFloor,     // peut être null
            long insertedAt
    ) {}

    private final ConcurrentHashMap<CacheKey, CacheEntry>
            cache = new ConcurrentHashMap<>();

    // ── API publique ──────────────────────────────────────────────────────────

    /**
     * Stocke les deux heightmaps d'un chunk (copies). Ne fait rien si les deux sont vides.
     *
     * @param dimension    Dimension Minecraft
     * @param cx, cz           Coordonnées du chunk
     * @param worldSurface     Hauteurs de surface (peut être null)
     * @param oceanFloor       Hauteurs du sol océanique (peut être null)
     */
    public void put(
            ResourceKey<Level> dimension,
            int cx, int cz,
            long[] worldSurface,
            long[] oceanFloor) {
        if ((worldSurface == null || worldSurface.length == 0)
                && (oceanFloor == null || oceanFloor.length == 0)) return;
        long[] ws = (worldSurface != null && worldSurface.length > 0) ? worldSurface.clone() : null;
        long[] of = (oceanFloor   != null && oceanFloor.length   > 0) ? oceanFloor.clone()   : null;
        cache.put(CacheKey.of(dimension, cx, cz), new CacheEntry(ws, of, System.currentTimeMillis()));
    }

    /**
     * Stocke uniquement les hauteurs de surface.
     */
    public void put(
            ResourceKey<Level> dimension,
            int cx, int cz,
            long[] heightmap) {
        put(dimension, cx, cz, heightmap, null);
    }

    /**
     * Récupère les hauteurs de surface du chunk, ou null si absent.
     */
    public long[] get(ResourceKey<Level> dimension, int cx, int cz) {
        CacheEntry entry = cache.get(CacheKey.of(dimension, cx, cz));
        return entry != null ? entry.worldSurface() : null;
    }

    /**
     * Récupère les hauteurs du sol océanique du chunk, ou null si absent.
     */
    public long[] getOceanFloor(ResourceKey<Level> dimension, int cx, int cz) {
        CacheEntry entry = cache.get(CacheKey.of(dimension, cx, cz));
        return entry != null ? entry.oceanFloor() : null;
    }

    /**
     * Invalide l'entrée d'un chunk.
     */
    public void invalidate(ResourceKey<Level> dimension, ChunkPos pos) {
        cache.remove(CacheKey.of(dimension, pos));
    }

    /**
     * Nombre d'entrées en cache.
     */
    public int size() { return cache.size(); }

    /**
     * Supprime les entrées dont le TTL est dépassé.
     */
    public void evictStale() {
        long now = System.currentTimeMillis();
        int removed = 0;
        Iterator<Map.Entry<CacheKey, CacheEntry>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<CacheKey, CacheEntry> entry = it.next();
            if (now - entry.getValue().insertedAt() > TTL_MS) {
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            LordaTra.LOGGER.debug("[HeightmapCache] Evicted {} stale entries. Cache size: {}",
                    removed, cache.size());
        }
    }

    /**
     * Vide complètement le cache.
     */
    public void clear() {
        cache.clear();
        LordaTra.LOGGER.info("[HeightmapCache] Cache cleared.");
    }
}
