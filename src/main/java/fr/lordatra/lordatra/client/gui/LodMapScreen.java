package fr.lordatra.lordatra.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import fr.lordatra.lordatra.client.lod.LodMapSource;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/**
 * Grande carte plein écran LordaTra.
 */
public class LodMapScreen extends Screen {

    /** Échelles de navigation : 1/16 → 1/2, puis 1, ×2 / ×4 / ×8 / ×16. */
    private static final int[] ZOOMS = {-16, -8, -4, -2, 1, 2, 4, 8, 16};
    private final Screen parent;

    private int centerCx;
    private int centerCz;
    private int zoomIndex = 5; // index initial dans ZOOMS (valeur 2)
    private boolean dragging = false;
    private double lastMouseX, lastMouseY;
    /** Reste fractionnaire du drag (la part < 1 carte non encore appliquée). */
    private double dragRestX = 0, dragRestY = 0;

    // ── Fluidité du glissement ─────────
    /** Diviseur de résolution du canevas rendu. */
    private static final int RENDER_DIV = 1;
    /** Marge (px) du canevas rendu AU-DELÀ de chaque bord de l'écran. */
    private static final int DRAG_MARGIN = 192;

    // ── GPU : une seule texture réutilisée ─────────────────────────
    /** Couleur d'arrière-plan derrière le canevas (bords de marge). */
    private static final int BACKDROP = 0xFF202020;
    private DynamicTexture texture;
    private ResourceLocation textureId;
    private int texW, texH;

    // ── Rendu à la demande ─────────
    private int reqW = 64, reqH = 64;
    private record Frame(int[] px, int w, int h, int cx, int cz, int step) {}
    /**
     * Filled by the render thread and read by render(). A new Frame instance is what triggers an
     * upload.
     */
    private final AtomicReference<Frame> ready = new AtomicReference<>(null);
    private volatile boolean rendering = false;
    /**
     * Bumped on every request. The render loop keeps going until it has served the latest value.
     */
    private volatile long requestSerial = 0;
    /** Dernière image téléversée dans la texture (null = à téléverser). */
    private Frame uploaded = null;

    /** Date d'ouverture (ms) — pilote l'animation d'apparition. */
    private long openedMs = 0;
    /** Durée (ms) de l'ouverture / fermeture en cercle. */
    private static final long REVEAL_MS = 420;
    /** Date de la fermeture en cercle (0 = pas en cours de fermeture). */
    private long closingMs = 0;

    /** Rayon du disque visible à l'instant courant, -1 si inactif. Ease-out
     *  à l'ouverture, quadratique à la fermeture. */
    private int revealRadius() {
        // Demi-diagonale de l'écran + marge pour couvrir tous les coins.
        int full = (int) Math.ceil(Math.hypot(width, height) / 2.0) + 8;
        // Closing takes priority over the intro, so Escape during the intro still shrinks the disc
        // from full size.
        if (closingMs > 0) {
            long el = System.currentTimeMillis() - closingMs;
            if (el >= REVEAL_MS) return 0; // l'écran parent est alors rétabli dans render()
            float p = 1f - (el / (float) REVEAL_MS);
            return (int) (full * (p * p));
        }
        if (!introSkipped && openedMs != 0) {
            long el = System.currentTimeMillis() - openedMs;
            if (el >= REVEAL_MS) return -1;
            float p = el / (float) REVEAL_MS;
            // Example for a 1920×1080 screen: full = 1110. Halfway through opening gives 832, and
            // halfway through closing gives 277.
            return (int) (full * (1f - (1f - p) * (1f - p)));
        }
        return -1;
    }

