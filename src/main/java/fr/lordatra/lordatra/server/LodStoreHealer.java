package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Réparation des stores voxel LoD de l'overworld, une passe par store et par session.
 *
 * <p>{@link #start} est appelé à chaque tick serveur ; seul le premier appel pour un store donné
 * (identifié par son dossier et son libellé) lance la passe, sur un thread de fond daemon à
 * priorité minimale. La passe relit chaque entrée de l'index :
 * <ul>
 *   <li>blob de longueur invalide, ou trop court pour un atlas ({@link #MIN_ATLAS_BYTES}) ;</li>
 *   <li>blob illisible ({@code get()} renvoie null : inflate ou en-tête corrompu).</li>
 * </ul>
 * Ces entrées sont invalidées (elles seront recapturées au prochain chargement du chunk, ou par
 * {@link AtlasBackfill} pour l'atlas) et la trace « déjà envoyé » correspondante est effacée.
 * L'index est réécrit à la fin si quelque chose a changé.
 */
final class LodStoreHealer {

    private LodStoreHealer() {}

    /** Taille min d'un blob atlas valide (même seuil que {@code AtlasBackfill}). */
    private static final int MIN_ATLAS_BYTES = 48;

    /** Pause toutes les {@code YIELD_EVERY} entrées pour ne pas monopoliser le disque. */
    private static final int YIELD_EVERY = 256;

    /** Stores déjà traités ou en cours (clé = dossier + libellé). */
    private static final Set<String> STARTED = ConcurrentHashMap.newKeySet();

    /** Lance (une fois par store) la passe de réparation des stores de l'overworld. */
    static void start(ServerLevel overworld) {
        if (!ServerLodGenerator.VOXEL_STORE_ENABLED) return;
        VoxelLodStore fine = VoxelLodStore.forDim(overworld);
        VoxelLodStore atlas = VoxelLodStore.forDimAtlas(overworld);
        launch(overworld, fine, false);
        launch(overworld, atlas, true);
    }

    private static void launch(ServerLevel level, VoxelLodStore store, boolean isAtlas) {
        if (store == null || !store.isOk()) return;
        Path dir = store.storeDir();
        String id = (dir == null ? "?" : dir.toString()) + "|" + store.label();
        if (!STARTED.add(id)) return;
        Thread t = new Thread(() -> heal(level, store, isAtlas), "LordaTra-LodStoreHealer-" + store.label());
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void heal(ServerLevel level, VoxelLodStore store, boolean isAtlas) {
        long t0 = System.currentTimeMillis();
        List<Long> keys = store.allKeys();
        int checked = 0, truncated = 0, unreadable = 0;
        try {
            for (long k : keys) {
                ChunkPos p = new ChunkPos(k);
                int len = store.blobLength(p.x, p.z);
                if (len < 0) continue;                        // invalidé entre-temps
                checked++;
                boolean bad = false;
                if (len == 0 || (isAtlas && len < MIN_ATLAS_BYTES)) {
                    truncated++;
                    bad = true;
                } else if (store.get(p.x, p.z) == null) {
                    unreadable++;
                    bad = true;
                }
                if (bad) {
                    store.invalidate(p.x, p.z);
                    ServerLodGenerator.forgetSent(level, p.x, p.z);
                }
                if (checked % YIELD_EVERY == 0) Thread.sleep(5L);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/LodHealer] Passe interrompue sur {} : {}", store.label(), t.toString());
        }
        if (truncated + unreadable > 0) store.flushIndex();
        LordaTra.LOGGER.info("[LordaTra/LodHealer] {} : {} entrées relues en {} ms — {} tronquées, {} illisibles invalidées.",
                store.label(), checked, System.currentTimeMillis() - t0, truncated, unreadable);
    }
}
