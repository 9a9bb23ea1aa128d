// Stand-in de l'hôte : remplace com.mojang.blaze3d.vertex.Tesselator de Blaze3D (voir README).
package com.mojang.blaze3d.vertex;

/** Tampon partagé pour les dessins immédiats. */
public class Tesselator {

    private static Tesselator instance;
    private final ByteBufferBuilder buffer;

    public Tesselator(int capacity) {
        this.buffer = new ByteBufferBuilder(capacity);
    }

    public static synchronized Tesselator getInstance() {
        if (instance == null) instance = new Tesselator(1 << 18);
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        buffer.clear();
        return new BufferBuilder(buffer, mode, format);
    }

    public void clear() {
        buffer.clear();
    }
}
