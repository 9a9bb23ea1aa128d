// Stand-in de l'hôte : remplace com.mojang.blaze3d.vertex.VertexBuffer de Blaze3D (voir README).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** « VBO » sans GPU : garde une copie des sommets téléversés ; chaque dessin est enregistré par RenderSystem. */
public class VertexBuffer implements AutoCloseable {

    private static VertexBuffer bound;

    private ByteBuffer data;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertexCount;
    private int indexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
    }

    public void bind() {
        if (closed) throw new IllegalStateException("VertexBuffer fermé");
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    /** Copie les sommets du maillage puis le libère. */
    public void upload(MeshData mesh) {
        try (mesh) {
            if (closed) return;
            ByteBuffer src = mesh.vertexBuffer().duplicate();
            src.rewind();
            data = ByteBuffer.allocate(src.remaining()).order(src.order());
            data.put(src).flip();
            MeshData.DrawState st = mesh.drawState();
            format = st.format();
            mode = st.mode();
            vertexCount = st.vertexCount();
            indexCount = st.indexCount();
            RenderSystem.recordUpload(data.remaining());
        }
    }

    /** Dessine avec le shader courant de RenderSystem. */
    public void draw() {
        if (closed || format == null) return;
        // Comme sur GPU, le dessin prend les matrices du programme appliqué quand il y en a un.
        ShaderInstance s = RenderSystem.getShader();
        boolean applied = s != null && s.isApplied();
        RenderSystem.recordDraw(this, s,
                applied && s.MODEL_VIEW_MATRIX != null ? s.MODEL_VIEW_MATRIX.getMatrix() : RenderSystem.getModelViewMatrix(),
                applied && s.PROJECTION_MATRIX != null ? s.PROJECTION_MATRIX.getMatrix() : RenderSystem.getProjectionMatrix());
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (closed || format == null || shader == null) return;
        shader.setDefaultUniforms(mode, modelView, projection, Minecraft.getInstance().getWindow());
        shader.apply();
        RenderSystem.recordDraw(this, shader, modelView, projection);
        shader.clear();
    }

    public int vertexCount() {
        return vertexCount;
    }

    public boolean isInvalid() {
        return closed;
    }

    @Override
    public void close() {
        if (bound == this) bound = null;
        closed = true;
        data = null;
    }

    public enum Usage { STATIC, DYNAMIC }
}
