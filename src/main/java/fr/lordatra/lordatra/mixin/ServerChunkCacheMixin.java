package fr.lordatra.lordatra.mixin;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.server.SyncLoadContext;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin sur {@link ServerChunkCache} — d\u00e9tecte les demandes urgentes de chunks
 * ({@code getChunkFuture}, qui vit sur le cache de chunks du serveur et non sur le
 * {@code ChunkMap}) et les marque via {@link SyncLoadContext}.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {

    // ── Intercept getChunkFuture ──────────────────────────────────────────

    /**
     * Intercepte {@code getChunkFuture(int, int, ChunkStatus, boolean)} pour
     * d\u00e9tecter les requ\u00eates urgentes.
     *
     * <p>On appelle {@link SyncLoadContext#markUrgent} pour que ces chunks soient
     * g\u00e9n\u00e9r\u00e9s en local. On n'annule pas l'appel — la strat\u00e9gie CPU vanilla
     * reste active.</p>
     */
    @Inject(
            method = "getChunkFuture(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD")
    )
    private void lordatra$interceptSyncLoad(
            int chunkX,
            int chunkZ,
            ChunkStatus toStatus,
            boolean isUrgent,
            CallbackInfoReturnable<CompletableFuture<?>> cir
    ) {
        // Only urgent requests are marked. The hook runs at HEAD and never cancels, so the mark is
        // set before the vanilla body starts, and vanilla still builds and returns the future
        // either way. Non-urgent requests pass through untouched.
        if (isUrgent) {
            SyncLoadContext.markUrgent(chunkX, chunkZ);
            LordaTra.LOGGER.debug("[ServerChunkCacheMixin] Sync load detected for ({},{}) status={} — marqué URGENT (local forcé).",
                    chunkX, chunkZ, toStatus);
        }
    }
}
