package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A process-wide static cache of chunk entries. PREDICTED and DEGRADED mark keys whose entry may
 * still be replaced by finer real data.
 */
public final class VoxelLodCache {
    private VoxelLodCache() {}
    /**
     * There are res*res cells in row-major order. The spans of cell c occupy indices cellStart[c]
     * to cellStart[c]+cellCount[c]-1 of the three span arrays. Record equals compares arrays by
     * identity, so use sameContent instead.
     */
    public record Entry(int res, int[] cellStart, int[] cellCount, int[] spanY0, int[] spanY1, int[] spanBlockId) {}
    private static final ConcurrentHashMap<Long, Entry> CACHE = new ConcurrentHashMap<>();
    /** Constante de mélange (hash de Fibonacci) pour la clé de chunk. */
    private static final int KEY_MIX = 0x9E3779B9;
    /**
     * The high half is cz ^ (cx * KEY_MIX), using int overflow, and keyCz undoes it with the same
     * XOR. When cx = 0 this is plain packing, for example key(0, 5) = 5L << 32.
     */
    private static long key(int cx, int cz) { return (cx & 0xFFFFFFFFL) | (((cz ^ (cx * KEY_MIX)) & 0xFFFFFFFFL) << 32); }

    /** Écriture conditionnelle d'une prédiction : une entrée existante n'est remplacée que si elle
        est remplaçable (prédite, dégradée ou grossière) et strictement moins fine. */
    public static boolean putPrediction(int cx, int cz, Entry e) {
        if (e == null) return false;
        long k = key(cx, cz);
        Entry old = CACHE.get(k);
        if (old != null) {
            // A real entry at or below atlas resolution is treated as replaceable, just like a
            // predicted or degraded one.
            boolean coarseReal = old.res() <= ATLAS_RES_MAX;
            boolean replaceable = PREDICTED.contains(k) || DEGRADED.contains(k) || coarseReal;
            if (!replaceable || e.res() <= old.res()) return false;
        }
        // The version is bumped only when a new key is added. Replacing an existing value does not
        // change it.
        if (CACHE.put(k, e) == null) bumpOwned();
        PREDICTED.add(k);
        DEGRADED.remove(k);
        try { VoxelLodRenderer.onCacheData(cx, cz); } catch (Throwable ignore) {}
        return true;
    }

    /** Clés dont l'entrée est une PRÉDICTION et non une donnée serveur. */
    private static final Set<Long> PREDICTED = ConcurrentHashMap.newKeySet();

    public static boolean isPredicted(int cx, int cz) {
        return PREDICTED.contains(key(cx, cz));
    }

    /** Clés dégradées par l'éviction (résolution 1) dont la vraie donnée reste à récupérer. */
    private static final Set<Long> DEGRADED = ConcurrentHashMap.newKeySet();

    /** Résolution de l'ATLAS : une entrée de résolution inférieure ou égale reste raffinable. */
    public static final int ATLAS_RES_MAX = 2;

    public static boolean isDegraded(int cx, int cz) { return DEGRADED.contains(key(cx, cz)); }

    /** Vrai si l'entrée est prédite, dégradée par l'éviction, ou au plus à la résolution de l'atlas. */
    public static boolean isRefinable(int cx, int cz) {
        long k = key(cx, cz);
        if (PREDICTED.contains(k) || DEGRADED.contains(k)) return true;
        Entry e = CACHE.get(k);
        return e != null && e.res() <= ATLAS_RES_MAX;
    }

