package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Cache local des données compressées de chunks, par dimension et position.
 *
 * <h3>Thread-safety</h3>
 * Accès concurrent géré via {@link ConcurrentHashMap}.
 *
 * <h3>TTL</h3>
 * Les entrées expirent après {@value TTL_MS} ms.
 */
public final class DistributedChunkDataCache {

    private static final DistributedChunkDataCache INSTANCE = new DistributedChunkDataCache();

    /** Durée de vie des entrées en millisecondes. */
    private static final long TTL_MS = 120_000L;

    /** Nombre maximum d'entrées. Éviction des plus anciennes si dépassé. */
    private static final int MAX_ENTRIES = 1024;

    public static DistributedChunkDataCache getInstance() { return INSTANCE; }
    private DistributedChunkDataCache() {}

    // ── Clé et valeur ─────────────────────────────────────────────────────────

    private static final class Entry {
        final byte[] data;
        final long   expiresAt;
        Entry(byte[] data) {
            this.data      = data;
            this.expiresAt = System.currentTimeMillis() + TTL_MS;
        }
        /**
         * Strictly greater, so an entry is still served at exactly expiresAt, while the purge in
         * put already drops it there (<=).
         */
        boolean isExpired() { return System.currentTimeMillis() > expiresAt; }
    }

    // ── Stockage ──────────────────────────────────────────────────────────────

    // Clé : "namespace:dimension:cx,cz"
    private final ConcurrentHashMap<String, Entry> cache = new ConcurrentHashMap<>();

    /**
     * Stocke les données compressées d'un chunk.
     * Les entrées expirées et les chunks les plus anciens sont purgés
     * si le cache atteint {@link #MAX_ENTRIES}.
     */
    public void put(ResourceKey<Level> dim, int cx, int cz, byte[] data) {
        // Null or empty data is never stored, so get never returns an empty array.
        if (data == null || data.length == 0) return;

        // Éviction si nécessaire
        if (cache.size() >= MAX_ENTRIES) {
            // Expired entries are only purged here, when the cache is full, or one by one when get
            // reads them.
            long now = System.currentTimeMillis();
            // Étape 1 : purger les entrées expirées
            cache.entrySet().removeIf(e -> e.getValue().expiresAt <= now);
            // Étape 2 : si encore trop grand, évincer les 10% les plus anciens
            if (cache.size() >= MAX_ENTRIES) {
                // With MAX_ENTRIES at 1024 this evicts 102 entries. TTL is fixed, so sorting by
                // expiresAt is the same as sorting by store time: the oldest stores go first.
                int toEvict = MAX_ENTRIES / 10;
                cache.entrySet().stream()
                    .sorted(Comparator.comparingLong(e -> e.getValue().expiresAt))
                    .limit(toEvict)
                    .map(Map.Entry::getKey)
                    .forEach(cache::remove);
                LordaTra.LOGGER.debug(
                    "[ChunkDataCache] Cache plein — {} entrées les plus vieilles évincées.", toEvict);
            }
        }

        cache.put(key(dim, cx, cz), new Entry(data));
        LordaTra.LOGGER.debug("[ChunkDataCache] Stored ({},{}) dim={} — {}B (cache size: {}).",
            cx, cz, dim.location(), data.length, cache.size());
    }

    /**
     * Récupère les données d'un chunk, ou null si absent ou expiré.
     */
    public byte[] get(ResourceKey<Level> dim, int cx, int cz) {
        Entry e = cache.get(key(dim, cx, cz));
        if (e == null) return null;
        if (e.isExpired()) {
            // The two-argument remove only drops this exact expired entry. A put on the same key
            // that lands between the get and this remove is kept.
            cache.remove(key(dim, cx, cz), e);
            return null;
        }
        return e.data;
    }

    /**
     * Supprime une entrée donnée.
     */
    public void invalidate(ResourceKey<Level> dim, int cx, int cz) {
        cache.remove(key(dim, cx, cz));
    }

    /** Vide complètement le cache. */
    public void clear() {
        cache.clear();
        LordaTra.LOGGER.debug("[ChunkDataCache] Cache vidé.");
    }

    public int size() { return cache.size(); }

    // ── Utilitaire ────────────────────────────────────────────────────────────

    private static String key(ResourceKey<Level> dim, int cx, int cz) {
        // Example: chunk (3,-2) in minecraft:overworld gives "minecraft:overworld:3,-2". The comma
        // keeps (1,23) and (12,3) apart.
        return dim.location().toString() + ":" + cx + "," + cz;
    }
}
