package fr.lordatra.lordatra.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Overlay des waypoints : projette chaque {@link LodWaypoints.Waypoint} à sa
 * position écran via les matrices du dernier frame 3D capturé et trace un
 * marqueur + label + distance. Clampe en bord d'écran (avec marqueur évidé)
 * quand l'objectif est hors champ, pour toujours montrer la direction. Ignore
 * les waypoints au-delà de {@link #MAX_DISTANCE}.
 */
public final class WaypointHud {

    /**
     * Static holder only; it is never instantiated.
     */
    private WaypointHud() {}

    /** Coupure globale. */
    public static volatile boolean ENABLED = true;

    /** Distance max d'affichage (blocs). Au-delà : on ignore le waypoint. */
    private static final double MAX_DISTANCE = 2000.0;

    /** Hauteur Y à laquelle on projette le marqueur (blocs au-dessus de la caméra). */
    private static final double LIFT = 2.0;

    // ── Dernier état caméra capturé ─────────────────────────────────────────
    private static volatile Matrix4f viewMat;
    private static volatile Matrix4f projMat;
    private static volatile double camX, camY, camZ;

    /** Stocke les matrices + position caméra du dernier frame 3D rendu. */
    public static void captureCamera(Matrix4f view, Matrix4f proj, double x, double y, double z) {
        // Copies the matrices so that later changes by the caller do not alter the captured frame.
        viewMat = new Matrix4f(view);
        projMat = new Matrix4f(proj);
        camX = x; camY = y; camZ = z;
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(WaypointHud.class);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // The overlay draws only when both this switch and LodWaypoints.ENABLED are on.
        if (!ENABLED || !LodWaypoints.ENABLED) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null || mc.options.hideGui) return;

            // Reads each volatile once so the null check and the use see the same matrix.
            Matrix4f v = viewMat, p = projMat;
            if (v == null || p == null) return;

            GuiGraphics g = event.getGuiGraphics();
            int sw = g.guiWidth();
            int sh = g.guiHeight();

            for (LodWaypoints.Waypoint w : LodWaypoints.all()) {
                // Measures horizontal distance from the block centre; height is not taken into
                // account.
                double dx = (w.x() + 0.5) - camX;
                double dz = (w.z() + 0.5) - camZ;
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > MAX_DISTANCE) continue;

                // Projects a point relative to the camera at LIFT blocks above it, not at the
                // waypoint's own Y.
                Vector4f pos = new Vector4f((float) dx, (float) LIFT, (float) dz, 1f);
                v.transform(pos);
                p.transform(pos);
                // Derrière la caméra : divisé par |w| (garde le sens), puis porté au bord.
                boolean behind = pos.w <= 0.0001f;
                // Dividing by |w| keeps points behind the camera from being mirrored.
                float ww = behind ? Math.max(0.0001f, -pos.w) : pos.w;
                float ndcX = pos.x / ww;
                float ndcY = pos.y / ww;
                if (behind) {
                    // Scales so that the larger axis equals 1, which pushes the marker onto the
                    // screen edge.
                    float m = Math.max(0.0001f, Math.max(Math.abs(ndcX), Math.abs(ndcY)));
                    ndcX /= m; ndcY /= m;
                }

                // Maps NDC -1..1 to pixels, with Y flipped: ndcX 0 gives sw/2, and ndcY 1 gives
                // the top of the screen.
                int px = Math.round((ndcX * 0.5f + 0.5f) * sw);
                int py = Math.round((0.5f - ndcY * 0.5f) * sh);

                // Computed before clamping, so markers pinned to the 8 px border are drawn hollow.
                boolean offScreen = px < 8 || px > sw - 8 || py < 8 || py > sh - 8;
                px = Math.max(8, Math.min(sw - 8, px));
                py = Math.max(8, Math.min(sh - 8, py));

                drawMarker(g, px, py, w.color(), offScreen);

                String label = (w.name() != null && !w.name().isEmpty())
                    ? w.name() + "  §7" + (int) dist + " m"
                    : (int) dist + " m";
                int tw = mc.font.width(label);
                // Keeps the label at least 2 px inside both screen edges.
                int tx = Math.max(2, Math.min(sw - tw - 2, px - tw / 2));
                g.fill(tx - 2, py + 7, tx + tw + 2, py + 18, 0x90000000);
                g.drawString(mc.font, label, tx, py + 8, w.color(), false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Losange avec ombre portée noire.
     * En bord d'écran : contour évidé pour signaler "direction seulement".
     */
    private static void drawMarker(GuiGraphics g, int cx, int cy, int color, boolean hollow) {
        // Ombre portée : version +1 px en noir derrière.
        for (int dy = -5; dy <= 5; dy++) {
            // Draws a black diamond one step larger than the marker so it frames the marker.
            int span = 5 - Math.abs(dy);
            if (span < 0) continue;
            g.fill(cx - span - 1, cy + dy, cx + span + 2, cy + dy + 1, 0xFF000000);
        }
        // Marqueur lui-même — losange 9x9.
        for (int dy = -4; dy <= 4; dy++) {
            int span = 4 - Math.abs(dy);
            if (span < 0) continue;
            // Rows with |dy| < 3 draw only their two end pixels; the tips are drawn in full, which
            // yields an outline.
            if (hollow && Math.abs(dy) < 3 && span > 1) {
                // Contour seulement pour les waypoints off-screen.
                g.fill(cx - span,     cy + dy, cx - span + 1, cy + dy + 1, color);
                g.fill(cx + span,     cy + dy, cx + span + 1, cy + dy + 1, color);
            } else {
                g.fill(cx - span, cy + dy, cx + span + 1, cy + dy + 1, color);
            }
        }
    }
}
