// Stand-in de l'hôte : remplace com.mojang.blaze3d.vertex.MeshData de Blaze3D (voir README).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Sommets construits, prêts à être téléversés dans un {@link VertexBuffer}. */
public class MeshData implements AutoCloseable {

    private final ByteBufferBuilder.Result vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
        vertexBuffer.close();
    }

    /** Format, nombre de sommets et d'indices, primitive. */
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode) {}
}
