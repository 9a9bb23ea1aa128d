package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Backfill lent de l'ATLAS : charge progressivement, anneau par anneau autour
 * d'un centre (0→backgroundPregenRing), les chunks de la zone de jeu configurée
 * pour que leur LOD soit capturé vers l'atlas.
 *
 * <p>Le centre suit le premier joueur connecté (avec hystérésis), ou le spawn
 * s'il n'y a personne. Petit lot par tick, chunks chargés temporairement via un
 * ticket dédié. Curseur persisté dans la config à chaque tick.
 *
 * <p>Fin : quand un tour complet de la zone ne charge plus aucun chunk, le
 * backfill est terminé ; sinon une passe de rattrapage repart de l'anneau 0.
 */
public final class AtlasBackfill {

    /** Master switch. */
    public static volatile boolean ENABLED = true;

    // —— Budget : FAIBLE en jeu.
    // 3 chunks/tick (≈60/s) sans joueur, 1/tick (≈20/s) si un joueur est là.
    private static final int PER_TICK = 3;
    /** Plafond de chunks EN VOL (ticketés, pas encore présents dans l'atlas). */
    private static final int MAX_OUTSTANDING = 24;
    /** Un chunk en vol plus vieux que ça est considéré perdu (non livré) → recyclé
     *  en file de reprise. */
    private static final long OUTSTANDING_TIMEOUT_MS = 8_000;
    private static final double MSPT_MAX = 56.0;
    /** Durée (ms) du tick serveur courant au-delà de laquelle on saute le backfill. */
    private static final double TICK_MAX_MS = 30.0;
    /** Chunks envoyés (ticketés) et pas encore livrés (index vers LOD) : key → timestamp envoi. */
    private static final java.util.Map<Long, Long> pending =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** File de reprise : chunks manqués (timeout) à re-tenter en priorité. */
    private static final java.util.ArrayDeque<Long> retryQueue = new java.util.ArrayDeque<>();
    private static final int RETRY_MAX = 20_000;   // borne mémoire
    private static long retried = 0;                // repris via la file de reprise
    /** Ticket dédié au backfill — niveau 0 seulement, durée de vie 60 ticks. */
    private static final TicketType<ChunkPos> BACKFILL_TICKET =
            TicketType.create("lordatra_backfill",
                    java.util.Comparator.comparingLong(ChunkPos::toLong), 60);

    private static final int TICK_PERIOD = 1;        // tick chaque TICK_PERIOD ticks serveur

    // —— État transitoire du curseur (session). Persistance à chaque batch.
    private static int tickCounter = 0;
    private static int ring = -1;                    // <0 = non initialisé
    private static int ringIdx = 0;
    private static boolean done = false;
    private static int pass = 1;                     // tour courant de la zone
    private static long queuedAtPassStart = 0;       // 'queued' au début du tour (détecte un tour sans chargement)
    private static long lastLogMs = 0;

    private static long visited = 0;                 // chunks dépilés du curseur
    private static long queued = 0;                  // chunks ticketés effectivement
    private static long repaired = 0;                // chunks dont un blob tronqué (<MIN_ATLAS_BYTES) a été invalidé puis rechargé
    /** Un blob d'atlas plus petit que ça est considéré tronqué : il est invalidé
     *  puis le chunk est rechargé. */
    private static final int MIN_ATLAS_BYTES = 48;
    /** Progression/taille atlas affichées via statusLine(). */
    private static volatile int lastRing = 0;
    private static volatile int lastMaxRing = 0;
    private static volatile int lastAtlasSize = 0;

    /** Centre courant du curseur — suit le joueur avec HYSTÉRÉSIS. */
    private static int centerCx = Integer.MIN_VALUE, centerCz = Integer.MIN_VALUE;
    /** Si le joueur s'éloigne du centre courant de plus de max(N, anneau courant)
     *  chunks, le curseur recentre sur lui et repart de l'anneau 0. */
    private static final int RECENTER_CHUNKS = 64;

    private AtlasBackfill() {}

    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (!ENABLED || done || server == null) return;
        if (!ServerLodGenerator.VOXEL_STORE_ENABLED) return;     // pipeline coupé → rien à
                                                                 // remplir.
        if (++tickCounter % TICK_PERIOD != 0) return;

