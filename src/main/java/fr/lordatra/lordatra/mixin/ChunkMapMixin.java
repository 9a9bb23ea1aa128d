package fr.lordatra.lordatra.mixin;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.server.ServerOrchestratorManager;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin sur {@link ChunkMap} — observe le pipeline de chargement de chunks
 * Minecraft pour la g\u00e9n\u00e9ration distribu\u00e9e vers les workers.
 *
 * <h2>Cibles</h2>
 * <ul>
 *   <li>{@code scheduleChunkGeneration(ChunkHolder, ChunkStatus)} : trace les
 *       g\u00e9n\u00e9rations de l'\u00e9tage NOISE lorsque des workers sont disponibles.</li>
 *   <li>{@code getChunkFuture(int, int, ChunkStatus, boolean)} est sur le cache de chunks
 *       du serveur : voir {@link ServerChunkCacheMixin}.</li>
 * </ul>
 *
 * <h2>Fallback</h2>
 * <p>Si aucun worker n'est disponible, rien n'est fait et la g\u00e9n\u00e9ration locale
 * s'ex\u00e9cute normalement. La propri\u00e9t\u00e9 {@code lordatra.mixin.chunkmapfallback}
 * d\u00e9sactive l'interception (par d\u00e9faut {@code false} = activ\u00e9e).</p>
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {

    // ── Propriété de contrôle de fallback ─────────────────────────────────

    /** Propriété système désactivant le mixin (fallback CPU forcé). */
    private static final String DISABLE_PROPERTY = "lordatra.mixin.chunkmapfallback";

    // ── Intercept scheduleChunkGeneration ────────────────────────────────

    /**
     * Intercepte {@code scheduleChunkGeneration(ChunkHolder, ChunkStatus)} pour
     * les chunks \u00e9ligibles au scheduling distribu\u00e9.
     *
     * <p>L'appel n'est jamais annul\u00e9 : la strat\u00e9gie vanilla poursuit, seule une
     * trace est \u00e9mise quand des workers sont disponibles.</p>
     */
    @Inject(
            method = "scheduleChunkGeneration(Lnet/minecraft/server/level/ChunkHolder;Lnet/minecraft/world/level/chunk/status/ChunkStatus;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void lordatra$interceptNoiseGeneration(
            ChunkHolder holder,
            ChunkStatus targetStatus,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir
    ) {
        // Seul l'étage NOISE est concerné.
        if (targetStatus != ChunkStatus.NOISE) {
            // Every other stage leaves the vanilla call untouched.
            return;
        }

        // Fallback CPU si désactivé ou si aucun worker disponible
        if (Boolean.getBoolean(DISABLE_PROPERTY)) {
            // True only when the system property is set to "true", ignoring case; absent or any
            // other value keeps the interception on.
            return;
        }

        // With no orchestrator, generation stays fully local.
        var orchestrator = ServerOrchestratorManager.getInstance();
        if (orchestrator == null) {
            return;
        }

        // No registered worker means the trace is pointless, and vanilla runs as usual.
        if (orchestrator.getWorkerRegistry().workerCount() == 0) {
            return;
        }

        // Registered workers with no free slot are treated like no workers at all.
        if (orchestrator.getWorkerRegistry().totalAvailableSlots() == 0) {
            return;
        }

        // Le chunk NOISE est éligible : on laisse le vanilla poursuivre, la
        // répartition est laissée au générateur.
        LordaTra.LOGGER.trace("[ChunkMapMixin] NOISE stage scheduled for {} — workers available, generator will distribute.",
                holder.getPos());
    }
}
