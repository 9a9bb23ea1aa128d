// Stand-in de l'hôte : remplace com.mojang.blaze3d.vertex.BufferUploader de Blaze3D (voir README).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

/** Dessin immédiat d'un maillage avec le shader courant. */
public final class BufferUploader {

    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        vb.bind();
        vb.upload(mesh);
        vb.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        VertexBuffer.unbind();
        vb.close();
    }

    public static void reset() {
        VertexBuffer.unbind();
    }
}
