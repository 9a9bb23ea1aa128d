package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.network.payload.LodVoxelChunkPayload;

import net.minecraft.client.Minecraft;

/**
 * Client-side receiver for incoming {@link LodVoxelChunkPayload}s. {@link #onVoxelChunkReceived}
 * stores the received chunk in {@link VoxelLodCache} when it belongs to the current dimension,
 * then marks the chunk dirty for a mesh rebuild.
 */
public final class VoxelLodReceiver {

    private VoxelLodReceiver() { }

    public static void onVoxelChunkReceived(LodVoxelChunkPayload p) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;

            // Scope by dimension
            if (!mc.level.dimension().location().equals(p.dimensionId())) return;

            // Store in cache; VoxelLodCache.put decides whether an existing entry is replaced.
            VoxelLodCache.put(p.chunkX(), p.chunkZ(), new VoxelLodCache.Entry(
                    p.res(), p.cellStart(), p.cellCount(), p.spanY0(), p.spanY1(), p.spanBlockId()));

            // Force the tile rebuild for this chunk
            LodMeshManager.markChunkDirty(p.chunkX(), p.chunkZ());
        } catch (Throwable ignore) {
        }
    }
}
