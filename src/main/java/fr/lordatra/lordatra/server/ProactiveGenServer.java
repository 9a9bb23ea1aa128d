package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.GenRequestPayload;
import fr.lordatra.lordatra.util.RecipeFingerprint;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

// =============================================================================
// Ce module reçoit une demande de génération d'un client et statue :
//     ACCORD → le chunk est soumis à la génération côté serveur
//              via ChunkPreloader#submitChunkAt.
//     REFUS  → rien n'est fait.
//
// TEST DE L'EMPREINTE : AVANT d'accorder, le serveur recalcule l'empreinte
//   recette locale (seed + dimension + NoiseBundle) et la compare à
//   {@code recipeHash} du client. Mismatch ⇒ on REFUSE.
//
// Point d'arrêt {@link #ENABLED}. Les erreurs de soumission sont avalées.
// =============================================================================

public final class ProactiveGenServer {

    private ProactiveGenServer() {}

    // Point d'arrêt : désactivé par défaut.
    public static volatile boolean ENABLED = false;

    // Plafond de distance (chunks, Chebyshev) autour du joueur d'où l'on accepte
    // une demande. Au-delà, on ne génère pas.
    private static final int MAX_REQUEST_RADIUS = 256;

    // =========================================================================
    // onGenRequest — entrée depuis GenRequestPayload
    // =========================================================================

    /**
     * Un client a émis une demande de génération sur un chunk. On vérifie la
     * dimension, la distance, l'existence du chunk et l'empreinte avant d'accorder.
     */
    public static void onGenRequest(GenRequestPayload req, ServerPlayer player) {
        if (!ENABLED) return;                                  // point d'arrêt
        if (player == null || req == null) return;

        ServerLevel level = player.serverLevel();
        if (level == null) return;

        // 1) Dimension de la demande doit être celle du joueur (sinon on jette).
        if (!level.dimension().location().equals(req.dimensionId())) return;

        ChunkPos pos = new ChunkPos(req.chunkX(), req.chunkZ());

        // 2) Plafond de distance autour du joueur : au-delà, on ne génère pas.
        int dx = pos.x - player.chunkPosition().x;
        int dz = pos.z - player.chunkPosition().z;
        if (Math.max(Math.abs(dx), Math.abs(dz)) > MAX_REQUEST_RADIUS) return;

        // 3) Le chunk existe déjà en mémoire serveur → rien à générer pour lui.
        try {
            if (level.getChunkSource().hasChunk(pos.x, pos.z)) return;
        } catch (Throwable ignored) { /* lecture cache seule, safe */ }

        // 4) TEST DE L'EMPREINTE — le serveur recalcule l'empreinte recette locale
        //    et la compare au hash du client.
        long serverFingerprint = serverFingerprint(level);
        if (serverFingerprint != 0L && req.recipeHash() != serverFingerprint) {
            // Empreinte différente : on REFUSE la demande.
            LordaTra.LOGGER.debug("[LordaTra/ProactiveGen] REFUS chunk ({},{}) : empreinte client {} " +
                "!= serveur {} (génération altérée côté client → on génère nous-mêmes).",
                pos.x, pos.z, req.recipeHash(), serverFingerprint);
            return;
        }

        // 5) ACCORD → génération serveur.
        grantGeneration(level, pos);
    }

    /**
     * Empreinte recette calculée localement (seed + dimension + NoiseBundle).
     * 0 si pas encore de bundle ou en cas d'erreur → l'appelant accorde sans test.
     */
    private static long serverFingerprint(ServerLevel level) {
        try {
            if (!(level.getChunkSource().getGenerator() instanceof DistributedChunkGenerator gen)) return 0L;
            byte[] noiseNbt = gen.getCachedNoiseBundle();
            if (noiseNbt == null || noiseNbt.length == 0) return 0L;
            net.minecraft.resources.ResourceLocation noiseKey = gen.generatorSettings()
                    .unwrapKey().map(k -> k.location())
                    .orElse(net.minecraft.resources.ResourceLocation.parse("minecraft:overworld"));
            return RecipeFingerprint.ofBundle(level.getSeed(), level.dimension().location(), noiseKey, noiseNbt);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Soumet la génération au worker pour une position acceptée. */
    private static void grantGeneration(ServerLevel level, ChunkPos pos) {
        try {
            boolean submitted = ChunkPreloader.getInstance().submitChunkAt(level, level.dimension(), pos, true);
            if (submitted) {
                LordaTra.LOGGER.debug("[LordaTra/ProactiveGen] ACCORD chunk ({},{}) → soumis au worker.",
                        pos.x, pos.z);
            }
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/ProactiveGen] grantGeneration échoué ({},{}): {}",
                    pos.x, pos.z, t.getMessage());
        }
    }

    /** Remet l'état. */
    public static void reset() {
        // rien à réinitialiser : aucune donnée n'est conservée entre les demandes.
    }
}
