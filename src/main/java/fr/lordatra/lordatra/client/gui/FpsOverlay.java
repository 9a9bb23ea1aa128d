package fr.lordatra.lordatra.client.gui;

import fr.lordatra.lordatra.client.LordaTraConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Compteur d'images par seconde discret dans le coin supérieur gauche.
 *
 * Affiché à côté de la minimap (décalage horizontal si la minimap est à gauche)
 * pour ne JAMAIS la recouvrir. Couleur selon le niveau (vert ≥60, jaune ≥30,
 * rouge &lt;30). Mode lu dans la configuration :
 *  - 0  : désactivé
 *  - 1  : FPS seul
 *  - 2  : FPS + min / moy / max + 1% bas
 *
 * Fréquence d'affichage posée à ~0,5 s : la valeur n'est recalculée que
 * toutes les 500 ms, et les min/moy/max + 1% bas aussi.
 */
public final class FpsOverlay {

    /** Taille de l'historique des durées de frame. */
    private static final int HISTORY = 240 * 60; // ~1 min à 240 FPS

    private FpsOverlay() {}

    // --- échantillonnage (chaque frame) ---
    private static final float[] frameMs = new float[HISTORY];
    private static int count = 0, head = 0;
    private static long lastNanos = 0L;

    // --- affichage paresseux (~0,5 s) ---
    private static final long DISPLAY_REFRESH_MS = 500;
    private static long lastRefreshMs = 0L;
    private static int framesSinceRefresh = 0;
    private static long windowStartNanos = 0L;
    private static int displayFps = 0;
    private static Stats cachedStats = null;

    private static void sample() {
        long now = System.nanoTime();
        if (lastNanos != 0L) {
            float ms = (float) ((now - lastNanos) / 1_000_000.0);
            if (ms > 0.05f && ms < 1000f) {
                frameMs[head] = ms;
                head = (head + 1) % HISTORY;
                if (count < HISTORY) count++;
                framesSinceRefresh++;
            }
        }
        lastNanos = now;

        long nowMs = System.currentTimeMillis();
        // Première frame : on amorce la fenêtre d'échantillonnage.
        if (lastRefreshMs == 0L) {
            lastRefreshMs = nowMs;
            windowStartNanos = now;
            return;
        }
        if (nowMs - lastRefreshMs >= DISPLAY_REFRESH_MS) {
            // FPS réel mesuré sur CETTE fenêtre de 500 ms (lissé, pas
            // l'instantané d'une seule frame).
            double windowSec = (now - windowStartNanos) / 1_000_000_000.0;
            if (windowSec > 0) displayFps = (int) Math.round(framesSinceRefresh / windowSec);
            framesSinceRefresh = 0;
            windowStartNanos = now;
            lastRefreshMs = nowMs;
            // On ne recalcule min/moy/max + 1% bas qu'à la même fréquence.
            cachedStats = (count > 10) ? computeStats() : null;
        }
    }

    /** Dessiné après les HUD vanilla. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        try {
            int mode = LordaTraConfig.get().getFpsOverlay();
            if (mode <= 0) { lastNanos = 0L; return; }
            sample();

            Minecraft mc = Minecraft.getInstance();
            // Pas d'affichage quand l'écran de debug (F3) est ouvert.
            if (debugScreenOpen(mc)) return;

            GuiGraphics g = event.getGuiGraphics();
            int fps = displayFps;
            // Pas encore assez de mesures : on reste discret.
            if (fps <= 0) return;

            // Coin supérieur gauche, décalé à droite si la minimap est à gauche.
            int x = 4;
            int y = 4;
            if (MinimapOverlay.onLeft()) x += MinimapOverlay.occupiedWidth();

            g.drawString(mc.font, "§f" + fps + " §7FPS", x, y, colorFor(fps), true);

            Stats s = cachedStats;
            if (mode >= 2 && s != null) {
                y += 11;
                g.drawString(mc.font, "§7min §f" + s.min + "  §7moy §f" + s.avg + "  §7max §f" + s.max,
                        x, y, 0xFFFFFF, true);
                y += 11;
                g.drawString(mc.font, "§71% bas §f" + s.onePercentLow, x, y, 0xFFFFFF, true);
            }
        } catch (Throwable ignored) {
            // Résilience : un affichage de stats ne doit JAMAIS casser le jeu.
        }
    }

    private static boolean dbgLookedUp = false;
    private static java.lang.reflect.Method dbgOverlayGetter = null; // Minecraft.getDebugOverlay
    private static java.lang.reflect.Method dbgShowMethod = null;    // DebugScreenOverlay.showDebugScreen
    private static java.lang.reflect.Field dbgRenderField = null;    // champ renderDebug des options (anciens mappings)

    private static boolean debugScreenOpen(Minecraft mc) {
        try {
            if (!dbgLookedUp) {
                dbgLookedUp = true;
                try { // mappings récents : overlay séparé
                    dbgOverlayGetter = Minecraft.class.getMethod("getDebugOverlay");
                    Object ov = dbgOverlayGetter.invoke(mc);
                    if (ov != null) dbgShowMethod = ov.getClass().getMethod("showDebugScreen");
                } catch (Throwable ignored) { dbgOverlayGetter = null; dbgShowMethod = null; }
                if (dbgShowMethod == null) { // anciens mappings : touche F3 brute
                    try { dbgRenderField = mc.options.getClass().getField("renderDebug"); }
                    catch (Throwable ignored) { dbgRenderField = null; }
                }
            }
            if (dbgOverlayGetter != null && dbgShowMethod != null) {
                Object ov = dbgOverlayGetter.invoke(mc);
                Object r = ov == null ? null : dbgShowMethod.invoke(ov);
                return r instanceof Boolean && (Boolean) r;
            }
            if (dbgRenderField == null) return false;
            Object r = dbgRenderField.get(mc.options);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) {
            return false;
        }
    }

    private static int colorFor(int fps) {
        if (fps >= 60) return 0x55FF55; // vert
        if (fps >= 30) return 0xFFFF55; // jaune
        return 0xFF5555;                 // rouge
    }

    private record Stats(int min, int avg, int max, int onePercentLow) {}

    private static Stats computeStats() {
        int n = count;
        float worst = 0f, best = Float.MAX_VALUE, sum = 0f;
        for (int i = 0; i < n; i++) {
            float ms = frameMs[i];
            sum += ms;
            if (ms > worst) worst = ms;   // frame la plus lente = ms max
            if (ms < best)  best  = ms;   // frame la plus rapide = ms min
        }
        // 1% bas : FPS moyen des 1% de frames les plus lentes.
        float[] copy = Arrays.copyOf(frameMs, n);
        Arrays.sort(copy); // croissant : en fin de tableau = les plus lentes
        int slowCount = Math.max(1, n / 100);
        float slowSum = 0f;
        for (int i = n - slowCount; i < n; i++) slowSum += copy[i];

        return new Stats(
                (int) Math.round(1000.0 / worst),                  // min = worst ms
                (int) Math.round(1000.0 / (sum / n)),              // moy
                (int) Math.round(1000.0 / best),                   // max = best ms
                (int) Math.round(1000.0 / (slowSum / slowCount))  // 1% bas
        );
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(FpsOverlay.class);
    }
}