        // Protection CPU : si le tick serveur courant dépasse déjà le seuil,
        // ON NE TICKETE RIEN ce tick-ci.
        try { if (PressureMonitor.currentTickMs() > TICK_MAX_MS) return; } catch (Throwable ignored) {}

        net.minecraft.server.level.ServerLevel level = server.overworld();
        if (level == null) return;
        VoxelLodStore atlas = VoxelLodStore.forDimAtlas(level);
        if (!atlas.isOk()) return;

        LordaTraServerConfig cfg = LordaTraServerConfig.get();

        // Wipe + re-scan complet : flag `atlasRescan` (config) OU marqueur-fichier
        // `<world>/lordatra_voxelstore/RESCAN` (usage hors-jeu). Dans les deux cas :
        // efface l'atlas, purge la file, remet le curseur à 0.
        // NB : le marqueur-fichier est supprimé avant le wipe (one-shot) ; le flag
        // `atlasRescan` est effacé APRÈS le wipe.
        boolean rescanByFile = false;
        try {
            java.nio.file.Path marker = level.getServer()
                    .getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .resolve("lordatra_voxelstore").resolve("RESCAN");
            if (java.nio.file.Files.exists(marker)) {
                rescanByFile = true;
                // The marker must be deleted here. If it stayed, the next tick would find it again
                // and wipe the atlas once more. A failed delete is ignored, so the wipe would then
                // repeat every tick.
                try { java.nio.file.Files.delete(marker); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        if (cfg.isAtlasRescan() || rescanByFile) {
            LordaTra.LOGGER.warn("[LordaTra/Backfill] REDÉMARRAGE DE SCAN demandé → effacement de l'atlas ({} chunks).", atlas.size());
            atlas.wipe();
            cfg.clearAtlasRescan();
            reset();
            // The cursor is set to 0 instead of left at -1. Otherwise the check below would reload
            // the stale cursor still stored in the config.
            ring = 0; ringIdx = 0;
            LordaTra.LOGGER.info("[LordaTra/Backfill] Atlas vidé — re-scan complet depuis le spawn.");
            return;
        }

        // A negative ring means the cursor was not loaded this session. It is read once from the
        // config, and negative stored values are clamped to 0.
        if (ring < 0) {
            ring = Math.max(0, cfg.getAtlasBackfillRing());
            ringIdx = Math.max(0, cfg.getAtlasBackfillRingIndex());
        }
        // Zone = les anneaux autour du centre (0→maxRing).
        int maxRing = 0;
        try { maxRing = cfg.getBackgroundPregenRing(net.minecraft.world.level.Level.OVERWORLD); }
        catch (Throwable ignored) {}
        // If reading the zone size fails, maxRing stays 0 and the backfill does nothing.
        if (maxRing <= 0) return;        // aucune zone de jeu configurée → rien à remplir

        // Fin de tour : si le tour complet n'a rien chargé de nouveau, le backfill
        // est terminé ; sinon une passe de rattrapage repart de l'anneau 0.
        if (ring > maxRing) {
            // Retried chunks also raise queued, so a pass that only re-tickets lost chunks still
            // counts as loading something.
            long loadedThisPass = queued - queuedAtPassStart;
            if (loadedThisPass == 0) {
                // Once done is set, tick returns at once until reset() is called.
                done = true;
                LordaTra.LOGGER.info("[LordaTra/Backfill] TERMINÉ — atlas complet jusqu'à l'anneau {} ({} chunks chargés, {} passes).",
                        maxRing, queued, pass);
                return;
            }
            LordaTra.LOGGER.info("[LordaTra/Backfill] Passe {} terminée ({} chunks chargés) — passe de rattrapage {}.",
                    pass, loadedThisPass, pass + 1);
            pass++;
            queuedAtPassStart = queued;
            ring = 0; ringIdx = 0;
            return;                       // repart du noyau au prochain tick
        }

        // Centre : suit le joueur avec hystérésis ; repli = spawn si aucun joueur.
        int ccx, ccz;
        net.minecraft.server.level.ServerPlayer anyPlayer =
                server.getPlayerList().getPlayers().isEmpty() ? null
                        : server.getPlayerList().getPlayers().get(0);
        if (anyPlayer != null) {
            int pcx = anyPlayer.chunkPosition().x, pcz = anyPlayer.chunkPosition().z;
            int away = Math.max(Math.abs(pcx - centerCx), Math.abs(pcz - centerCz));
            // The first player seen sets the centre. After that the threshold grows with the ring,
            // so at ring 100 the player must be more than 100 chunks away before the cursor
            // restarts.
            if (centerCx == Integer.MIN_VALUE || away > Math.max(RECENTER_CHUNKS, ring)) {
                // In-flight chunks of the old centre are dropped without a retry. Their tickets
                // still lapse after 60 ticks.
                centerCx = pcx; centerCz = pcz; ring = 0; ringIdx = 0; pending.clear();
                LordaTra.LOGGER.info("[LordaTra/Backfill] Recentrage sur ({},{}) — le joueur est sorti de la zone balayée. Le curseur repart de l'anneau 0.", pcx, pcz);
            }
            ccx = centerCx; ccz = centerCz;
        } else {
            net.minecraft.core.BlockPos spawn = level.getSharedSpawnPos();
            // The shift by 4 floors, so block -1 maps to chunk -1, not 0.
            ccx = spawn.getX() >> 4; ccz = spawn.getZ() >> 4;
            // The ring is reset only when an existing centre moves. On the first tick of a session
            // the centre is unset, so the persisted cursor is kept.
            if (centerCx != Integer.MIN_VALUE && (centerCx != ccx || centerCz != ccz)) { ring = 0; ringIdx = 0; }   // nouveau centre : repart de l'anneau 0
            centerCx = ccx; centerCz = ccz;     // la zone balayée reste autour du spawn
        }

        long nowMs = System.currentTimeMillis();
        // 1) Retire les chunks livrés (présents dans l'atlas) + expirés → file de reprise.
        java.util.Iterator<java.util.Map.Entry<Long, Long>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ChunkPos p = new ChunkPos(e.getKey());
            if (atlas.has(p.x, p.z)) { it.remove(); continue; }      // livré
            if (nowMs - e.getValue() > OUTSTANDING_TIMEOUT_MS) {
                it.remove();
                // When the queue is full, the chunk is dropped from it. It is only reached again
                // by a later catch-up pass.
                if (retryQueue.size() < RETRY_MAX) retryQueue.add(e.getKey()); // à re-tenter EN PRIORITÉ
            }
        }

        int perTick = PER_TICK;
        try { if (server.getPlayerCount() > 0) perTick = 1; } catch (Throwable ignored) {} // plus lent si des joueurs sont connectés
        // Once 24 chunks are in flight, the budget is zero or less and nothing is ticketed. With a
        // player online, at most one chunk is ticketed per tick.
        int budget = Math.min(perTick, MAX_OUTSTANDING - pending.size());
        while (budget-- > 0) {
            // Prend d'abord dans la file de reprise (priorité), sinon dans le ring.
            Long retry = retryQueue.poll();
            int cx, cz;
            if (retry != null) {
                ChunkPos rp = new ChunkPos(retry);
                cx = rp.x; cz = rp.z;
                // A skipped retry gives its budget back. One tick can therefore drain many
                // already-present entries from the queue.
                if (atlas.has(cx, cz)) { budget++; continue; }          // regénéré entre-temps, consomme pas
                retried++;
            } else {
                // The end of the pass is handled at the top of the next tick, before the centre is
                // chosen.
                if (ring > maxRing) break;                  // tour terminé (géré plus haut au prochain tick)
                int[] off = ringOffset(ring, ringIdx);
                cx = ccx + off[0]; cz = ccz + off[1];
                // The cursor advances before the atlas check. A chunk that is already present
                // still moves the cursor and is persisted as visited.
                advance();
                visited++;
                // Déjà dans l'atlas ET non-tronqué → saute (ne compte pas comme "chargé").
                // Un blob plus petit que MIN_ATLAS_BYTES est invalidé puis le chunk
                // passe par le chemin de chargement normal pour être régénéré.
                if (atlas.has(cx, cz)) {
                    // A blob at or above the size threshold counts as complete. It is skipped
                    // without being ticketed.
                    if (atlas.blobLength(cx, cz) >= MIN_ATLAS_BYTES) continue;
                    atlas.invalidate(cx, cz);
                    // Efface aussi la trace "déjà envoyé au joueur" pour que le LOD
                    // régénéré puisse être renvoyé.
                    fr.lordatra.lordatra.server.ServerLodGenerator.forgetSent(level, cx, cz);
                    repaired++;
                }
            }
            try {
                ChunkPos p = new ChunkPos(cx, cz);
                // Ticket de niveau 0 dédié : force le chargement du chunk, dont le LOD
                // est alors capturé vers l'atlas.
                level.getChunkSource().addRegionTicket(BACKFILL_TICKET, p, 0, p);
                pending.put(p.toLong(), nowMs);
                queued++;
            } catch (Throwable ignored) {}
        }
        // The cursor is written to the config on every tick that gets this far, even when nothing
        // was ticketed.
        try { cfg.setAtlasBackfillCursor(ring, ringIdx); } catch (Throwable ignored) {}      // persiste le curseur (survit au restart)
        lastRing = ring; lastMaxRing = maxRing; lastAtlasSize = atlas.size();
    }

    /** Résumé d'avancement lisible. */
    public static String statusLine() {
        if (!ENABLED) return "désactivé";
        if (done) return "TERMINÉ (atlas complet jusqu'à l'anneau " + lastMaxRing + ")";
        if (ring < 0) return "en attente (curseur non initialisé)";
        // The value 100L keeps the product in long. The cap at 100 covers the end of a pass, where
        // ring is past maxRing. For example, ring 5 of 20 gives 25 %.
        int pct = lastMaxRing > 0 ? (int) Math.min(100, 100L * lastRing / lastMaxRing) : 0;
        return String.format("passe %d | anneau %d/%d (%d %%) | %d chargés | %d repris | %d réparés | file %d | atlas %d",
                pass, lastRing, lastMaxRing, pct, queued, retried, repaired, retryQueue.size(), lastAtlasSize);
    }

    /** Avance le curseur outward-ring (renseigne ringIdx/ring vers le suivant). */
    private static void advance() {
        ringIdx++;
        if (ringIdx >= ringLength(ring)) { ringIdx = 0; ring++; }
    }
    /**
     * A ring is the border of a (2r+1)² square, so it holds (2r+1)²-(2r-1)² = 8r cells. For r=2
     * that is 25-9 = 16.
     */
    private static int ringLength(int r) { return r == 0 ? 1 : 8 * r; }

    /** Offset (dx,dz) du {@code i}-ème chunk du ring {@code r} (walk périmétrique). */
    private static int[] ringOffset(int r, int i) {
        if (r <= 0) return new int[]{0, 0};
        int side = 2 * r;
        // Each of the four sides covers 2r cells, so the 8r cells split evenly. For r=1 the order
        // is (-1,-1),(0,-1),(1,-1),(1,0),(1,1),(0,1),(-1,1),(-1,0). The cap at 3 keeps any index
        // past the end on the left side.
        int seg = Math.min(3, i / side), off = i % side;
        return switch (seg) {
            case 0 -> new int[]{-r + off, -r};   // top :   (-r,-r)→(r-1,-r)
            case 1 -> new int[]{r, -r + off};    // right : (r,-r)→(r,r-1)
            case 2 -> new int[]{r - off, r};     // bottom: (r,r)→(-r+1,r)
            default -> new int[]{-r, r - off};   // left :  (-r,r)→(-r,-r+1)
        };
    }

    /** Remet le curseur et les compteurs à zéro. */
    public static void reset() {
        // Setting ring to -1 makes the next tick reload the cursor from the config.
        tickCounter = 0; ring = -1; ringIdx = 0; done = false;
        visited = 0; queued = 0; repaired = 0; retried = 0; lastRing = 0; lastMaxRing = 0; lastAtlasSize = 0; lastLogMs = 0;
        pass = 1; queuedAtPassStart = 0;
        pending.clear();
        retryQueue.clear();
        centerCx = Integer.MIN_VALUE; centerCz = Integer.MIN_VALUE;
    }
}
