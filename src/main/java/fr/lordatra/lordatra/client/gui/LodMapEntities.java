package fr.lordatra.lordatra.client.gui;

import fr.lordatra.lordatra.client.lod.LodMapSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Joueurs et entités vivantes (hostiles / passifs) affichés sur la mini-carte
 * et la carte plein écran.
 *
 * Aucun overlay propre : tout vit dans le passage de dessin des cartes
 * (1 point par entité). Un anneau discret marque la distance de rendu.
 */
public final class LodMapEntities {

    private LodMapEntities() {}

    /** Réglages globaux. */
    public static volatile boolean ENABLED = true;
    public static volatile boolean SHOW_HOSTILE = true;
    public static volatile boolean SHOW_PASSIVE = true;
    public static volatile boolean SHOW_PLAYERS = true;

    private static final int COL_PLAYER  = 0xFF4FC3F7; // bleu vif
    private static final int COL_HOSTILE = 0xFFE53935; // rouge
    private static final int COL_PASSIVE = 0xFF9CCC65; // vert
    private static final int COL_RANGE   = 0x30FFFFFF; // anneau blanc translucide

    /** Rayon de découpe (px) pour la MINIMAP ronde : rien au-delà du cercle. */
    public static volatile int roundClip = 0;

    public static void render(GuiGraphics g, int cx, int cy, int centerChunkX, int centerChunkZ,
                               int step, int halfW, int halfH) {
        if (!ENABLED) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) return;

            // Anneau de distance de rendu effective (au moins 2 chunks) autour du centre.
            int rangeChunks = Math.max(2, mc.options.getEffectiveRenderDistance());
            int rangePx = LodMapSource.chunksToPixels(rangeChunks, step);
            // The ring is drawn only when it is wider than 2 px and still inside the larger
            // half-dimension of the map.
            if (rangePx > 2 && rangePx < Math.max(halfW, halfH)) {
                drawCircle(g, cx, cy, rangePx, COL_RANGE);
            }

            for (Entity e : mc.level.entitiesForRendering()) {
                if (e == mc.player) continue;              // le joueur local a son propre marqueur
                int col = colorOf(e);
                if (col == 0) continue;                    // type masqué ou non suivi

                // Position en chunks relatifs (réels, sans arrondi) puis en pixels de carte.
                double dcx = e.getX() / 16.0 - centerChunkX;
                double dcz = e.getZ() / 16.0 - centerChunkZ;
                // A positive step is chunks per pixel, a negative one pixels per chunk. An entity
                // 2 chunks east of the centre lands 1 px right at step 2 and 8 px right at step
                // -4.
                double pxf = step > 0 ? dcx / step : dcx * -step;
                double pyf = step > 0 ? dcz / step : dcz * -step;
                int px = cx + (int) Math.round(pxf);
                // Squared distances avoid a square root. The test uses the unrounded offsets, and
                // a roundClip of 0 turns it off.
                if (roundClip > 0 && pxf * pxf + pyf * pyf > (double) roundClip * roundClip) continue; // hors minimap ronde
                int py = cy + (int) Math.round(pyf);
                if (px < cx - halfW || px > cx + halfW || py < cy - halfH || py > cy + halfH) continue;

                // Taille selon le zoom : r = 1 + step / 6 plafonné à 3 (2 en zoom avant),
                // avec un contour NOIR d'1 px pour rester lisible sur toutes les teintes.
                int r = step > 0 ? Math.min(3, 1 + step / 6) : 2;
                // The outline is drawn first and one pixel wider, so the coloured dot covers its
                // centre.
                dot(g, px, py, r + 1, 0xFF000000); // contour
                dot(g, px, py, r, col);
            }
        } catch (Throwable ignored) {
            // Une entité exotique / un monde mid-réinit ne doit jamais casser la carte.
        }
    }

    /** Couleur selon le type, ou 0 pour « ne pas dessiner ». */
    private static int colorOf(Entity e) {
        if (e instanceof Player) return SHOW_PLAYERS ? COL_PLAYER : 0;
        if (!(e instanceof LivingEntity)) return 0; // items/flèches/xp/boats exclus
        // Order matters. Players are living entities and hostile mobs are usually Mobs too, so the
        // narrower checks come first.
        if (e instanceof Enemy) return SHOW_HOSTILE ? COL_HOSTILE : 0; // Enemy = vivant ET agressif
        if (e instanceof Mob) return SHOW_PASSIVE ? COL_PASSIVE : 0;   // mob inoffensif
        return 0;                                                      // ArmorStand & co : pas des êtres vivants
    }

    /** Pastille ronde centrée sur (cx, cy). */
    private static void dot(GuiGraphics g, int cx, int cy, int r, int color) {
        if (r <= 0) {
            g.fill(cx, cy, cx + 1, cy + 1, color);
            return;
        }
        // Disque tracé rangée par rangée ; le seuil r² + r arrondit mieux les bords.
        int r2 = r * r + r;
        for (int dy = -r; dy <= r; dy++) {
            int span = 0;
            // Demi-largeur de la rangée dans le disque.
            while ((span + 1) * (span + 1) + dy * dy <= r2) span++;
            if (span > 0) g.fill(cx - span, cy + dy, cx + span + 1, cy + dy + 1, color);
        }
    }

    /** Anneau discret dessiné en points. */
    private static void drawCircle(GuiGraphics g, int cx, int cy, int r, int color) {
        // Between 32 and 160 angle steps. For r = 20 that is 60 steps, of which 30 are drawn.
        int steps = Math.max(32, Math.min(160, r * 3)); // densité selon la taille
        for (int i = 0; i < steps; i += 2) { // 1 point sur 2 → anneau aéré
            double a = 2.0 * Math.PI * i / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }
}
