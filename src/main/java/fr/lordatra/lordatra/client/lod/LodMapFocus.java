package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.MapFocusPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Affinage à la demande : quand la grande carte montre une zone, demande au serveur les détails
 * de cette zone ({@link MapFocusPayload}), même si le joueur n'y est jamais allé.
 *
 * <p>Le serveur ({@code LodInventoryServer.onMapFocus}) accepte au plus une demande toutes les
 * 1,5 s par joueur et borne la fenêtre à 96 chunks autour de son centre : la fenêtre est bornée
 * ici de la même façon, et une demande trop rapprochée attend le rendu suivant de la carte.</p>
 */
public final class LodMapFocus {

    private LodMapFocus() {}

    /** Bascule « Affinage à la demande » des options avancées. */
    public static volatile boolean ENABLED = true;

    /** Côté max de la fenêtre demandée (chunks), comme la borne du serveur. */
    private static final int MAX_SIDE = 96;
    /** Intervalle min entre deux demandes (le serveur ignore celles à moins de 1,5 s). */
    private static final long MIN_INTERVAL_MS = 1_600L;
    /** Une fenêtre déjà demandée n'est redemandée qu'après ce délai (chunks produits entre-temps). */
    private static final long REPEAT_MS = 15_000L;

    private static final Object LOCK = new Object();
    private static ResourceLocation lastDim = null;
    private static int lastCx0, lastCz0, lastCx1, lastCz1;
    private static long lastSentMs = 0L;
    private static int sentCount = 0;

    /** Entrée dans un monde : oublie la dernière fenêtre envoyée. */
    public static void reset() {
        synchronized (LOCK) {
            lastDim = null;
            lastSentMs = 0L;
            sentCount = 0;
        }
    }

    /**
     * Vue rendue par la grande carte : centre {@code (cx, cz)}, échelle {@code step} (convention de
     * {@link LodMapSource}), image {@code w} × {@code h}. Appelé sur le thread de la carte.
     */
    static void onMapView(int cx, int cz, int step, int w, int h) {
        if (!ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getConnection() == null) return;
        ResourceLocation dim = mc.level.dimension().location();
        int half = MAX_SIDE / 2;
        int halfX = Math.min(half, halfSpanChunks(w, step));
        int halfZ = Math.min(half, halfSpanChunks(h, step));
        int cx0 = cx - halfX, cx1 = cx + halfX;
        int cz0 = cz - halfZ, cz1 = cz + halfZ;
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            if (now - lastSentMs < MIN_INTERVAL_MS) return;
            boolean same = dim.equals(lastDim) && cx0 == lastCx0 && cz0 == lastCz0 && cx1 == lastCx1 && cz1 == lastCz1;
            if (same && now - lastSentMs < REPEAT_MS) return;
            try {
                PacketDistributor.sendToServer(new MapFocusPayload(dim, cx0, cz0, cx1, cz1));
            } catch (Throwable t) {
                LordaTra.LOGGER.debug("[LordaTra/Carte] Demande de zone non envoyée : {}", t.toString());
                return;
            }
            lastDim = dim;
            lastCx0 = cx0; lastCz0 = cz0; lastCx1 = cx1; lastCz1 = cz1;
            lastSentMs = now;
            sentCount++;
        }
        LordaTra.LOGGER.debug("[LordaTra/Carte] Zone ({},{})→({},{}) demandée au serveur.", cx0, cz0, cx1, cz1);
    }

    /** Demi-étendue (chunks) de {@code pixels} pixels centrés, à l'échelle {@code step}. */
    private static int halfSpanChunks(int pixels, int step) {
        int halfPx = Math.max(1, pixels / 2);
        if (step == 0) step = 1;
        if (step > 0) return (int) Math.min(Integer.MAX_VALUE / 4, (long) halfPx * step);
        int k = -step;
        return (halfPx + k - 1) / k;
    }

    /** Résumé pour le diagnostic. */
    static String status() {
        synchronized (LOCK) {
            if (!ENABLED) return "coupé";
            if (lastDim == null) return "actif, aucune zone demandée";
            return "actif, " + sentCount + " demande(s), dernière (" + lastCx0 + "," + lastCz0 + ")→("
                    + lastCx1 + "," + lastCz1 + ") il y a " + (System.currentTimeMillis() - lastSentMs) / 1000 + " s";
        }
    }
}
