package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.LodInventoryPayload;
import fr.lordatra.lordatra.network.payload.MapFocusPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Réconciliation par inventaire.
 * <ul>
 *   <li>Marque les chunks que le client annonce détenir.</li>
 *   <li>Met en file les chunks manquants autour du joueur, ou dans la zone de carte demandée.</li>
 *   <li>Draine la file par lots à chaque tick.</li>
 * </ul>
 * Un état « chunk déjà envoyé » (avec date) empêche de renvoyer un chunk avant
 * {@code RESEND_COOLDOWN_MS}.
 */
public final class LodInventoryServer {

    private LodInventoryServer() {}

    /** File par joueur des chunks manquants ; le drain prend depuis la fin de la liste. */
    private static final ConcurrentHashMap<UUID, List<ChunkPos>>
        PENDING = new ConcurrentHashMap<>();
    /** Nombre de chunks déjà marqués par joueur pendant un inventaire reçu en plusieurs paquets,
     *  jusqu'au paquet {@code last}. */
    private static final ConcurrentHashMap<UUID, Integer>
        ANNOUNCED = new ConcurrentHashMap<>();
    /** Nombre max de chunks collectés par comblement (et gardés de la file précédente). */
    private static final int MAX_QUEUE_PER_BATCH = 4096;
    /** Rayon de recherche des chunks manquants autour du joueur (en chunks). */
    private static final int FILL_RADIUS_CHUNKS = 512;
    /** Anti-boucle : chunk -> instant du dernier envoi, par joueur (clé = ChunkPos.asLong). */
    private static final ConcurrentHashMap<UUID,
            ConcurrentHashMap<Long, Long>> RECENT =
            new ConcurrentHashMap<>();
    /** Ne renvoie pas un chunk déjà envoyé au même joueur avant ce délai. */
    private static final long RESEND_COOLDOWN_MS = 300_000L; // 5 min
    /** Purge périodique des entrées anti-boucle expirées (évite la croissance illimitée). */
    private static long lastPruneMs = 0L;
    private static final long PRUNE_INTERVAL_MS = 60_000L;

    private static void pruneRecent(long now) {
        // lastPruneMs starts at 0, so the first call always prunes.
        if (now - lastPruneMs < PRUNE_INTERVAL_MS) return;
        lastPruneMs = now;
        int removed = 0;
        for (ConcurrentHashMap<Long, Long> m : RECENT.values()) {
            Iterator<Map.Entry<Long, Long>> it = m.entrySet().iterator();
            while (it.hasNext()) {
                // Uses >=, the complement of the < in sentRecently, so only entries that no longer
                // block a resend are removed.
                if (now - it.next().getValue() >= RESEND_COOLDOWN_MS) { it.remove(); removed++; }
            }
        }
        if (removed > 0) LordaTra.LOGGER.debug(
            "[LordaTra/Inventory] Purge anti-boucle : {} entrées expirées retirées.", removed);
    }