    public static void put(int cx, int cz, Entry e) {
        if (e == null) return;
        long k = key(cx, cz);
        Entry old = CACHE.get(k);
        // une entrée plus grossière ne remplace une entrée plus fine que si celle-ci est prédite
        if (old != null && old.res() > e.res() && !PREDICTED.contains(k)) return;
        PREDICTED.remove(k);   // une VRAIE donnée efface le statut de prédiction
        DEGRADED.remove(k);
        boolean identique = sameContent(old, e);
        // Only changes in resolution are counted. A content change at the same res is neither a
        // refine nor a downgrade.
        if (old != null && !identique && old.res() != e.res()) {
            if (e.res() > old.res()) statRefine.incrementAndGet();
            else statDowngrade.incrementAndGet();
        }
        // The value is stored even when identical, so this new instance becomes the cached one.
        if (CACHE.put(k, e) == null) bumpOwned();
        // une réponse IDENTIQUE n'est ni persistée ni propagée
        if (identique) return;
        try { VoxelLodStore.persist(cx, cz, e); } catch (Throwable ignore) {}
        try { SurfaceMapLayer.feed(cx, cz, e); } catch (Throwable ignore) {}
        try { VoxelLodRenderer.onRealData(cx, cz); } catch (Throwable ignore) {}
        try { VoxelLodRenderer.onCacheData(cx, cz); } catch (Throwable ignore) {}
    }

    /** Compare le CONTENU, pas l'identité. */
    private static boolean sameContent(Entry a, Entry b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        if (a.res() != b.res()) return false;
        if (!Arrays.equals(a.cellCount(), b.cellCount())) return false;
        if (!Arrays.equals(a.cellStart(), b.cellStart())) return false;
        if (!Arrays.equals(a.spanY0(), b.spanY0())) return false;
        if (!Arrays.equals(a.spanY1(), b.spanY1())) return false;
        return Arrays.equals(a.spanBlockId(), b.spanBlockId());
    }
    public static Entry get(int cx, int cz) { return CACHE.get(key(cx, cz)); }

    /** Copie défensive du cache. */
    public static Map<Long, Entry> exportEntries() {
        return new HashMap<>(CACHE);
    }

    /** Clés de chunks présentes dans le cache (vue vivante). */
    public static Set<Long> chunkKeys() { return CACHE.keySet(); }
    public static int keyCx(long k) { return (int)(k); }
    /**
     * Multiplication binds before ^, so this XORs the high half with cx * KEY_MIX and recovers cz.
     */
    public static int keyCz(long k) { return (int)(k >>> 32) ^ ((int)(k)) * KEY_MIX; }

    public static void remove(int cx, int cz) { if (CACHE.remove(key(cx, cz)) != null) bumpOwned(); }

    /** Rayon d'éviction (chunks) et seuil de résolution au-dessus duquel on rétrograde. Au-delà du
        rayon, les entrées plus fines que le seuil sont RÉTROGRADÉES à la résolution 1 ; celles qui
        ne peuvent pas l'être sont retirées. */
    public static volatile int evictRadiusChunks = 640;
    public static volatile int keepCoarseResMax  = 2;

    // Compteurs de l'éviction, journalisés toutes les 30 s.
    private static long evictDegraded = 0, evictRemoved = 0, evictLogMs = 0;

