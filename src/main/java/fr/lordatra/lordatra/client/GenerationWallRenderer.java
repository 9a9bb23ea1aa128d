package fr.lordatra.lordatra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.lod.LodChunkCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Mur sombre opaque dessiné autour du joueur, à la limite entre les chunks LOD connus et le vide.
 *
 * Les quads de paroi sont stockés dans un VertexBuffer GPU, reconstruit après chaque nouveau scan
 * des faces (au plus une fois par seconde, ou quand le joueur change de chunk).
 */
public final class GenerationWallRenderer {

    private GenerationWallRenderer() {}

    private static final ResourceLocation FORCEFIELD =
            ResourceLocation.withDefaultNamespace("textures/misc/forcefield.png");

    /**
     * Cleared by the render handler after any error. Once it is false, nothing is drawn until
     * something sets it back to true.
     */
    public static volatile boolean ENABLED = false;

    /**
     * Each entry is {axis, plane coordinate, span start, LOD height}, in blocks. Axis 0 is a wall
     * on a constant-X plane spanning Z; axis 1 is on a constant-Z plane spanning X. The list is
     * replaced whole and never edited in place.
     */
    private static volatile List<int[]> FACES = Collections.emptyList();
    private static long lastFacesMs = 0;
    private static int lastFacesCx = Integer.MIN_VALUE, lastFacesCz = Integer.MIN_VALUE;
    private static VertexBuffer WALL_VBO = null;
    private static volatile boolean wallDirty = true;
    /** Origine (coin du chunk du joueur au dernier scan) pour le repère « local » des quads. */
    private static double facesOriginX = 0, facesOriginZ = 0;

    private static final int SCAN_R = 96;
    private static final double WALL_DOWN_BASE = 40.0;
    private static final double WALL_UP_BASE = 96.0;
    /** Hauteur d'ancrage du mur, combinée à la hauteur LOD de chaque chunk de bordure. */
    private static final int WALL_ANCHOR_Y = 63;
    /** Plafond monde — on évite de dessiner un mur bien au-dessus. */
    private static final double WALL_TOP_MAX = 320.0;

    private static final double SHOW_DISTANCE_BLOCKS = 100_000.0;

    private static final double HALF_SPAN_BLOCKS = 256.0;

    private static final double WALL_UP = 100.0;
    private static final double WALL_DOWN = 60.0;

    private static final double TILE = 4.0;

    private static final long MAX_AGE_MS = 5000L;

    /** Couleur du mur (quasi noir, opaque). */
    private static final float R = 0.02f, G = 0.02f, B = 0.03f, A = 1.0f;

