// Stand-in de l'hôte : remplace com.mojang.blaze3d.vertex.DefaultVertexFormat de Blaze3D (voir README).
package com.mojang.blaze3d.vertex;

import java.util.List;

import static com.mojang.blaze3d.vertex.VertexFormatElement.*;

/** Formats de sommets usuels. */
public final class DefaultVertexFormat {

    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of(VertexFormatElement.POSITION, COLOR));
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal", List.of(VertexFormatElement.POSITION, COLOR, NORMAL));
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat("position_color_lightmap", List.of(VertexFormatElement.POSITION, COLOR, UV2));
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap", List.of(VertexFormatElement.POSITION, COLOR, UV0, UV2));
    /**
     * Unlike Minecraft's BLOCK format, no trailing padding follows NORMAL here.
     */
    public static final VertexFormat BLOCK = new VertexFormat("block", List.of(VertexFormatElement.POSITION, COLOR, UV0, UV2, NORMAL));
}
