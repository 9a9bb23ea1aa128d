package fr.lordatra.lordatra.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import fr.lordatra.lordatra.client.LordaTraConfig;
import fr.lordatra.lordatra.client.lod.LodMapSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Mini-carte dans un coin haut de l'écran.
 *
 * <p>Réutilise la même source de carte que la carte plein écran
 * ({@link LodMapSource}) ; seules changent l'empreinte demandée, la forme
 * (carré, rectangle ou rond) et l'échelle propre à la minimap.
 */
public final class MinimapOverlay {

    /** Taille du panneau carré ou rond, en pixels. */
    private static final int SIZE = 128;

    /** Dimensions du panneau rectangulaire. */
    private static final int RECT_W = 176;
    private static final int RECT_H = 112;

    private MinimapOverlay() {}

    /** Réglages lus depuis la config ; valeurs par défaut en cas d'erreur. */
    private static boolean enabled() {
        try {
            return LordaTraConfig.get().isMinimap();
        } catch (Throwable t) {
            return true;
        }
    }
    private static int wantW() {
        try {
            return LordaTraConfig.get().getMinimapShape()
                    == LordaTraConfig.MinimapShape.RECTANGLE ? RECT_W : SIZE;
        } catch (Throwable t) {
            return SIZE;
        }
    }
    private static int wantH() {
        try {
            return LordaTraConfig.get().getMinimapShape()
                    == LordaTraConfig.MinimapShape.RECTANGLE ? RECT_H : SIZE;
        } catch (Throwable t) {
            return SIZE;
        }
    }
    private static boolean isRound() {
        try {
            return LordaTraConfig.get().getMinimapShape()
                    == LordaTraConfig.MinimapShape.ROND;
        } catch (Throwable t) {
            return false;
        }
    }
    /** Vrai si la minimap doit s'ancrer à gauche (réglage config). */
    public static boolean onLeft() {
        try {
            return LordaTraConfig.get().getMinimapSide()
                    == LordaTraConfig.MinimapSide.GAUCHE;
        } catch (Throwable t) {
            return false;
        }
    }
    /**
     * Largeur écran occupée par la minimap et ses marges (0 si désactivée).
     */
    public static int occupiedWidth() {
        try {
            // Uses the configured width, not the size of the image actually drawn, plus a margin
            // on each side.
            return LordaTraConfig.get().isMinimap() ? wantW() + 2 * MARGIN : 0;
        } catch (Throwable t) {
            return 0;
        }
    }
    private static int texW = 0, texH = 0;

    /** Marge en pixels écran depuis le bord. */
    private static final int MARGIN = 6;

    /** Texture dynamique réutilisée tant que la taille ne change pas. */
    private static DynamicTexture texture;
    private static ResourceLocation textureId;
    private static int[] uploaded;

    /** Position et taille du dernier panneau dessiné (-1 / 0 tant que rien n'est rendu). */
    public static volatile int lastX = -1, lastY = -1, lastSize = 0;

