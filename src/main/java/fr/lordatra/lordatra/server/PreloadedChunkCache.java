package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.ChunkResultPayload;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Cache thread-safe des résultats de génération préchargés, indexés par
 * (dimension, chunk).
 *
 * <h2>Cycle de vie d'une entrée</h2>
 * <pre>
 *   put(dim, pos, future)         ← insertion d'une future de génération
 *     ↓ future complétée (isPending → isReady)
 *   get(dim, pos)                 ← lecture sans retrait
 *   consume(dim, pos)             ← retirée du cache après utilisation
 *     OU
 *   evictStale()                  ← éviction périodique
 *     (entrées ready > TTL ou entrées failed)
 * </pre>
 *
 * <h2>État d'une entrée</h2>
 * <ul>
 *   <li><b>pending</b> — future non encore complétée → {@code !isDone()}</li>
 *   <li><b>ready</b>   — future complétée avec succès → {@code isDone() && !isCompletedExceptionally()}</li>
 *   <li><b>failed</b>  — future en erreur ou annulée → éligible à l'éviction immédiate</li>
 * </ul>
 *
 * <h2>Thread-safety</h2>
 * <p>{@link ConcurrentHashMap} — accès possibles depuis plusieurs threads.
 */
public final class PreloadedChunkCache {

    private PreloadedChunkCache() {}

    // -------------------------------------------------------------------------
    // Singleton
    // -------------------------------------------------------------------------

    private static final PreloadedChunkCache INSTANCE = new PreloadedChunkCache();

    public static PreloadedChunkCache getInstance() { return INSTANCE; }

    // -------------------------------------------------------------------------
    // Constantes
    // -------------------------------------------------------------------------

    /** TTL d'une entrée ready avant éviction (ms). 2 minutes. */
    private static final long READY_TTL_MS = 120_000L;

    // -------------------------------------------------------------------------
    // Structure de données interne
    // -------------------------------------------------------------------------

    /**
     * Entrée du cache : la future portant le résultat de génération + timestamp.
     *
     * <p>On expose la future pour permettre d'attendre une entrée encore en vol
     * (pending) plutôt que de soumettre une nouvelle requête redondante.
     */
    public static final class CacheEntry {
        public final CompletableFuture<ChunkResultPayload> future;
        /**
         * createdAt is taken at put, not when the future completes, so the ready TTL counts from
         * insertion.
         */
        final long createdAt;

        CacheEntry(CompletableFuture<ChunkResultPayload> future) {
            this.future    = future;
            this.createdAt = System.currentTimeMillis();
        }

        /** true si la future est complétée avec succès. */
        public boolean isReady() {
            // isDone is true for normal, exceptional and cancelled completion. The two extra tests
            // leave only normal success.
            return future.isDone()
                && !future.isCompletedExceptionally()
                && !future.isCancelled();
        }

        /** true si la future est encore en vol. */
        public boolean isPending() {
            return !future.isDone();
        }

        /** true si la future est en erreur ou annulée. */
        public boolean isFailed() {
            return future.isCompletedExceptionally() || future.isCancelled();
        }

