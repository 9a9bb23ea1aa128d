/*
 * Draws debug line boxes each frame at the AFTER_TRANSLUCENT_BLOCKS stage, but only when the
 * config enables the grid overlay. It first outlines every 3×3 grid that touches the 13×13 chunk
 * window around the player. It then draws one inset box per chunk tracked by GridOverlayState,
 * coloured by state, tinted by worker, and crossed with diagonals on grid centres. Fog is pushed
 * out and the pose is shifted to camera-relative space before drawing, then both are restored.
 * Every shape goes through drawBox, drawRect and drawLine, which emit line vertex pairs with
 * normals into the shared lines buffer.
 */
package fr.lordatra.lordatra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Rendu debug des chunks. On dessine les contours bleus des grilles 3×3 et les cellules suivies
 * dans un rayon de 6 chunks autour du joueur, colorées selon leur état et teintées par worker.
 */
public final class GridOverlayRenderer {

    private GridOverlayRenderer() {}

    /** 6 chunks de rayon = grille 13×13. */
    private static final int RENDER_RADIUS_CHUNKS = 6;

    // Palette RVB (0..1).
    private static final float[] GRID_RGB        = {0.0f, 0.55f, 1.0f};
    /**
     * Only GENERATING uses this colour; every other state, including PENDING, is drawn with
     * DONE_RGB.
     */
    private static final float[] GENERATING_RGB  = {1.0f, 0.85f, 0.1f};
    private static final float[] DONE_RGB        = {0.2f, 0.95f, 0.3f};
    private static final float[] CENTRE_RGB      = {1.0f, 0.3f,  0.85f};