    /** Peint le voile à l'EXTÉRIEUR du DISQUE de rayon r centré sur (cx, cy). */
    private void paintOutsideDisc(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int y = 0; y < height; y++) {
            int dy = y - cy;
            // Rows beyond the radius are veiled whole, so a radius of 0 covers the whole screen.
            if (Math.abs(dy) >= r) { g.fill(0, y, width, y + 1, color); continue; }
            int dx = (int) Math.sqrt((double) r * r - (double) dy * dy);
            g.fill(0, y, cx - dx, y + 1, color);
            g.fill(cx + dx, y, width, y + 1, color);
        }
    }

    /** Animation d'intro interrompue par l'utilisateur. */
    private boolean introSkipped = false;
    /** Durée du dernier rendu de la carte (ms) — sert à espacer les rendus auto. */
    private volatile long lastRenderMs = 400;
    private long lastAutoRequestMs = 0;

    /** Délai avant de relancer un rendu auto, ∝ au coût mesuré. */
    private long autoRefreshDelayMs() {
        // Twice the last measured render, clamped to 750–5000 ms. A 600 ms render waits 1200 ms.
        long d = lastRenderMs * 2L;
        return Math.max(750, Math.min(5000, d));
    }

    /** True pendant l'animation d'ouverture. */
    private boolean introRunning() {
        if (introSkipped || openedMs == 0) return false;
        return System.currentTimeMillis() - openedMs < REVEAL_MS;
    }

    public LodMapScreen(Screen parent) {
        super(Component.literal("§b§lLordaTra §r§7— Carte"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        // Centrée sur le joueur à la 1ère ouverture seulement : un retour de sous-écran
        // ou un redimensionnement garde la vue où l'utilisateur l'a menée.
        if (openedMs == 0 && mc.player != null) {
            centerCx = mc.player.chunkPosition().x;
            centerCz = mc.player.chunkPosition().z;
        }
        // Canevas rendu, étendu d'une marge autour de l'écran : pendant un
        // glissement on se contente de décaler l'image.
        reqW = Math.max(64, width / RENDER_DIV + 2 * DRAG_MARGIN);
        // Example for an 854×480 screen: a 1238×864 canvas, with 192 px hidden past each edge.
        reqH = Math.max(64, height / RENDER_DIV + 2 * DRAG_MARGIN);
        if (openedMs == 0) openedMs = System.currentTimeMillis(); // 1ère ouverture → animation
        request();
    }

    /** Demande un rendu pour la vue courante (au plus un thread à la fois). */
    private void request() {
        // Incremented before the busy check, so a request made during a pass is picked up by the
        // loop already running.
        requestSerial++;
        if (rendering) return; // la boucle suivra requestSerial toute seule
        rendering = true;
        // Daemon + priorité basse : le rendu de fond ne fait pas ramer le jeu.
        Thread t = new Thread(this::renderLoop, "LordaTra-BigMap");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Rend une vue après l'autre (les demandes faites pendant un rendu sont servies juste après). */
    private void renderLoop() {
        try {
            long served = -1;
            // Loops until no request arrived during the last pass. Several requests in one pass
            // collapse into a single extra render.
            while (served != requestSerial) {
                served = requestSerial;
                // The view is read once per pass. The Frame records it so render() can shift the
                // image when the view has moved since.
                int cx = centerCx, cz = centerCz;
                int step = ZOOMS[zoomIndex], w = reqW, h = reqH;
                long t0 = System.currentTimeMillis();
                int[] img = LodMapSource.render(cx, cz, step, w, h);
                lastRenderMs = Math.max(1, System.currentTimeMillis() - t0);
                ready.set(new Frame(img, w, h, cx, cz, step)); // nouvelle image → nouvel upload
            }
        } catch (Throwable ignored) {
            // rendu interrompu : le prochain rendu auto relancera la boucle
        } finally {
            // Cleared on any exit, so the next request() can start a new thread.
            rendering = false;
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 1) Fond vanilla puis notre arrière-plan OPAQUE par-dessus : sans lui,
        //    les bords de marge dévoilent le monde 3D.
        this.renderBackground(g, mouseX, mouseY, partialTick);
        g.fill(0, 0, width, height, BACKDROP);
        // 2) re-rendu automatique espacé ∝ au coût mesuré, et JAMAIS pendant un
        //    glissement (le lâcher déclenche de toute façon un rendu).
        long nowMs = System.currentTimeMillis();
        if (!dragging && nowMs - lastAutoRequestMs >= autoRefreshDelayMs()) {
            lastAutoRequestMs = nowMs;
            request();
        }
        // 3) uploader la dernière image rendue si elle a changé, puis la dessiner
        //    décalée de l'écart entre sa vue rendue et le viewport courant
        Frame img = ready.get();
        if (img != null && ensureTexture(img.w(), img.h())) {
            // Identity check, since uploading copies every pixel. It runs once per new frame.
            if (img != uploaded) {
                upload(img);
                uploaded = img;
            }
            // Écart entre la vue rendue et la vue courante, plus recentrage dans la marge.
            int offX = LodMapSource.chunksToPixels(img.cx() - centerCx, img.step()) - DRAG_MARGIN;
            int offZ = LodMapSource.chunksToPixels(img.cz() - centerCz, img.step()) - DRAG_MARGIN;
            g.blit(textureId, offX, offZ, 0f, 0f, img.w(), img.h(), img.w(), img.h());
        } else {
            g.drawCenteredString(font, "§7Préparation de la carte…", width / 2, height / 2, 0xFFFFFF);
        }
        // Entities and waypoints use the current view, not the frame's, so they move at once while
        // dragging.
        LodMapEntities.render(g, width / 2, height / 2, centerCx, centerCz,
                ZOOMS[zoomIndex], width / 2, height / 2);
        LodWaypoints.render(g, width / 2, height / 2, centerCx, centerCz,
                ZOOMS[zoomIndex], width / 2, height / 2, font);
        // Le joueur local : croix blanche à contour noir (lisible partout).
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            int step = ZOOMS[zoomIndex];
            int px = width / 2 + LodMapSource.chunksToPixels(mc.player.chunkPosition().x - centerCx, step);
            int pz = height / 2 + LodMapSource.chunksToPixels(mc.player.chunkPosition().z - centerCz, step);
            // The cross is drawn only when the player's chunk is on screen.
            if (px >= 0 && px < width && pz >= 0 && pz < height) {
                g.fill(px - 1, pz - 4, px + 2, pz + 5, 0xFF000000);
                g.fill(px - 4, pz - 1, px + 5, pz + 2, 0xFF000000);
                g.fill(px, pz - 3, px + 1, pz + 4, 0xFFFFFFFF);
                g.fill(px - 3, pz, px + 4, pz + 1, 0xFFFFFFFF);
            }
        }

        // 4) barres d'infos (coordonnées du centre + échelle) et d'aide
        int step = ZOOMS[zoomIndex];
        // Chunk coordinates times 16 give the block coordinate of the chunk's corner.
        String info = "§fX " + (centerCx * 16) + "  §fZ " + (centerCz * 16)
                + "   §7échelle §f" + LodMapSource.scaleLabel(step);
        g.fill(0, 0, width, 22, 0xB0000000);
        g.drawString(font, info, 8, 7, 0xFFFFFF, false);
        String help = "§7glisser : déplacer   molette : zoom   §fclic droit §7: repère   §fR §7: recentrer   §fÉchap §7: fermer";
        g.fill(0, height - 20, width, height, 0xB0000000);
        g.drawString(font, help, 8, height - 14, 0xFFFFFF, false);

        // Animation d'ouverture / fermeture : voile noir hors d'un disque qui
        // s'élargit à l'ouverture et se rétrécit à la fermeture, tracé rangée
        // par rangée (fill 1 px).
        int rr = revealRadius();
        // -1 means no animation. The veil is drawn last so it also covers the info bars.
        if (rr >= 0) {
            int mcx = width / 2, mcy = height / 2;
            paintOutsideDisc(g, mcx, mcy, rr, 0xFF000000);

            // Closing ends here, once the disc has shrunk to 0, not in onClose().
            if (closingMs > 0 && rr <= 0) {
                if (mc != null) mc.setScreen(parent);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A click during the intro only skips it and is not handled further.
        if (introRunning()) { introSkipped = true; return true; }
        if (button == 0) {
            dragging = true;
            lastMouseX = mx;
            lastMouseY = my;
            dragRestX = 0;
            dragRestY = 0;
            return true;
        }
        // Clic droit : pose un repère au point visé (ou supprime un repère tout proche).
        if (button == 1) {
            int step = ZOOMS[zoomIndex];
            int wcx = centerCx + LodMapSource.pixelsToChunks(mx - width / 2.0, step);
            int wcz = centerCz + LodMapSource.pixelsToChunks(my - height / 2.0, step);
            // Block at the middle of the targeted chunk.
            int wx = wcx * 16 + 8, wz = wcz * 16 + 8;
            // A nearby waypoint is removed instead of opening the editor. The radius grows when
            // zoomed out: 48 at step 2, and 24 at step 1 or any negative step.
            if (LodWaypoints.removeNear(wx, wz, Math.max(24, step * 24))) return true;
            if (this.minecraft != null)
                this.minecraft.setScreen(new LodWaypointScreen(this, wx, wz));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            request(); // rendu net de la position au lâcher
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!dragging) return super.mouseDragged(mx, my, button, dx, dy);
        int step = ZOOMS[zoomIndex];
        // Accumule le mouvement en pixels-écran et n'applique que la part entière
        // de chunks au centre ; le reste fractionnaire est conservé pour la suite.
        dragRestX += dx;  dragRestY += dy;
        // Only whole chunks move the centre. The minus is there because dragging the map right
        // moves the view left.
        int moveX = LodMapSource.pixelsToChunks(dragRestX, step);
        int moveY = LodMapSource.pixelsToChunks(dragRestY, step);
        // The applied chunks are taken back out of the remainder in pixels, so the fraction
        // carries to the next event.
        if (moveX != 0) { centerCx -= moveX;  dragRestX -= LodMapSource.chunksToPixels(moveX, step); }
        if (moveY != 0) { centerCz -= moveY;  dragRestY -= LodMapSource.chunksToPixels(moveY, step); }
        lastMouseX = mx;  lastMouseY = my;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dxScroll, double dyScroll) {
        int old = zoomIndex;
        // Scrolling up lowers the index towards the zoomed-in negative steps. Both ends are
        // clamped.
        if (dyScroll > 0) zoomIndex = Math.max(0, zoomIndex - 1);
        else if (dyScroll < 0) zoomIndex = Math.min(ZOOMS.length - 1, zoomIndex + 1);
        if (zoomIndex != old) {
            // A remainder measured in the old scale's pixels would be wrong at the new scale.
            dragRestX = 0;
            dragRestY = 0; // nouveau zoom : purge le reliquat de glissement
            request(); // nouveau zoom → nouveau rendu
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Échap (via super) ferme ; R recentre sur le joueur.
        if (introRunning() && key != GLFW.GLFW_KEY_ESCAPE) { introSkipped = true; return true; }
        if (key == GLFW.GLFW_KEY_R) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                centerCx = mc.player.chunkPosition().x;
                centerCz = mc.player.chunkPosition().z;
                request();
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        Minecraft mc = Minecraft.getInstance();
        // Fermeture animée en cercle si la mini-carte est affichée et que
        // l'intro n'a pas été interrompue ; sinon fermeture directe.
        if (closingMs == 0 && !introSkipped && MinimapOverlay.lastSize > 0) {
            closingMs = System.currentTimeMillis();
            return;
        }
        if (mc != null) mc.setScreen(parent); else super.onClose();
    }

    @Override
    public void removed() {
        // Écran quitté (fermé ou sous-écran) : texture rendue au gestionnaire, qui la
        // ferme ; render() la recrée au retour et y téléverse l'image prête.
        if (texture != null) Minecraft.getInstance().getTextureManager().release(textureId);
        // Dropping uploaded forces a re-upload into the texture that is recreated on return.
        texture = null; textureId = null; uploaded = null;
    }

    @Override
    public boolean isPauseScreen() {
        return false; // le jeu continue derrière
    }

    /** (Ré)crée la texture si la taille a changé. */
    private boolean ensureTexture(int w, int h) {
        // The texture is reused while the size holds. A new size releases the old texture first.
        if (texture != null && texW == w && texH == h) return true;
        if (texture != null) {
            try { Minecraft.getInstance().getTextureManager().release(textureId); } catch (Throwable ignored) {}
            texture = null; textureId = null;
        }
        try {
            NativeImage ni = new NativeImage(NativeImage.Format.RGBA, w, h, false);
            texture = new DynamicTexture(ni);
            textureId = Minecraft.getInstance().getTextureManager()
                    .register("lordatra_bigmap", texture);
            texW = w; texH = h;
            return true;
        } catch (Throwable t) {
            texture = null; textureId = null;
            return false;
        }
    }

    /** Téléverse l'image ARGB dans la texture GPU existante. */
    private void upload(Frame f) {
        NativeImage ni = texture.getPixels();
        if (ni == null) return;
        int[] argb = f.px();
        // Skipped when the pixel array is shorter than the frame, which leaves the previous
        // texture content.
        if (argb == null || argb.length < f.w() * f.h()) return;
        for (int y = 0; y < f.h(); y++) {
            for (int x = 0; x < f.w(); x++) {
                int c = argb[y * f.w() + x];
                // ARGB (int, alpha en haut) → ABGR (NativeImage, alpha en haut)
                int a = (c >>> 24) & 0xFF, r = (c >> 16) & 0xFF, green = (c >> 8) & 0xFF, b = c & 0xFF;
                // Red and blue swap places: 0xFF112233 becomes 0xFF332211.
                ni.setPixelRGBA(x, y, (a << 24) | (b << 16) | (green << 8) | r);
            }
        }
        texture.upload();
    }
}
