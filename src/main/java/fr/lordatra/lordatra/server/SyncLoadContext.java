package fr.lordatra.lordatra.server;

import java.util.concurrent.ConcurrentHashMap;

// =============================================================================
// OBJET : Marque un chunk (par clé coordonnée) comme "en cours de chargement
// urgent demandé par le client".
//
// CYCLE DE VIE :
//   1. markUrgent(chunkX, chunkZ) pose la marque.
//   2. consumeUrgent(chunkX, chunkZ) la retire et indique si elle était valide.
//   3. L'entrée est consommée atomiquement (un seul usage par demande).
//
// GARBAGE COLLECTION :
//   Les entrées expirent au bout de TTL_MS (60s) si elles ne sont jamais
//   consommées. Une passe de ramassage se déclenche quand la map dépasse
//   MAX_ENTRIES.
//
// CONCURRENCE :
//   ConcurrentHashMap<Long, Long> — clé = (chunkX << 32) ^ (chunkZ & 0xFFFFFFFF),
//   valeur = horodatage de la marque (ms).
// =============================================================================

public final class SyncLoadContext {

    private SyncLoadContext() {}

    // =========================================================================
    // CONSTANTES
    // =========================================================================

    /** Map urgente : clé coordonnée → horodatage de la marque (ms). */
    private static final ConcurrentHashMap<Long, Long> URGENT = new ConcurrentHashMap<>();

    /** Durée de validité d'une marque urgente. */
    private static final long TTL_MS = 60_000L;

    /** Plafond de taille : au-delà, un ramassage est lancé. */
    private static final int MAX_ENTRIES = 4096;

    // =========================================================================
    // CLÉ DE COORDONNÉE
    // =========================================================================

    /**
     * Encode (chunkX, chunkZ) en long — chunkX dans les 32 bits hauts, chunkZ
     * dans les 32 bits bas. Le masque sur chunkZ évite l'extension de signe
     * des coordonnées négatives.
     */
    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    // =========================================================================
    // API PRINCIPALE
    // =========================================================================

    /**
     * Marque le chunk (chunkX, chunkZ) urgent. Le prochain appel à
     * {@link #consumeUrgent(int, int)} pour cette coordonnée retournera true
     * tant que la marque n'a pas expiré. Une nouvelle demande de la même
     * coordonnée remplace l'horodatage.
     *
     * @param chunkX coordonnée chunk X
     * @param chunkZ coordonnée chunk Z
     */
    public static void markUrgent(int chunkX, int chunkZ) {
        long now = System.currentTimeMillis();
        URGENT.put(key(chunkX, chunkZ), now);
        if (URGENT.size() > MAX_ENTRIES) {
            evictStale(now);
        }
    }

    /**
     * Consomme l'entrée correspondant à (chunkX, chunkZ). Retire la marque de
     * la map et retourne true UNIQUEMENT si :
     *   - une entrée existait
     *   - elle n'a pas expiré
     *
     * @param chunkX coordonnée chunk X
     * @param chunkZ coordonnée chunk Z
     * @return true si ce chunk était marqué urgent et n'a pas expiré.
     */
    public static boolean consumeUrgent(int chunkX, int chunkZ) {
        Long ts = URGENT.remove(key(chunkX, chunkZ));
        if (ts == null) return false;
        return System.currentTimeMillis() - ts <= TTL_MS;
    }

    /**
     * Supprime les entrées expirées. Appelé par markUrgent() si la map dépasse
     * MAX_ENTRIES. Pas de tick périodique.
     */
    private static void evictStale(long now) {
        URGENT.entrySet().removeIf(e -> now - e.getValue() > TTL_MS);
    }

    // =========================================================================
    // API LEGACY — sans effet
    // =========================================================================

    /** @deprecated Préférer {@link #markUrgent(int, int)}. */
    @Deprecated
    public static void set() {}

    /** @deprecated Préférer {@link #consumeUrgent(int, int)}. */
    @Deprecated
    public static boolean consume() { return false; }
}
