// Stand-in de l'hôte : remplace com.mojang.blaze3d.vertex.VertexFormat de Blaze3D (voir README).
package com.mojang.blaze3d.vertex;

import java.util.List;

/** Disposition d'un sommet : attributs dans l'ordre, décalages et taille totale. */
public class VertexFormat {

    private final String name;
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(String name, List<VertexFormatElement> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
        this.offsets = new int[elements.size()];
        int off = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = off;
            off += elements.get(i).byteSize();
        }
        this.vertexSize = off;
    }

    /** Décalage de l'attribut dans le sommet, -1 s'il est absent. */
    public int getOffset(VertexFormatElement e) {
        int i = elements.indexOf(e);
        return i < 0 ? -1 : offsets[i];
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    /** Primitive dessinée. */
    public enum Mode {
        LINES(2, 2, false),
        LINE_STRIP(2, 1, true),
        DEBUG_LINES(2, 2, false),
        DEBUG_LINE_STRIP(2, 1, true),
        TRIANGLES(3, 3, false),
        TRIANGLE_STRIP(3, 1, true),
        TRIANGLE_FAN(3, 1, true),
        QUADS(4, 4, false);

        public final int primitiveLength;
        public final int primitiveStride;
        public final boolean connectedPrimitives;

        Mode(int primitiveLength, int primitiveStride, boolean connectedPrimitives) {
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
            this.connectedPrimitives = connectedPrimitives;
        }

        /** Nombre d'indices pour {@code vertices} sommets (un quad = deux triangles). */
        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }
}
