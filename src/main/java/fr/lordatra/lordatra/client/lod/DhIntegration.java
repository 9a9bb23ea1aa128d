package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;

/**
 * Détection OPTIONNELLE de Distant Horizons.
 *
 * Client-only. Zéro référence compile-time à DH : tout passe par
 * Class.forName() + réflexion, donc le jar tourne sans DH. Politique VERSION-LOCKÉE :
 *   - DH absent              → LOD désactivé.
 *   - DH v{@value #SUPPORTED_API_MAJOR}.* → activé.
 *   - version majeure inconnue → DÉSACTIVÉ par sécurité.
 */
public final class DhIntegration {
    /** Nom PLEINEMENT QUALIFIÉ de l'entry point public DH. */
    private static final String DH_API_CLASS = "com.seibel.distanthorizons.api.DhApi";

    /** Seule version majeure DH supportée. */
    private static final int SUPPORTED_API_MAJOR = 6;

    private DhIntegration() {}

    // état de détection, exposé par les accesseurs ci-dessous.
    private static volatile boolean checked = false;
    private static volatile boolean dhPresent = false;
    private static volatile int dhApiMajor = -1;
    private static volatile int dhApiMinor = -1;

    /**
     * Détection (idempotente). Bloque l'activation si la version majeure n'est
     * pas {@link #SUPPORTED_API_MAJOR}.
     */
    public static synchronized void detect() {
        if (checked) return;
        checked = true;

        Class<?> dhApi;
        try {
            dhApi = Class.forName(DH_API_CLASS);
        } catch (ClassNotFoundException e) {
            // Cas normal (joueur sans DH).
            LordaTra.LOGGER.info("[LordaTra/LOD] Distant Horizons absent — LOD désactivé (normal si DH non installé).");
            dhPresent = false;
            return;
        } catch (Throwable t) {
            // Présent mais inspection impossible (linkage/sécurité).
            LordaTra.LOGGER.warn("[LordaTra/LOD] Détection DH échouée ({}) — LOD désactivé.", t.toString());
            dhPresent = false;
            return;
        }

        try {
            dhApiMajor = (Integer) dhApi.getMethod("getApiMajorVersion").invoke(null);
            dhApiMinor = (Integer) dhApi.getMethod("getApiMinorVersion").invoke(null);
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/LOD] DH présent mais lecture de version échouée ({}) — LOD désactivé par prudence.", t.toString());
            dhPresent = false;
            return;
        }

        if (dhApiMajor != SUPPORTED_API_MAJOR) {
            LordaTra.LOGGER.warn("[LordaTra/LOD] Distant Horizons détecté (API v{}.{}) mais version majeure non supportée "
                    + "(attendu v{}.x) — LOD désactivé par sécurité.", dhApiMajor, dhApiMinor, SUPPORTED_API_MAJOR);
            dhPresent = false;
            return;
        }

        dhPresent = true;
        LordaTra.LOGGER.info("[LordaTra/LOD] Distant Horizons détecté (API v{}.{}) — intégration LOD disponible.", dhApiMajor, dhApiMinor);
    }

    public static boolean isDhPresent() { return dhPresent; }
    public static int getDhApiMajor() { return dhApiMajor; }
    public static int getDhApiMinor() { return dhApiMinor; }
}