    /** Marquage depuis l'inventaire : un seul thread de fond dédié, daemon, à priorité minimale. */
    private static final ExecutorService MARK_POOL =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "LordaTra-Inventory-Mark");
            t.setDaemon(true);
            // A single worker marks packets in submission order. The running count in ANNOUNCED
            // relies on the packets of one inventory being processed one after another.
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

    /** Demande de carte : côté max de la fenêtre (en chunks) et intervalle min entre deux demandes. */
    private static final int MAP_FOCUS_MAX_SIDE = 96;
    private static final long MAP_FOCUS_MIN_INTERVAL_MS = 1500L;

    /** Inventaire reçu : marque en arrière-plan les chunks détenus par le client ; au dernier paquet,
     *  met en file, sur le thread serveur, les chunks manquants autour du joueur. */
    public static void onInventory(LodInventoryPayload p, ServerPlayer player) {
        try {
            ServerLevel level = player.serverLevel();
            if (!level.dimension().location().equals(p.dimension())) return;
            long[] keys = p.regionKeys();
            long[] masks = p.masks();
            if (keys == null || masks == null || keys.length != masks.length) return;
            // markAlreadyHeld is keyed by this hash of the dimension id string, not by the level.
            int dimHash = level.dimension().location().toString().hashCode();
            boolean last = p.last();
            UUID id = player.getUUID();
            MinecraftServer server = player.getServer();
            String name = player.getGameProfile().getName();
            // Tout le marquage (boucle de bits + appels au générateur) se fait sur le thread de fond.
            MARK_POOL.execute(() -> {
                try {
                    int known = ANNOUNCED.getOrDefault(id, 0);
                    for (int i = 0; i < keys.length; i++) {
                        // Clé de région : X dans les 32 bits bas, Z dans les 32 bits hauts ;
                        // chaque bit du masque = un chunk de la région 8x8.
                        int rx = (int)(keys[i] & 0xFFFFFFFFL);
                        // The low half cast to int keeps X's sign, and the arithmetic shift keeps
                        // Z's. Example: region (-1,2) with bit 19 gives chunk (-8+3, 16+2) =
                        // (-5,18).
                        int rz = (int)(keys[i] >> 32);
                        long mask = masks[i];
                        for (int bit = 0; bit < 64; bit++) {
                            if ((mask & (1L << bit)) != 0) {
                                ServerLodGenerator.markAlreadyHeld(dimHash, (rx << 3) + (bit & 7), (rz << 3) + (bit >> 3));
                                known++;
                            }
                        }
                    }
                    // Non-final packets only store the running count for the next packet. Only the
                    // last packet clears it and triggers the fill.
                    if (!last) { ANNOUNCED.put(id, known); return; }   // attend la fin de l'envoi
                    ANNOUNCED.remove(id);
                    if (server == null) return;
                    // Dernier paquet : le comblement s'exécute sur le thread serveur.
                    int total = known;
                    // The fill reads the player's position and replaces the PENDING list, so it
                    // goes back to the server thread instead of running on the mark thread.
                    server.execute(() -> {
                        try {
                            // The task may run after onPlayerLeft has cleared this player's state.
                            // Returning here keeps a queue from being recreated for them.
                            if (player.hasDisconnected()) return;   // déconnecté entre-temps : ne plus rien faire
                            int queued = queueMissingAround(player.serverLevel(), player);
                            LordaTra.LOGGER.info("[LordaTra/Inventory] {} possède {} chunks — {} manquants mis en file (du plus proche au plus loin).",
                                name, total, queued);
                        } catch (Throwable t2) {
                            LordaTra.LOGGER.warn("[LordaTra/Inventory] Comblement ignoré : {}", t2.toString());
                        }
                    });
                } catch (Throwable t1) {
                    // Drops the partial count so the next inventory starts again from zero.
                    ANNOUNCED.remove(id);
                    LordaTra.LOGGER.warn("[LordaTra/Inventory] Marquage interrompu : {}", t1.toString());
                }
            });
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Inventory] Inventaire ignoré : {}", t.toString());
        }
    }

    /** Instant de la dernière demande de carte acceptée, par joueur. */
    private static final ConcurrentHashMap<UUID, Long> LAST_FOCUS_MS =
        new ConcurrentHashMap<>();
    /** Nombre max de chunks tentés par tick et par joueur lors du drain. */
    private static final int SEND_PER_TICK = 8;

    /** Demande de carte : met en file les chunks manquants de la fenêtre demandée par le client,
     *  fenêtre bornée à {@code MAP_FOCUS_MAX_SIDE} et demandes limitées en cadence. */
    public static void onMapFocus(MapFocusPayload p, ServerPlayer player) {
        try {
            if (player.hasDisconnected()) return;
            ServerLevel level = player.serverLevel();
            if (!level.dimension().location().equals(p.dimension())) return;
            UUID id = player.getUUID();
            long now = System.currentTimeMillis();
            Long last = LAST_FOCUS_MS.get(id);
            // A rejected request does not update the timestamp, so a client sending continuously
            // still gets one request accepted every 1.5 s.
            if (last != null && now - last < MAP_FOCUS_MIN_INTERVAL_MS) return;   // cadence : au plus une demande / 1.5 s
            LAST_FOCUS_MS.put(id, now);
            // Borne la fenêtre autour de son centre.
            int cx0 = Math.min(p.cx0(), p.cx1()), cx1 = Math.max(p.cx0(), p.cx1());
            int cz0 = Math.min(p.cz0(), p.cz1()), cz1 = Math.max(p.cz0(), p.cz1());
            // The long sum avoids int overflow. Division truncates toward zero: (0+5)/2 = 2,
            // (-5+0)/2 = -2.
            int ccx = (int)(((long) cx0 + cx1) / 2);
            int ccz = (int)(((long) cz0 + cz1) / 2);
            int half = MAP_FOCUS_MAX_SIDE / 2;
            // Only spans above 96 are clamped. The new bounds ccx-48 to ccx+48 are inclusive, so
            // the window becomes 97 chunks wide.
            if ((long) cx1 - cx0 > MAP_FOCUS_MAX_SIDE) { cx0 = ccx - half; cx1 = ccx + half; }
            if ((long) cz1 - cz0 > MAP_FOCUS_MAX_SIDE) { cz0 = ccz - half; cz1 = ccz + half; }
            int queued = queueMissingInRect(level, player, cx0, cz0, cx1, cz1);
            if (queued > 0) LordaTra.LOGGER.debug(
                "[LordaTra/Carte] {} regarde ({},{})→({},{}) — {} chunks manquants mis en tête de file.",
                player.getGameProfile().getName(), cx0, cz0, cx1, cz1, queued);
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Carte] Demande de zone ignorée : {}", t.toString());
        }
    }

    /** Collecte par anneaux, du centre de la fenêtre vers l'extérieur, les chunks que le client n'a pas,
     *  non envoyés récemment et présents côté serveur ; les ajoute en fin de file, le plus proche en dernier. */
    private static int queueMissingInRect(ServerLevel level, ServerPlayer player, int cx0, int cz0, int cx1, int cz1) {
        int ccx = (int)(((long) cx0 + cx1) / 2);
        int ccz = (int)(((long) cz0 + cz1) / 2);
        // maxR reaches the farthest edge of the window. Ring cells that fall outside the window
        // are skipped just below.
        int maxR = Math.max(Math.max(ccx - cx0, cx1 - ccx), Math.max(ccz - cz0, cz1 - ccz));
        List<ChunkPos> found = new ArrayList<>();
        outer:
        for (int r = 0; r <= maxR; r++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    // Ring r visits (2r+1)^2 cells and keeps only the 8r on its border, so the
                    // scan cost grows with the cube of the radius until the batch limit is hit.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;   // anneau exact
                    int cx = ccx + dx, cz = ccz + dz;
                    if (cx < cx0 || cx > cx1 || cz < cz0 || cz > cz1) continue;
                    if (ServerLodGenerator.clientHasOrPending(level, cx, cz)) continue;
                    if (sentRecently(player.getUUID(), cx, cz)) continue;
                    if (!ServerLodGenerator.serverHasVoxel(level, cx, cz)) continue;
                    found.add(new ChunkPos(cx, cz));
                    if (found.size() >= MAX_QUEUE_PER_BATCH) break outer;
                }
            }
        }
        if (found.isEmpty()) return 0;
        List<ChunkPos> queue = PENDING.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        synchronized (queue) {
            // Les plus proches en fin de file ; borne la longueur en retirant le début.
            for (int i = found.size() - 1; i >= 0; i--) queue.add(found.get(i));
            // The queue is capped at 8192. Trimming the front drops the entries that would have
            // been served last.
            int excess = queue.size() - (MAX_QUEUE_PER_BATCH * 2);
            if (excess > 0) queue.subList(0, excess).clear();
        }
        return found.size();
    }

    /** Parcourt les anneaux autour du joueur et collecte les chunks que le client ne détient pas,
     *  puis y ajoute la fin de la file précédente. */
    private static int queueMissingAround(ServerLevel level, ServerPlayer player) {
        int pcx = player.chunkPosition().x, pcz = player.chunkPosition().z;
        List<ChunkPos> missing = new ArrayList<>();
        outer:
        for (int r = 0; r <= FILL_RADIUS_CHUNKS; r++) {            // anneaux = du plus proche au plus loin
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;   // anneau exact uniquement
                    int cx = pcx + dx, cz = pcz + dz;
                    // Le client l'a déjà ou l'attend → rien à livrer
                    if (ServerLodGenerator.clientHasOrPending(level, cx, cz)) continue;
                    if (sentRecently(player.getUUID(), cx, cz)) continue; // déjà envoyé récemment
                    if (!ServerLodGenerator.serverHasVoxel(level, cx, cz)) continue; // rien en stockage
                    missing.add(new ChunkPos(cx, cz));
                    if (missing.size() >= MAX_QUEUE_PER_BATCH) break outer;
                }
            }
        }
        Collections.reverse(missing);   // le drain prend depuis la fin : le plus proche en dernier
        // Conserve la fin de la file précédente (au plus MAX_QUEUE_PER_BATCH entrées), servie après les nouveaux.
        List<ChunkPos> prev = PENDING.get(player.getUUID());
        if (prev != null && !prev.isEmpty()) {
            // The kept tail is at most 4096, so the new list holds at most 8192 entries, the same
            // bound as queueMissingInRect.
            int keep = Math.min(prev.size(), MAX_QUEUE_PER_BATCH);
            missing.addAll(0, prev.subList(prev.size() - keep, prev.size()));
        }
        // The previous list is replaced, not merged. Anything before the kept tail is dropped.
        PENDING.put(player.getUUID(), missing);
        return missing.size();
    }

    /** Envoie à chaque joueur, par tick, jusqu'à {@code SEND_PER_TICK} chunks de sa file depuis le stockage serveur. */
    public static void tickDrain(MinecraftServer server) {
        pruneRecent(System.currentTimeMillis());   // purge anti-boucle périodique (borne la mémoire)
        if (PENDING.isEmpty()) return;
        try {
            for (ServerPlayer pl : server.getPlayerList().getPlayers()) {
                List<ChunkPos> queue = PENDING.get(pl.getUUID());
                // Only queues of players in the current list are visited. Other queues stay until
                // onPlayerLeft.
                if (queue == null || queue.isEmpty()) { PENDING.remove(pl.getUUID()); continue; }
                ServerLevel level = pl.serverLevel();
                int tried = 0, sent = 0;
                while (tried < SEND_PER_TICK && !queue.isEmpty()) {
                    ChunkPos cp = queue.remove(queue.size() - 1);   // prend le dernier
                    tried++;
                    // A chunk that fails to send still counts toward the 8 per tick and is not
                    // requeued. Only chunks that were actually sent start the resend cooldown.
                    if (ServerLodGenerator.sendVoxelFromStore(level, pl, cp.x, cp.z)) {
                        noteSent(pl.getUUID(), cp.x, cp.z);   // anti-boucle
                        sent++;
                    }
                }
                if (queue.isEmpty()) PENDING.remove(pl.getUUID());
            }
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[LordaTra/Inventory] Drain interrompu : {}", t.toString());
        }
    }

    /** True si ce chunk a été envoyé à ce joueur depuis moins de RESEND_COOLDOWN_MS (ne pas renvoyer). */
    private static boolean sentRecently(UUID id, int cx, int cz) {
        var m = RECENT.get(id);
        if (m == null) return false;
        Long t = m.get(ChunkPos.asLong(cx, cz));
        return t != null && (System.currentTimeMillis() - t) < RESEND_COOLDOWN_MS;
    }

    /** Enregistre l'instant de l'envoi (cooldown anti-boucle). */
    private static void noteSent(UUID id, int cx, int cz) {
        RECENT.computeIfAbsent(id, k -> new ConcurrentHashMap<>())
              .put(ChunkPos.asLong(cx, cz), System.currentTimeMillis());
    }

    /** À appeler à la déconnexion (vide la file et l'état anti-boucle du joueur). */
    public static void onPlayerLeft(UUID id) {
        PENDING.remove(id);
        RECENT.remove(id);
        ANNOUNCED.remove(id);
    }
}
