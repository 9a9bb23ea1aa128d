package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Dessin GROUPÉ des maillages LOD : le shader est préparé une fois par lot (uniformes
 * communs, {@code apply}), puis chaque VBO du lot ne change que sa matrice model-view avant
 * d'être dessiné. Un lot se ferme au changement de shader ou de projection, et à
 * {@link #end()}.
 *
 * <p>Coupé ({@link #ENABLED}, « Dessin groupé ») : chaque VBO passe par
 * {@code drawWithShader}, qui refait toute la préparation du shader à chaque dessin.</p>
 */
final class LodDrawBatch {

    private LodDrawBatch() {}

    /** Dessin groupé actif (basculé par {@link VoxelLodRenderer#setBatchDrawEnabled}). */
    static volatile boolean ENABLED = true;

    // Lot ouvert : shader appliqué et projection posée. Thread de rendu uniquement.
    private static ShaderInstance openShader = null;
    private static final Matrix4f openProjection = new Matrix4f();

    // Compteurs, lus par le diagnostic du renderer.
    private static long batches = 0, draws = 0;

    /** Dessine {@code vbo} avec {@code shader}, en l'ajoutant au lot ouvert quand c'est possible. */
    static void draw(ShaderInstance shader, VertexBuffer vbo, Matrix4f modelView, Matrix4f projection) {
        if (shader == null || vbo == null || vbo.isInvalid()) return;
        draws++;
        if (!ENABLED) {
            end();
            vbo.bind();
            vbo.drawWithShader(modelView, projection, shader);
            VertexBuffer.unbind();
            return;
        }
        if (openShader != shader || !openProjection.equals(projection)) {
            end();
            // Préparation unique du lot : uniformes standards et échantillonneurs, comme drawWithShader
            // (les maillages LOD sont tous en QUADS).
            RenderSystem.setShader(() -> shader);
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, Minecraft.getInstance().getWindow());
            shader.apply();
            openShader = shader;
            openProjection.set(projection);
            batches++;
        }
        if (shader.MODEL_VIEW_MATRIX != null) {
            shader.MODEL_VIEW_MATRIX.set(modelView);
            shader.MODEL_VIEW_MATRIX.upload();
        }
        LodFadeShaders.uploadPerDraw(shader);
        vbo.bind();
        vbo.draw();
    }

    /** Ferme un lot éventuellement ouvert (shader rendu, VBO délié). */
    static void end() {
        ShaderInstance s = openShader;
        if (s == null) return;
        openShader = null;
        s.clear();
        VertexBuffer.unbind();
    }

    /** Lots ouverts depuis le dernier appel (remis à zéro). */
    static long takeBatchCount() {
        long b = batches;
        batches = 0;
        return b;
    }

    /** Dessins depuis le dernier appel (remis à zéro). */
    static long takeDrawCount() {
        long d = draws;
        draws = 0;
        return d;
    }
}