    /** Enregistre ce renderer sur le bus NeoForge. */
    public static void register() {
        NeoForge.EVENT_BUS.register(GenerationWallRenderer.class);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Si une exception est levée ici, le rendu se désactive pour ne pas spammer les logs à chaque frame.
        if (!ENABLED) return;
        // The wall is drawn at this single stage only, once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        try {
            renderWalls(event);
        } catch (Throwable t) {
            ENABLED = false;
            LordaTra.LOGGER.warn("[LordaTra/Wall] Rendu du mur désactivé après erreur: {}", t.toString());
        }
    }

    private static void renderWalls(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.player.isSpectator()) return;

        int pcx = mc.player.chunkPosition().x;
        int pcz = mc.player.chunkPosition().z;
        // The scan must run first, because it sets the origin and the dirty flag that the rebuild
        // below depends on.
        maybeRecomputeFaces(pcx, pcz);

        List<int[]> faces = FACES;
        // With no border faces there is no wall, so the GPU buffer is released rather than kept.
        if (faces.isEmpty()) {
            closeWallVbo();
            return;
        }

        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();

        // (Re)construit les quads si un nouveau scan a eu lieu ou si le VBO manque.
        // On fait ceci AVANT la mise en place du pipeline de rendu.
        if (wallDirty || WALL_VBO == null) {
            rebuildWallVbo(faces);
            wallDirty = false;
        }
        // A rebuild that throws or yields an empty mesh leaves no buffer to draw.
        if (WALL_VBO == null) return;

        // L'origine des faces est intégrée dans la translation model-view (quads stockés en repère local).
        Matrix4f mv = new Matrix4f(event.getModelViewMatrix())
                .translate((float) (facesOriginX - camPos.x), (float) -camPos.y, (float) (facesOriginZ - camPos.z));
        // Plan far repoussé et brume écartée le temps du dessin pour que le mur reste visible de loin.
        Matrix4f projection = extendFar(new Matrix4f(event.getProjectionMatrix()));

        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd   = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(1e7f);
        RenderSystem.setShaderFogEnd(1e8f);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so geometry drawn later in the frame is not
        // depth-rejected by the wall.
        RenderSystem.depthMask(false);
        // Quad winding is fixed whichever side the player stands on, so culling would hide the
        // wall from one side.
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        try {
            WALL_VBO.bind();
            WALL_VBO.drawWithShader(mv, projection, GameRenderer.getPositionColorShader());
            VertexBuffer.unbind();
        } finally {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    private static void rebuildWallVbo(List<int[]> faces) {
        // Tampon de départ de 64 Kio pour les quads du mur.
        ByteBufferBuilder alloc = new ByteBufferBuilder(1 << 16);
        try {
            BufferBuilder bb = new BufferBuilder(alloc, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            for (int[] f : faces) {
                // Le mur va de min(h, ancre) - 40 jusqu'à max(h, ancre) + 96, borné au plafond.
                double anchorLow  = Math.min(f[3], WALL_ANCHOR_Y);
                double topRef     = Math.max(f[3], WALL_ANCHOR_Y);
                // Worked example: h = 100 spans y 23 to 196, and h = 30 spans -10 to 159. The top
                // never exceeds 320.
                double y0 = anchorLow - WALL_DOWN_BASE;
                double y1 = Math.min(topRef + WALL_UP_BASE, WALL_TOP_MAX);
                // Coordinates are made relative to the scan origin before the float cast, which
                // keeps them small. Example: f = {0, 48, 80, h} with origin (32, 64) gives local x
                // = 16, z from 16 to 32.
                if (f[0] == 0) wallAlongZ(bb, f[1] - facesOriginX, f[2] - facesOriginZ, f[2] + 16 - facesOriginZ, y0, y1);
                else wallAlongX(bb, f[1] - facesOriginZ, f[2] - facesOriginX, f[2] + 16 - facesOriginX, y0, y1);
            }
            MeshData mesh = bb.build();
            // The old buffer is released before the null check, so an empty mesh also removes a
            // stale wall.
            closeWallVbo();
            if (mesh == null) return; // rien à construire
            VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vbo.bind();
            vbo.upload(mesh);
            VertexBuffer.unbind();
            WALL_VBO = vbo;
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Wall] Échec construction VBO mur: {}", t.toString());
        } finally {
            // The built mesh's bytes live in this allocator, so it is closed only after the
            // upload.
            try { alloc.close(); } catch (Throwable ignored) {}
        }
    }

    private static void closeWallVbo() {
        if (WALL_VBO != null) {
            try { WALL_VBO.close(); } catch (Throwable ignored) {}
            WALL_VBO = null;
        }
    }

    // =================================================================
    // Détection des faces void
    // =================================================================

    /** Vrai si la case (ddx, ddz) est dans la fenêtre de rayon R et n'est pas chargée. */
    private static boolean isVoid(boolean[] loaded, int side, int R, int ddx, int ddz) {
        if (ddx >= -R && ddx <= R && ddz >= -R && ddz <= R) {
            // Row-major index with side = 2R + 1. Cells outside the window count as loaded.
            return !loaded[(ddz + R) * side + (ddx + R)];
        }
        return false;
    }

    private static void maybeRecomputeFaces(int pcx, int pcz) {
        long now = System.currentTimeMillis();
        // Rescan au plus une fois par seconde, sauf si le joueur change de chunk.
        if (now - lastFacesMs < 1000 && pcx == lastFacesCx && pcz == lastFacesCz) return;
        lastFacesMs = now;
        lastFacesCx = pcx;
        lastFacesCz = pcz;
        // The origin is the block corner of the player's chunk. It changes together with the face
        // list so that both describe the same scan.
        facesOriginX = pcx * 16.0;
        facesOriginZ = pcz * 16.0;
        wallDirty = true; // le VBO sera reconstruit au prochain rendu
        ArrayList<int[]> out = new ArrayList<>();
        // The window is 193 × 193 chunks, and each known chunk costs up to five cache lookups,
        // about 186,000 per scan. Neighbours one step past the window are looked up as well.
        for (int dz = -SCAN_R; dz <= SCAN_R; dz++) {
            for (int dx = -SCAN_R; dx <= SCAN_R; dx++) {
                int cx = pcx + dx, cz = pcz + dz;
                int hRaw = lodHeight(cx, cz);
                // A face belongs to exactly one known chunk and one of its sides, so no face is
                // emitted twice.
                if (hRaw == Integer.MIN_VALUE) continue;
                // Example: known chunk (2, 5) with (3, 5) missing gives {0, 48, 80, h}, meaning
                // plane x = 48 spanning z from 80 to 96.
                if (lodHeight(cx + 1, cz) == Integer.MIN_VALUE) out.add(new int[]{0, (cx + 1) * 16, cz * 16, hRaw});
                if (lodHeight(cx - 1, cz) == Integer.MIN_VALUE) out.add(new int[]{0,  cx      * 16, cz * 16, hRaw});
                if (lodHeight(cx, cz + 1) == Integer.MIN_VALUE) out.add(new int[]{1, (cz + 1) * 16, cx * 16, hRaw});
                if (lodHeight(cx, cz - 1) == Integer.MIN_VALUE) out.add(new int[]{1,  cz      * 16, cx * 16, hRaw});
            }
        }
        FACES = out;
    }

    /**
     * Plan far imposé à la matrice de projection par {@link #extendFar}, lorsque le far courant est
     * positif et plus proche que cette valeur.
     */
    private static final float EXTENDED_FAR = 9216f; // 16 * 576

    private static Matrix4f extendFar(Matrix4f m) {
        // m22 = -(f+n)/(f-n), donc n = b/(a-1) et f = b/(a+1).
        float a = m.m22(), b = m.m32();
        // Only a perspective matrix with a negative m22 is decoded. Any other matrix is returned
        // unchanged.
        if (a >= 0f || a == 1.0f)
            return m;
        float n = b / (a - 1f);
        float fCur = b / (a + 1f);
        // The negated test also rejects NaN. A far plane already at or past the target is kept.
        if (!(fCur > 0) || fCur >= EXTENDED_FAR)
            return m;
        // Near stays the same and only far moves. Example: near 0.05 and far 512 give a ≈ -1.0002
        // and b ≈ -0.1; afterwards far is 9216.
        m.m22((EXTENDED_FAR + n) / (n - EXTENDED_FAR));
        m.m32(2f * EXTENDED_FAR * n / (n - EXTENDED_FAR));
        return m;
    }

    private static int lodHeight(int cx, int cz) {
        // Toute erreur du cache est traitée comme un chunk absent.
        try {
            LodChunkCache.Entry e = LodChunkCache.get(cx, cz);
            // Integer.MIN_VALUE is the absent marker, so a cached height equal to it also reads as
            // absent.
            return e != null ? e.height() : Integer.MIN_VALUE;
        } catch (Throwable t) {
            return Integer.MIN_VALUE;
        }
    }

    // =================================================================
    // Constructeurs de quad dans un BufferBuilder (le caller gère bb.build)
    // =================================================================

    private static void wallAlongZ(BufferBuilder bb, double x, double za, double zb, double y0, double y1) {
        // Reversed or zero-width spans add no quad.
        if (zb <= za) return;
        // The order top-a, bottom-a, bottom-b, top-b walks the rectangle's outline, as QUADS mode
        // expects.
        quad(bb, x, y1, za,  x, y0, za,  x, y0, zb,  x, y1, zb);
    }
    private static void wallAlongX(BufferBuilder bb, double z, double xa, double xb, double y0, double y1) {
        if (xb <= xa) return;
        quad(bb, xa, y1, z,  xa, y0, z,  xb, y0, z,  xb, y1, z);
    }

    private static void quad(BufferBuilder bb,
                             double ax, double ay, double az, double bx, double by, double bz,
                             double cx, double cy, double cz, double dx, double dy, double dz) {
        bb.addVertex((float) ax, (float) ay, (float) az).setColor(R, G, B, A);
        bb.addVertex((float) bx, (float) by, (float) bz).setColor(R, G, B, A);
        bb.addVertex((float) cx, (float) cy, (float) cz).setColor(R, G, B, A);
        bb.addVertex((float) dx, (float) dy, (float) dz).setColor(R, G, B, A);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
