// Stand-in de l'hôte : remplace com.mojang.blaze3d.vertex.VertexFormatElement de Blaze3D (voir README).
package com.mojang.blaze3d.vertex;

/** Un attribut de sommet : usage, index (UV0/UV1/UV2), nombre et taille en octets. */
public record VertexFormatElement(String name, Usage usage, int index, int count, int byteSize) {

    public static final VertexFormatElement POSITION = new VertexFormatElement("Position", Usage.POSITION, 0, 3, 12);
    public static final VertexFormatElement COLOR = new VertexFormatElement("Color", Usage.COLOR, 0, 4, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement("UV0", Usage.UV, 0, 2, 8);
    public static final VertexFormatElement UV1 = new VertexFormatElement("UV1", Usage.UV, 1, 2, 4);
    public static final VertexFormatElement UV2 = new VertexFormatElement("UV2", Usage.UV, 2, 2, 4);
    /**
     * Normal takes 4 bytes here, unlike Minecraft's 3-byte element.
     */
    public static final VertexFormatElement NORMAL = new VertexFormatElement("Normal", Usage.NORMAL, 0, 3, 4);

    public enum Usage { POSITION, COLOR, UV, NORMAL }
}
