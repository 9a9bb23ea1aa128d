package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.BundlePayload;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Diffuse la recette LOD aux workers via {@link BundlePayload}.
 *
 * <ol>
 *   <li>{@link #onBundleReady} construit une seule fois le payload (Overworld uniquement) à partir
 *       des données NBT de la recette, puis le diffuse aux joueurs présents ;</li>
 *   <li>{@link #trySend} envoie ce payload à un joueur, au plus une fois par joueur.</li>
 * </ol>
 */
public final class LodBundleSender {

    private LodBundleSender() {}

    /** Payload prêt à diffuser, ou {@code null} tant que la recette n'est pas encore construite. */
    private static volatile BundlePayload readyBundle = null;

    /** Niveau de référence (Overworld) au moment de la construction du payload. */
    private static volatile ServerLevel overworld = null;

    /** Joueurs déjà servis (anti double envoi si {@link #trySend} est appelé en double). */
    private static final Set<UUID> sentTo = ConcurrentHashMap.newKeySet();

    /**
     * Appelé une fois la recette serveur complète.
     * Construit le payload en cache (si absent) et le diffuse à tous les joueurs présents.
     */
    public static void onBundleReady(ServerLevel level, long seed,
                                     ResourceLocation noiseKey, ResourceLocation biomeKey,
                                     byte[] bundleNbt) {
        if (!level.dimension().equals(Level.OVERWORLD)) return;
        if (bundleNbt == null || bundleNbt.length == 0) return;
        if (readyBundle == null) {
            synchronized (LodBundleSender.class) {
                if (readyBundle == null) {
                    readyBundle = new BundlePayload(seed, level.dimension().location(),
                        noiseKey, bundleNbt, biomeKey);
                    overworld = level;
                    LordaTra.LOGGER.info("[LordaTra/Pregen] Recette LOD prête ({} octets) — diffusion aux workers.",
                        bundleNbt.length);
                }
            }
        }
        broadcast(level);
    }

    /** Diffuse le payload (déjà construit) à tous les joueurs présents. */
    private static void broadcast(ServerLevel level) {
        BundlePayload b = readyBundle;
        if (b == null) return;
        for (ServerPlayer p : level.players()) trySend(p);
    }

    /**
     * Envoie le payload au joueur s'il a été construit et qu'il ne l'a pas encore reçu.
     */
    public static void trySend(ServerPlayer player) {
        BundlePayload b = readyBundle;
        if (b == null || player == null) return;
        if (!sentTo.add(player.getUUID())) return; // déjà envoyé
        try {
            PacketDistributor.sendToPlayer(player, b);
            LordaTra.LOGGER.info("[LordaTra/Pregen] Recette LOD envoyée à {}.",
                player.getGameProfile().getName());
        } catch (Throwable t) {
            // Échec : on retire le joueur pour permettre un nouvel essai.
            sentTo.remove(player.getUUID());
            LordaTra.LOGGER.debug("[LordaTra/Pregen] Échec envoi recette à {}: {}",
                player.getGameProfile().getName(), t.toString());
        }
    }

    /** À appeler à la déconnexion pour permettre un renvoi au prochain login. */
    public static void onPlayerLeave(UUID playerId) { sentTo.remove(playerId); }

    /** Remet le sender à zéro. */
    public static void reset() { readyBundle = null; overworld = null; sentTo.clear(); }
}
