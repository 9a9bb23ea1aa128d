// Stand-in de l'hôte : remplace net.minecraft.client.renderer.RenderBuffers de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

/** Tampons partagés du rendu du monde. */
public class RenderBuffers {

    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