        /**
         * Retourne le ChunkResultPayload si la future est ready, sinon null.
         * Ne bloque pas — utilise {@code getNow()}.
         */
        public ChunkResultPayload getResultNow() {
            if (!isReady()) return null;
            try {
                // Reached only once isReady holds, so getNow returns the completed value and not
                // the null default. Anything thrown becomes null.
                return future.getNow(null);
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /**
     * Clé de cache (dim, chunkX, chunkZ).
     *
     * <p>Record = hashCode/equals auto-générés.
     */
    private record CacheKey(String dim, int cx, int cz) {
        static CacheKey of(ResourceKey<Level> dimension, ChunkPos pos) {
            // The dimension is stored as its id string, so two keys for the same dimension and
            // chunk compare equal.
            return new CacheKey(dimension.location().toString(), pos.x, pos.z);
        }
    }

    private final ConcurrentHashMap<CacheKey, CacheEntry> entries = new ConcurrentHashMap<>();

    // -------------------------------------------------------------------------
    // API publique
    // -------------------------------------------------------------------------

    /**
     * Enregistre une future de préchargement pour le chunk (dimension, pos).
     *
     * <p>Si une entrée existe déjà pour ce chunk avec une future en erreur,
     * elle est remplacée. Si une entrée pending/ready existe, la nouvelle future
     * est ignorée pour éviter de lancer deux générations du même chunk.
     *
     * @param dimension dimension cible
     * @param pos       position du chunk
     * @param future    future portant le résultat
     * @return true si l'entrée a été insérée, false si une entrée valide existe déjà
     *         (pending ou ready — le chunk est déjà en cours ou en cache)
     */
    public boolean put(ResourceKey<Level> dimension, ChunkPos pos,
                       CompletableFuture<ChunkResultPayload> future) {
        CacheKey key = CacheKey.of(dimension, pos);
        CacheEntry fresh = new CacheEntry(future);
        // Entrée pending ou ready → ne pas écraser (évite double génération) ; test et insertion atomiques
        return entries.merge(key, fresh, (existing, f) -> existing.isFailed() ? f : existing) == fresh;
    }

    /**
     * Retourne l'entrée pour le chunk (dimension, pos) sans la retirer du cache.
     * Retourne null si absente.
     *
     * @param dimension dimension cible
     * @param pos       position du chunk
     */
    public CacheEntry get(ResourceKey<Level> dimension, ChunkPos pos) {
        // Failed entries are returned too. contains ignores them.
        return entries.get(CacheKey.of(dimension, pos));
    }

    /**
     * Retire et retourne l'entrée pour le chunk (dimension, pos).
     * Retourne null si absente.
     *
     * @param dimension dimension cible
     * @param pos       position du chunk
     */
    public CacheEntry consume(ResourceKey<Level> dimension, ChunkPos pos) {
        return entries.remove(CacheKey.of(dimension, pos));
    }

    /** true si une entrée (pending ou ready) existe pour ce chunk. */
    public boolean contains(ResourceKey<Level> dimension, ChunkPos pos) {
        CacheEntry e = entries.get(CacheKey.of(dimension, pos));
        // Unlike get, a failed entry reports false here.
        return e != null && !e.isFailed();
    }

    /** Nombre total d'entrées dans le cache. */
    public int size() {
        return entries.size();
    }

    /** Nombre d'entrées ready. */
    public long readyCount() {
        // Each count walks every entry. Counts taken while futures complete may not add up to
        // size().
        return entries.values().stream().filter(CacheEntry::isReady).count();
    }

    /** Nombre d'entrées encore pending. */
    public long pendingCount() {
        return entries.values().stream().filter(CacheEntry::isPending).count();
    }

    // -------------------------------------------------------------------------
    // Éviction périodique
    // -------------------------------------------------------------------------

    /**
     * Supprime les entrées :
     * <ul>
     *   <li>dont la future est en erreur (failed) — immédiatement</li>
     *   <li>dont la future est ready et créée depuis plus de {@link #READY_TTL_MS}</li>
     * </ul>
     *
     * <p>Les entrées pending ne sont jamais évincées — elles évolueront seules
     * vers ready ou failed.
     */
    public void evictStale() {
        long now     = System.currentTimeMillis();
        int  removed = 0;

        // ConcurrentHashMap iterators are weakly consistent. They throw no
        // ConcurrentModificationException, and entries added during the walk may wait for the next
        // call.
        Iterator<Map.Entry<CacheKey, CacheEntry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<CacheKey, CacheEntry> e = it.next();
            CacheEntry entry = e.getValue();
            if (entry.isFailed()) {
                it.remove();
                removed++;
            } else if (entry.isReady() && (now - entry.createdAt) > READY_TTL_MS) {
                it.remove();
                removed++;
            }
            // entries pending : jamais évincées
        }

        if (removed > 0) {
            LordaTra.LOGGER.debug("[PreloadCache] Evicted {} stale entries. Cache size: {}",
                    removed, entries.size());
        }
    }

    /**
     * Supprime toutes les entrées sans exception (ready ET pending).
     */
    public void clear() {
        // Pending futures are only dropped from the map, not cancelled. Holders of those futures
        // still see them complete.
        entries.clear();
        LordaTra.LOGGER.info("[PreloadCache] Cache cleared.");
    }
}