    public static ResourceLocation textureId() { return textureId; }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!enabled()) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) return;
            // Masquée avec l'interface (F1), comme les autres éléments HUD.
            if (mc.options.hideGui) return;

            // The config is read every frame, so a change of shape takes effect on the next frame.
            int w = wantW(), h = wantH(); // lecture config à chaque frame
            // Empreinte demandée = taille de dessin, centrée sur le chunk du joueur.
            LodMapSource.miniW = w;
            LodMapSource.miniH = h;
            LodMapSource.request(mc.player.chunkPosition().x, mc.player.chunkPosition().z);
            // The ready image can lag behind the request, so its own dimensions drive everything
            // below, not w and h.
            int[] img = LodMapSource.ready();
            if (img == null) return; // rien de prêt pour l'instant
            int iw = LodMapSource.readyW(), ih = LodMapSource.readyH();
            // Skips an array too short for its stated size, so upload never reads past its end.
            if (img.length < iw * ih) return;
            if (!ensureTexture(iw, ih)) return;
            // Compares the array reference: the texture is only uploaded again when the source
            // hands over a different array.
            if (img != uploaded) {
                upload(img, iw, ih);
                uploaded = img;
            }

            GuiGraphics g = event.getGuiGraphics();
            // Right side: the right edge of the image stays MARGIN pixels from the screen edge.
            int x = onLeft() ? MARGIN : g.guiWidth() - iw - MARGIN;
            int y = MARGIN;
            lastX = x;
            lastY = y;
            lastSize = Math.max(iw, ih);

            // Fond + liseré derrière la carte (disque si la carte est ronde,
            // rectangle sinon).
            if (isRound()) fillDisc(g, x + iw / 2, y + ih / 2, iw / 2 + 1, 0xFF202020);
            else g.fill(x - 1, y - 1, x + iw + 1, y + ih + 1, 0xFF202020);

            // Image de la carte, dessinée à l'échelle 1:1.
            g.blit(textureId, x, y, 0f, 0f, iw, ih, iw, ih);

            // Entités et repères, projetés autour du centre de l'image.
            int cx = x + iw / 2, cy = y + ih / 2;
            // Same radius as the transparent cut in upload. It goes back to 0 every frame when the
            // shape is not round.
            int clip = isRound() ? iw / 2 - 1 : 0; // garde-fou : jamais de marqueur hors du disque
            LodMapEntities.roundClip = clip;
            LodWaypoints.roundClip = clip;
            int step = LodMapSource.minimapStep;
            LodMapEntities.render(g, cx, cy, LodMapSource.readyCx(), LodMapSource.readyCz(),
                    step, iw / 2, ih / 2);
            // Repères posés par le joueur, sans étiquettes.
            LodWaypoints.render(g, cx, cy, LodMapSource.readyCx(), LodMapSource.readyCz(),
                    step, iw / 2, ih / 2, null);
            // Player offset in chunks from the image centre, with the fraction kept. At x 40 with
            // readyCx 0 this is 2.5.
            double dcx = mc.player.getX() / 16.0 - LodMapSource.readyCx();
            double dcz = mc.player.getZ() / 16.0 - LodMapSource.readyCz();
            // A positive step divides the offset, anything else multiplies it by -step. For 2.5:
            // step 2 gives 1 pixel after rounding, step -4 gives 10 pixels.
            int pcx = cx + (int) Math.round(step > 0 ? dcx / step : dcx * -step);
            int pcy = cy + (int) Math.round(step > 0 ? dcz / step : dcz * -step);
            // Marqueur du joueur (croix blanche bordée de noir), ramené au bord
            // du panneau s'il sort de l'image.
            pcx = Math.max(x + 2, Math.min(x + iw - 3, pcx));
            pcy = Math.max(y + 2, Math.min(y + ih - 3, pcy));
            g.fill(pcx, pcy - 2, pcx + 1, pcy + 3, 0xFF000000);
            g.fill(pcx - 2, pcy, pcx + 3, pcy + 1, 0xFF000000);
            g.fill(pcx, pcy - 1, pcx + 1, pcy + 2, 0xFFFFFFFF);
            g.fill(pcx - 1, pcy, pcx + 2, pcy + 1, 0xFFFFFFFF);
        } catch (Throwable ignored) {
            // Une erreur de rendu ne doit jamais casser l'interface.
        }
    }

    /**
     * (Re)crée la texture si les dimensions changent ; l'ancienne est relâchée
     * du gestionnaire de textures puis fermée.
     */
    private static boolean ensureTexture(int w, int h) {
        // Once the texture exists, only a change of size rebuilds it.
        if (texture != null && texW == w && texH == h) return true;
        try {
            if (texture != null) {
                // Released from the texture manager before being closed. Each step is guarded on
                // its own, so a failure in one does not skip the other.
                try { Minecraft.getInstance().getTextureManager().release(textureId); } catch (Throwable ignored) {}
                try { texture.close(); } catch (Throwable ignored) {}
                texture = null;
                // Forces a fresh upload into the new texture, even if the same array comes back.
                uploaded = null;
            }
            NativeImage ni = new NativeImage(NativeImage.Format.RGBA, w, h, false);
            texture = new DynamicTexture(ni);
            textureId = Minecraft.getInstance().getTextureManager()
                    .register("lordatra_minimap", texture);
            texW = w;
            texH = h;
            return true;
        } catch (Throwable t) {
            // The size is reset, so the next frame tries again.
            texture = null;
            texW = 0;
            texH = 0;
            return false;
        }
    }

    /** Disque plein tracé par lignes horizontales. */
    private static void fillDisc(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // Half-width of the row at height dy. With r 3 the middle row is 6 pixels wide, and
            // the top and bottom rows have dx 0 and draw nothing.
            int dx = (int) Math.sqrt((double) r * r - (double) dy * dy);
            g.fill(cx - dx, cy + dy, cx + dx, cy + dy + 1, color);
        }
    }

    /** Copie l'image ARGB dans la texture (format ABGR de NativeImage). */
    private static void upload(int[] argb, int w, int h) {
        NativeImage ni = texture.getPixels();
        if (ni == null) return;
        boolean round = MinimapOverlay.isRound();
        int rcx = w / 2, rcy = h / 2;
        // Uses the smaller half-side minus 1, the same as clip in onRenderGui.
        long r2 = (long) (Math.min(rcx, rcy) - 1) * (Math.min(rcx, rcy) - 1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                if (round) {
                    long dx = x - rcx, dy = y - rcy;
                    // 0 has alpha 0, so corners outside the disc stay see-through.
                    if (dx * dx + dy * dy > r2) c = 0; // hors du disque : transparent
                }
                // Red and blue trade places: ARGB 0xFF112233 is written as 0xFF332211.
                int a = (c >>> 24) & 0xff;
                int r = (c >> 16) & 0xff;
                int green = (c >> 8) & 0xff;
                int b = c & 0xff;
                ni.setPixelRGBA(x, y, (a << 24) | (b << 16) | (green << 8) | r);
            }
        }
        // Sent to the GPU once, after every pixel is written.
        texture.upload();
    }

    public static void register() {
        // The class is registered rather than an instance, so only static @SubscribeEvent methods
        // receive events.
        NeoForge.EVENT_BUS.register(MinimapOverlay.class);
    }
}