    public static void evictBeyond(int pcx, int pcz) {
        int r = evictRadiusChunks; if (r <= 0) return;
        // For example, with r = 640, r2 = 409600. A chunk at dx = 500, dz = 420 gives 426400,
        // which is beyond the radius, so it is degraded.
        final long r2 = (long) r * r;   // r² en long pour éviter le débordement
        int keepRes = keepCoarseResMax;
        try {
        Iterator<Map.Entry<Long, Entry>> it = CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Entry> en = it.next();
            Entry e = en.getValue();
            // Entries at or below keepRes are skipped at any distance. This includes the res-1
            // results of earlier degrading, as long as keepRes >= 1.
            if (e == null || e.res() <= keepRes) continue;   // déjà assez grossier
            long k = en.getKey();
            long dx = keyCx(k) - pcx, dz = keyCz(k) - pcz;
            if (dx * dx + dz * dz <= r2) continue;
            // Rétrograde (garde la clé) au lieu de retirer.
            Entry coarse = coarsenToRes1(e);
            if (coarse != null) {
                // setValue on a ConcurrentHashMap entry writes through to the map. The key set is
                // unchanged, so the version is not bumped.
                en.setValue(coarse);
                DEGRADED.add(k);
                evictDegraded++;
                try { VoxelLodRenderer.onCacheData(keyCx(k), keyCz(k)); } catch (Throwable ignore) {}
            } else {
                it.remove();
                evictRemoved++;
                bumpOwned();
            }
        }
        } catch (Throwable ignore) {}
        long now = System.currentTimeMillis();
        // The first call only opens the logging window.
        if (evictLogMs == 0) { evictLogMs = now; return; }
        if (now - evictLogMs >= 30_000) {
            double secs   = (now - evictLogMs) / 1000.0;
            double degRate = evictDegraded / secs;
            double remRate = evictRemoved  / secs;
            String degS = String.format(Locale.ROOT, "%.1f", degRate);
            String remS = String.format(Locale.ROOT, "%.1f", remRate);
            LordaTra.LOGGER.info("[LordaTra/Éviction] {} chunks rétrogradés et {} retirés par seconde (rayon {} chunks). Chaque rétrogradation resalit sa région : si ce nombre est élevé pendant la marche, c'est la source des reconstructions continues.", degS, remS, r);
            evictDegraded = 0; evictRemoved = 0; evictLogMs = now;
        }
    }

    /** Vide entièrement le cache. */
    public static void clear() {
        CACHE.clear();
        bumpOwned();
        PREDICTED.clear();
        DEGRADED.clear();
        try { VoxelLodRenderer.onCacheCleared(); } catch (Throwable ignore) {}
    }

    /**
     * Réduit une entrée à une grille de résolution 1 en ne gardant que les spans de sa cellule
     * centrale. Renvoie null si cette cellule est vide ou si l'entrée est incohérente.
     */
    private static Entry coarsenToRes1(Entry e) {
        try {
            int res = e.res();
            if (res <= 1) return e;                 // déjà minimal
            // This picks the center cell in row-major order. For res = 4 it is 2*4 + 2 = 10.
            int c = (res / 2) * res + (res / 2);   // centre de la grille
            int start = e.cellStart()[c], cnt = e.cellCount()[c];
            if (cnt <= 0) return null;             // cellule vide
            int[] ny0 = new int[cnt], ny1 = new int[cnt], nb = new int[cnt];
            for (int s = 0; s < cnt; s++) { ny0[s] = e.spanY0()[start + s]; ny1[s] = e.spanY1()[start + s]; nb[s] = e.spanBlockId()[start + s]; }
            return new Entry(1, new int[] {0}, new int[] {cnt}, ny0, ny1, nb);
        } catch (Throwable t) { return null; }
    }

    public static int size() { return CACHE.size(); }

    /**
     * Version du contenu du cache, incrémentée à chaque ajout, retrait ou vidage. Permet à un
     * consommateur de sauter un passage quand rien n'a changé depuis le précédent.
     */
    private static final AtomicLong OWNED_VERSION
            = new AtomicLong();
    public static long ownedVersion()       { return OWNED_VERSION.get(); }
    static void bumpOwned() {
        OWNED_VERSION.incrementAndGet();
    }

    // Bascules de FINESSE sur un chunk déjà présent : affinages et rétrogradations.
    private static final AtomicLong statRefine    = new AtomicLong();
    private static final AtomicLong statDowngrade = new AtomicLong();
    private static long statSinceMs = System.currentTimeMillis();

    /** Journalise les bascules de finesse, au plus toutes les 10 s. */
    public static void reportChurn() {
        long now = System.currentTimeMillis();
        long dt  = now - statSinceMs;
        if (dt < 10_000) return;
        statSinceMs = now;
        // getAndSet resets each counter in the same step it is read, so increments made during the
        // report go into the next window.
        long up   = statRefine.getAndSet(0);
        long down = statDowngrade.getAndSet(0);
        if (up == 0 && down == 0) return;   // rien n'a changé
        double s = dt / 1000.0;
        LordaTra.LOGGER.info("[LordaTra/Cache] Bascules de finesse — {}/s affinages (grossier→fin), {}/s RÉTROGRADATIONS (fin→grossier). Des rétrogradations non nulles EN MARCHANT = l'atlas écrase les prédictions fines, et le terrain se refait en boucle.", String.format(Locale.ROOT, "%.1f", up / s), String.format(Locale.ROOT, "%.1f", down / s));
    }
}
