// Stand-in de l'hôte : remplace com.mojang.blaze3d.vertex.BufferBuilder de Blaze3D (voir README).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Écrit des sommets au format demandé dans un {@link ByteBufferBuilder}. */
public class BufferBuilder implements VertexConsumer {

    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int offColor, offUv0, offUv2, offNormal;
    private int vertices;
    private int current = -1;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.offColor = format.getOffset(VertexFormatElement.COLOR);
        this.offUv0 = format.getOffset(VertexFormatElement.UV0);
        this.offUv2 = format.getOffset(VertexFormatElement.UV2);
        this.offNormal = format.getOffset(VertexFormatElement.NORMAL);
    }

    private ByteBuffer out() {
        if (current < 0) throw new IllegalStateException("Aucun sommet commencé");
        return buffer.buffer();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("BufferBuilder déjà construit");
        // A new vertex starts here without any check that the previous vertex got every element of
        // the format; Blaze3D instead throws when a vertex is missing elements.
        current = buffer.reserve(format.getVertexSize());
        ByteBuffer b = buffer.buffer();
        b.putFloat(current, x).putFloat(current + 4, y).putFloat(current + 8, z);
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (offColor >= 0) {
            ByteBuffer o = out();
            int at = current + offColor;
            o.put(at, (byte) r).put(at + 1, (byte) g).put(at + 2, (byte) b).put(at + 3, (byte) a);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (offUv0 >= 0) out().putFloat(current + offUv0, u).putFloat(current + offUv0 + 4, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (offUv2 >= 0) out().putShort(current + offUv2, (short) u).putShort(current + offUv2 + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (offNormal >= 0) {
            ByteBuffer o = out();
            // The components are not clamped to -1..1 here, unlike Blaze3D; a component of 1.5
            // gives 190 before the byte cast, which wraps to -66.
            o.put(current + offNormal, (byte) (x * 127.0F))
             .put(current + offNormal + 1, (byte) (y * 127.0F))
             .put(current + offNormal + 2, (byte) (z * 127.0F));
        }
        return this;
    }

    /** Termine la construction ; {@code null} si aucun sommet n'a été écrit. */
    public MeshData build() {
        if (!building) throw new IllegalStateException("BufferBuilder déjà construit");
        building = false;
        current = -1;
        if (vertices == 0) return null;
        ByteBufferBuilder.Result r = buffer.build();
        if (r == null) return null;
        return new MeshData(r, new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode));
    }
}
