// Stand-in de l'hôte : remplace net.minecraft.client.renderer.MultiBufferSource de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Fournit un tampon de sommets par type de rendu. */
public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder shared) {
        return new BufferSource(shared);
    }

    /** Tampons en cours par type ; {@code endBatch} construit et dessine. */
    class BufferSource implements MultiBufferSource {

        private final Map<RenderType, ByteBufferBuilder> memory = new LinkedHashMap<>();
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        /**
         * In this stub the shared buffer argument is ignored. Each type gets its own buffer, and
         * asking for another type never ends the current batch, unlike Minecraft's immediate
         * source.
         */
        protected BufferSource(ByteBufferBuilder shared) {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder bb = building.get(type);
            if (bb == null) {
                ByteBufferBuilder mem = memory.computeIfAbsent(type, t -> new ByteBufferBuilder(t.bufferSize()));
                mem.clear();
                bb = new BufferBuilder(mem, type.mode(), type.format());
                building.put(type, bb);
            }
            return bb;
        }

        public void endBatch(RenderType type) {
            BufferBuilder bb = building.remove(type);
            if (bb == null) return;
            MeshData mesh = bb.build();
            if (mesh != null) type.draw(mesh);
        }
    }
}
