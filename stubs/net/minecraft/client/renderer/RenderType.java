// Stand-in de l'hôte : remplace net.minecraft.client.renderer.RenderType de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

/** Type de rendu : format, primitive et shader ; {@link #draw} enregistre le dessin du lot. */
public class RenderType {

    private static final RenderType LINES = new RenderType("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES, 1536, GameRenderer::getRendertypeLinesShader);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final Supplier<ShaderInstance> shader;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                         Supplier<ShaderInstance> shader) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.shader = shader;
    }

    public static RenderType lines() { return LINES; }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }

    /** Dessine le lot avec le shader du type et les matrices courantes de RenderSystem. */
    public void draw(MeshData mesh) {
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        vb.bind();
        vb.upload(mesh);
        vb.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader.get());
        VertexBuffer.unbind();
        vb.close();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