    /** Enregistre dans le Bus NeoForge. */
    public static void register() {
        NeoForge.EVENT_BUS.register(GridOverlayRenderer.class);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // On render sur AFTER_TRANSLUCENT_BLOCKS : les blocks translucides sont déjà rendus.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Checked before any client state is read, so a disabled overlay costs only this config
        // lookup per frame.
        if (!LordaTraConfig.get().isGridOverlay()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();
        PoseStack pose = event.getPoseStack();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());

        // On désactive la brume pour notre rendu lignes — les cellules doivent rester visibles même au loin.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd   = RenderSystem.getShaderFogEnd();
        // Both fog bounds are set to the float maximum so distant lines never fade; the previous
        // values are put back after the batch is flushed.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);

        pose.pushPose();
        // Vertices are later given in absolute world coordinates, so the camera offset is
        // subtracted here and captured in mat just below.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);

        Matrix4f mat = pose.last().pose();

        int playerCX = mc.player.chunkPosition().x;
        int playerCZ = mc.player.chunkPosition().z;
        double yMin = mc.level.getMinBuildHeight();
        double yMax = mc.level.getMaxBuildHeight();

        // Contours des grilles 3×3 autour du joueur.
        int minCx = GridOverlayState.centreCoord(playerCX - RENDER_RADIUS_CHUNKS);
        int maxCx = GridOverlayState.centreCoord(playerCX + RENDER_RADIUS_CHUNKS);
        int minCz = GridOverlayState.centreCoord(playerCZ - RENDER_RADIUS_CHUNKS);
        int maxCz = GridOverlayState.centreCoord(playerCZ + RENDER_RADIUS_CHUNKS);
        for (int centreX = minCx; centreX <= maxCx; centreX += GridOverlayState.GRID_SIDE) {
            for (int centreZ = minCz; centreZ <= maxCz; centreZ += GridOverlayState.GRID_SIDE) {
                // Limite au bord extérieur de la grille
                int blockMinX = GridOverlayState.chunkMinBlock(centreX - 1);
                int blockMinZ = GridOverlayState.chunkMinBlock(centreZ - 1);
                int blockMaxX = GridOverlayState.chunkMinBlock(centreX + 1) + 16;
                int blockMaxZ = GridOverlayState.chunkMinBlock(centreZ + 1) + 16;
                drawBox(lines, mat,
                        blockMinX, yMin, blockMinZ,
                        blockMaxX, yMax, blockMaxZ,
                        GRID_RGB[0], GRID_RGB[1], GRID_RGB[2], 1.0f);
            }
        }

        // Chunks
        for (int dx = -RENDER_RADIUS_CHUNKS; dx <= RENDER_RADIUS_CHUNKS; dx++) {
            for (int dz = -RENDER_RADIUS_CHUNKS; dz <= RENDER_RADIUS_CHUNKS; dz++) {
                int cx = playerCX + dx;
                int cz = playerCZ + dz;
                // May return null for a DONE_WORKER cell older than 30 s, because get removes
                // expired entries as it reads them.
                GridOverlayState.Cell cell = GridOverlayState.get().get(cx, cz);
                if (cell == null) continue;

                float[] base = cell.state == GridOverlayState.State.GENERATING
                        ? GENERATING_RGB
                        : DONE_RGB;

                // Teinte par worker : le hash de son UUID donne une variation subtile.
                float tint = workerTint(cell.worker);
                float r = base[0] * tint;
                float g = base[1] * tint;
                float b = base[2] * tint;

                int cMinX = GridOverlayState.chunkMinBlock(cx);
                int cMinZ = GridOverlayState.chunkMinBlock(cz);
                double cMaxX = cMinX + 16;
                double cMaxZ = cMinZ + 16;

                // The 0.3-block inset keeps each chunk box from overlapping its neighbours and the
                // blue grid outline on the shared borders.
                drawBox(lines, mat,
                        cMinX + 0.3, yMin, cMinZ + 0.3,
                        cMaxX - 0.3, yMax, cMaxZ - 0.3,
                        r, g, b, 0.9f);

                // isCentre is true only for the middle cell written by markGridGenerating or
                // markGridDone.
                if (cell.isCentre) {
                    // Diagonales pour marquer le chunk central de la grille.
                    drawLine(lines, mat,
                            cMinX + 0.3, yMin, cMinZ + 0.3,
                            cMaxX - 0.3, yMax, cMaxZ - 0.3,
                            CENTRE_RGB[0], CENTRE_RGB[1], CENTRE_RGB[2], 0.9f);
                    drawLine(lines, mat,
                            cMaxX - 0.3, yMin, cMinZ + 0.3,
                            cMinX + 0.3, yMax, cMaxZ - 0.3,
                            CENTRE_RGB[0], CENTRE_RGB[1], CENTRE_RGB[2], 0.9f);
                }
            }
        }

        pose.popPose();

        // The lines batch is flushed after popPose; this is safe because the vertices were already
        // transformed by mat when they were added.
        buffers.endBatch(RenderType.lines());

        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    // =================================================================
    // Helper de dessin de ligne (le caller doit pose.translate avant).
    // =================================================================

    private static void drawBox(VertexConsumer vc, Matrix4f mat,
                                double x0, double y0, double z0,
                                double x1, double y1, double z1,
                                float r, float g, float b, float a) {
        // 4 arêtes verticales.
        drawLine(vc, mat, x0, y0, z0, x0, y1, z0, r, g, b, a);
        drawLine(vc, mat, x1, y0, z0, x1, y1, z0, r, g, b, a);
        drawLine(vc, mat, x1, y0, z1, x1, y1, z1, r, g, b, a);
        drawLine(vc, mat, x0, y0, z1, x0, y1, z1, r, g, b, a);
        // Contour du bas et du haut.
        drawRect(vc, mat, x0, y0, z0, x1, z1, r, g, b, a);
        drawRect(vc, mat, x0, y1, z0, x1, z1, r, g, b, a);
    }

    /**
     * Draws a horizontal rectangle at height y by walking its four corners in order and closing
     * back at (x0, z0).
     */
    private static void drawRect(VertexConsumer vc, Matrix4f mat,
                                 double x0, double y, double z0,
                                 double x1, double z1,
                                 float r, float g, float b, float a) {
        drawLine(vc, mat, x0, y, z0, x1, y, z0, r, g, b, a);
        drawLine(vc, mat, x1, y, z0, x1, y, z1, r, g, b, a);
        drawLine(vc, mat, x1, y, z1, x0, y, z1, r, g, b, a);
        drawLine(vc, mat, x0, y, z1, x0, y, z0, r, g, b, a);
    }

    private static void drawLine(VertexConsumer vc, Matrix4f mat,
                                 double x0, double y0, double z0,
                                 double x1, double y1, double z1,
                                 float r, float g, float b, float a) {
        // The normal is set to the unit direction of the segment, which the lines render type uses
        // to orient the line on screen.
        float nx = (float) (x1 - x0);
        float ny = (float) (y1 - y0);
        float nz = (float) (z1 - z0);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A segment of near-zero length has no usable direction, and dividing by len would blow
        // up, so it is skipped.
        if (len < 1.0e-5f) return;
        nx /= len; ny /= len; nz /= len;
        vc.addVertex(mat, (float) x0, (float) y0, (float) z0)
                .setColor(r, g, b, a)
                .setNormal(nx, ny, nz);
        vc.addVertex(mat, (float) x1, (float) y1, (float) z1)
                .setColor(r, g, b, a)
                .setNormal(nx, ny, nz);
    }

    /** Teinte déterministe dérivée de l'{@link UUID} du worker, dans {@code [0.75, 1.0]} ; 1.0 sans worker. */
    private static float workerTint(UUID worker) {
        if (worker == null) return 1.0f;
        int h = worker.hashCode();
        // Only the low 16 bits of the hash are used. For example, a masked value of 32767 gives a
        // frac of about 0.5, so the tint is about 0.875.
        float frac = (h & 0xFFFF) / 65535f; // [0, 1]
        return 0.75f + 0.25f * frac;
    }
}
