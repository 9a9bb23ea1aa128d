package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.LodVoxelChunkPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * LoD serveur : capture voxel des chunks chargés, stockage disque et streaming aux clients.
 *
 * <h2>Pipeline</h2>
 * <ol>
 *   <li>{@link #onChunkLoaded} (chaque {@code ChunkEvent.Load}) : le chunk absent des stores
 *       est capturé sur le thread {@code LordaTra-LOD-Capture} — colonnes en spans
 *       (res 16 = bloc-parfait pour {@link VoxelLodStore#forDim}, res 2 pour l'atlas
 *       {@link VoxelLodStore#forDimAtlas}).</li>
 *   <li>Une capture nouvelle est mise en file de streaming ; {@link #tickResend} (thread serveur)
 *       l'envoie en {@link LodVoxelChunkPayload} aux joueurs de la dimension à moins de
 *       {@link #streamRadius()} chunks.</li>
 *   <li>{@link #queueResendLoadedVoxel} : zone à renvoyer depuis le store, parcourue par anneaux
 *       dans {@link #tickResend}. {@link #queueAtlasFull} : tout l'atlas de la dimension, du plus
 *       proche au plus loin, drainé par {@link #tickAtlas}.</li>
 * </ol>
 *
 * <h2>Ce que les clients ont</h2>
 * Par dimension ({@code dimHash = location().toString().hashCode()}), l'ensemble des chunks
 * déjà détenus ou envoyés ({@link #markAlreadyHeld} depuis l'inventaire client, ou après un envoi).
 * L'arrivée d'un joueur remet cet état à zéro : son inventaire le reconstruit.
 */
public final class ServerLodGenerator {

    private ServerLodGenerator() {}

    /** Interrupteur du pipeline voxel (capture + store + streaming). */
    public static volatile boolean VOXEL_STORE_ENABLED = true;

    /**
     * Colonnes voxel d'un chunk : {@code res × res} cellules (index {@code gz*res + gx}), chaque
     * cellule possède les spans {@code [cellStart[i], cellStart[i]+cellCount[i])} ; un span est une
     * plage Y inclusive {@code spanY0..spanY1} d'un bloc ({@code BuiltInRegistries.BLOCK}).
     */
    public record ServerVoxelColumns(int res, int[] cellStart, int[] cellCount,
                                     int[] spanY0, int[] spanY1, int[] spanBlockId) {}

    // ── Réglages ──────────────────────────────────────────────────────────────

    /** Résolution du store fin (1 cellule = 1 colonne de blocs). */
    private static final int FINE_RES = 16;
    /** Résolution de l'atlas (≤ 2 = atlas côté client). */
    private static final int ATLAS_RES = 2;
    /** Profondeur de sol capturée sous chaque surface (blocs solides consécutifs). */
    private static final int FINE_SHELL_DEPTH = 16;
    private static final int ATLAS_SHELL_DEPTH = 12;
    /** Spans max par cellule. */
    private static final int FINE_MAX_SPANS_PER_CELL = 48;
    private static final int ATLAS_MAX_SPANS_PER_CELL = 16;
    /** Hauteur max d'un span (fin : illimitée ; atlas : tranches de 8 blocs). Les tranches gardent un
     *  blob atlas au-dessus du seuil de troncature d'{@code AtlasBackfill} (48 o) même pour un chunk
     *  d'un seul bloc (pierre nue, end stone), où une capture d'un span par cellule en ferait ~43. */
    private static final int FINE_MAX_SPAN_HEIGHT = Integer.MAX_VALUE;
    private static final int ATLAS_MAX_SPAN_HEIGHT = 8;

    /** File de capture bornée (au-delà, la capture est abandonnée ; elle repassera au rechargement). */
    private static final int CAPTURE_QUEUE_MAX = 4096;
    /** Envois de captures fraîches par tick. */
    private static final int STREAM_PER_TICK = 48;
    /** Resend : chunks examinés / envoyés par tick. */
    private static final int RESEND_CHECKS_PER_TICK = 2048;
    private static final int RESEND_SENDS_PER_TICK = 32;
    /** Atlas : envois par tick. */
    private static final int ATLAS_SENDS_PER_TICK = 64;
    /** Réécriture périodique des index des stores (ticks). */
    private static final int FLUSH_EVERY_TICKS = 1200;

    // ── État ──────────────────────────────────────────────────────────────────

    /** dimHash → chunks que les clients détiennent ou vont recevoir (clé ChunkPos.asLong). */
    private static final ConcurrentHashMap<Integer, Set<Long>> HELD = new ConcurrentHashMap<>();
    /** dimHash → chunks dont la version atlas a déjà été diffusée. */
    private static final ConcurrentHashMap<Integer, Set<Long>> ATLAS_SENT = new ConcurrentHashMap<>();
    /** Captures en cours ou en file (dimension|clé) : évite les doublons. */
    private static final Set<String> CAPTURING = ConcurrentHashMap.newKeySet();

    /**
     * One thread with an unbounded queue, so captures run one at a time. The real bound is
     * CAPTURE_QUEUED against CAPTURE_QUEUE_MAX in onChunkLoaded.
     */
    private static final ExecutorService CAPTURE_POOL = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "LordaTra-LOD-Capture");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY + 1);
                return t;
            });
    /**
     * Counts captures queued or running. It is incremented before execute and decremented in the
     * task's finally.
     */
    private static final AtomicInteger CAPTURE_QUEUED = new AtomicInteger();

    /** Captures fraîches à diffuser (drainé sur le thread serveur). */
    private record StreamItem(ServerLevel level, int cx, int cz) {}
    private static final ConcurrentLinkedQueue<StreamItem> STREAM_QUEUE = new ConcurrentLinkedQueue<>();

    /** Zone de renvoi parcourue anneau par anneau. */
    private static final class ResendArea {
        final ServerLevel level;
        final int cx, cz, radius;
        int ring = 0, idx = 0;
        ResendArea(ServerLevel level, int cx, int cz, int radius) {
            this.level = level; this.cx = cx; this.cz = cz; this.radius = radius;
        }
    }
    private static final ArrayDeque<ResendArea> RESEND_AREAS = new ArrayDeque<>();

    /** Diffusion complète de l'atlas d'une dimension (clés triées par distance). */
    private static final class AtlasJob {
        final ServerLevel level;
        final long[] keys;
        int next = 0;
        AtlasJob(ServerLevel level, long[] keys) { this.level = level; this.keys = keys; }
    }
    private static final ArrayDeque<AtlasJob> ATLAS_JOBS = new ArrayDeque<>();

    /**
     * Plain counters, read only for the session summary in reset().
     */
    private static long streamed = 0, resent = 0, atlasSent = 0, dropped = 0;
    /** Compté par le thread de capture. */
    private static final AtomicLong CAPTURED = new AtomicLong();

    // ── Cycle de vie ──────────────────────────────────────────────────────────

    /** Remet l'état à zéro (arrêt serveur). */
    public static void reset() {
        HELD.clear();
        ATLAS_SENT.clear();
        CAPTURING.clear();
        STREAM_QUEUE.clear();
        synchronized (RESEND_AREAS) { RESEND_AREAS.clear(); }
        synchronized (ATLAS_JOBS) { ATLAS_JOBS.clear(); }
        // getAndSet reads and zeroes in one step, so a capture finishing meanwhile counts toward
        // the next session instead of being lost.
        long captured = CAPTURED.getAndSet(0);
        if (captured + streamed + resent + atlasSent > 0) {
            LordaTra.LOGGER.info("[LordaTra/LoD] Session : {} chunks capturés, {} diffusés, {} renvoyés, {} atlas envoyés, {} captures abandonnées.",
                    captured, streamed, resent, atlasSent, dropped);
        }
        streamed = 0; resent = 0; atlasSent = 0; dropped = 0;
    }

    /**
     * Un joueur arrive : l'état « déjà détenu » décrivait les autres clients. Il est remis à zéro ;
     * l'inventaire des clients le reconstruit et les renvois comblent le reste.
     */
    public static void onPlayerJoined(String playerName) {
        int before = HELD.values().stream().mapToInt(Set::size).sum();
        // ATLAS_SENT is cleared too, so the whole atlas can be broadcast again until client
        // inventories call markAlreadyHeld.
        HELD.clear();
        ATLAS_SENT.clear();
        LordaTra.LOGGER.info("[LordaTra/LoD] {} rejoint — état « déjà envoyé » remis à zéro ({} entrées), l'inventaire client le reconstruira.",
                playerName, before);
    }

    /** Rayon (chunks) du streaming terrain. */
    public static int streamRadius() {
        return LordaTraServerConfig.get().getLodStreamRadius();
    }

    // ── Suivi client ──────────────────────────────────────────────────────────

    private static int dimHash(ServerLevel level) {
        // String hash of the dimension id. markAlreadyHeld entries are only found if the caller
        // computed their dimHash the same way.
        return level.dimension().location().toString().hashCode();
    }

    private static Set<Long> held(int dimHash) {
        return HELD.computeIfAbsent(dimHash, k -> ConcurrentHashMap.newKeySet());
    }

    /** Marque un chunk comme détenu par les clients (inventaire). Thread quelconque. */
    public static void markAlreadyHeld(int dimHash, int cx, int cz) {
        held(dimHash).add(ChunkPos.asLong(cx, cz));
    }

    /** true si les clients ont déjà ce chunk ou vont le recevoir. */
    public static boolean clientHasOrPending(ServerLevel level, int cx, int cz) {
        Set<Long> s = HELD.get(dimHash(level));
        return s != null && s.contains(ChunkPos.asLong(cx, cz));
    }

    /** true si le serveur a un voxel (fin ou atlas) pour ce chunk. */
    public static boolean serverHasVoxel(ServerLevel level, int cx, int cz) {
        if (!VOXEL_STORE_ENABLED) return false;
        return VoxelLodStore.forDim(level).has(cx, cz) || VoxelLodStore.forDimAtlas(level).has(cx, cz);
    }

    /** Efface la trace « déjà envoyé » d'un chunk (il pourra être renvoyé). */
    public static void forgetSent(ServerLevel level, int cx, int cz) {
        int h = dimHash(level);
        long k = ChunkPos.asLong(cx, cz);
        Set<Long> s = HELD.get(h);
        if (s != null) s.remove(k);
        Set<Long> a = ATLAS_SENT.get(h);
        if (a != null) a.remove(k);
    }

    /**
     * Envoie au joueur le voxel du store (fin de préférence, sinon atlas).
     *
     * @return true si un paquet est parti
     */
    public static boolean sendVoxelFromStore(ServerLevel level, ServerPlayer player, int cx, int cz) {
        if (!VOXEL_STORE_ENABLED || player == null) return false;
        ServerVoxelColumns v = VoxelLodStore.forDim(level).get(cx, cz);
        boolean atlas = false;
        if (v == null) {
            v = VoxelLodStore.forDimAtlas(level).get(cx, cz);
            atlas = true;
        }
        if (v == null) return false;
        // A chunk is marked held only after its payload left. A failed send leaves it eligible for
        // a later retry.
        if (!send(level, player, cx, cz, v)) return false;
        long k = ChunkPos.asLong(cx, cz);
        held(dimHash(level)).add(k);
        // A chunk served from the atlas is also recorded in ATLAS_SENT, so tickAtlas skips it.
        if (atlas) ATLAS_SENT.computeIfAbsent(dimHash(level), d -> ConcurrentHashMap.newKeySet()).add(k);
        return true;
    }

    // ── Capture ───────────────────────────────────────────────────────────────

    /** Chunk chargé côté serveur : capture vers les stores s'il y manque. */
    public static void onChunkLoaded(ServerLevel level, ChunkAccess chunk) {
        if (!VOXEL_STORE_ENABLED || level == null || chunk == null) return;
        try {
            // Only chunks persisted at FULL are captured. A status lookup that throws is treated
            // as not ready.
            if (!chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL)) return;
        } catch (Throwable t) {
            return;
        }
        ChunkPos pos = chunk.getPos();
        VoxelLodStore fine = VoxelLodStore.forDim(level);
        VoxelLodStore atlas = VoxelLodStore.forDimAtlas(level);
        boolean needFine = !fine.has(pos.x, pos.z);
        boolean needAtlas = !atlas.has(pos.x, pos.z);
        if (!needFine && !needAtlas) return;
        String tag = level.dimension().location() + "|" + pos.toLong();
        // The tag is dimension id plus packed position. A repeated load event for a chunk already
        // queued or being captured adds nothing.
        if (!CAPTURING.add(tag)) return;
        // A slot is reserved first. Over the cap, the reservation and tag are undone and the
        // capture is dropped; the next load retries it, since the stores still lack it.
        if (CAPTURE_QUEUED.incrementAndGet() > CAPTURE_QUEUE_MAX) {
            CAPTURE_QUEUED.decrementAndGet();
            CAPTURING.remove(tag);
            dropped++;
            return;
        }
        // needFine and needAtlas are fixed now, but the chunk itself is read later on the capture
        // thread.
        CAPTURE_POOL.execute(() -> {
            try {
                if (needFine) {
                    ServerVoxelColumns v = capture(chunk, FINE_RES, FINE_SHELL_DEPTH, FINE_MAX_SPANS_PER_CELL, FINE_MAX_SPAN_HEIGHT);
                    if (v != null) {
                        fine.put(pos.x, pos.z, v);
                        // Only fine captures go to live streaming. Atlas captures reach clients
                        // through queueAtlasFull or the store fallback.
                        STREAM_QUEUE.add(new StreamItem(level, pos.x, pos.z));
                    }
                }
                if (needAtlas) {
                    ServerVoxelColumns a = capture(chunk, ATLAS_RES, ATLAS_SHELL_DEPTH, ATLAS_MAX_SPANS_PER_CELL, ATLAS_MAX_SPAN_HEIGHT);
                    if (a != null) atlas.put(pos.x, pos.z, a);
                }
                // This also counts chunks where both captures returned null because the chunk was
                // empty.
                CAPTURED.incrementAndGet();
            } catch (Throwable t) {
                LordaTra.LOGGER.debug("[LordaTra/LoD] Capture ({},{}) échouée : {}", pos.x, pos.z, t.toString());
            } finally {
                // The finally block frees the slot and tag even after a failure, so the chunk can
                // be captured again on a later load.
                CAPTURE_QUEUED.decrementAndGet();
                CAPTURING.remove(tag);
            }
        });
    }

    /**
     * Capture les colonnes d'un chunk. Cellule = carré de {@code 16/res} blocs, représentée par
     * sa colonne centrale. Colonne lue de haut en bas : suites de blocs identiques → spans ;
     * arrêt après {@code shellDepth} blocs solides consécutifs (le sol caché n'est pas gardé),
     * les liquides ne comptent pas dans cette profondeur. Un span dépasse au plus
     * {@code maxSpanHeight} blocs.
     *
     * @return null si le chunk est entièrement vide
     */
    private static ServerVoxelColumns capture(ChunkAccess chunk, int res, int shellDepth, int maxSpansPerCell, int maxSpanHeight) {
        LevelChunkSection[] sections = chunk.getSections();
        int minSection = chunk.getMinSection();
        int top = -1;
        // top is the highest section holding anything but air. With none, the chunk is empty and
        // null is returned.
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i] != null && !sections[i].hasOnlyAir()) { top = i; break; }
        }
        if (top < 0) return null;

        int cells = res * res;
        // With res 16, step is 1 and every column is read. With res 2, step is 8 and the sampled
        // columns sit at local 4 and 12.
        int step = 16 / res;
        int[] cellStart = new int[cells];
        int[] cellCount = new int[cells];
        // Total span room never exceeds what one LodVoxelChunkPayload accepts, whatever
        // maxSpansPerCell allows.
        int cap = Math.min(LodVoxelChunkPayload.MAX_SPANS_TOTAL, cells * maxSpansPerCell);
        int[] y0 = new int[cap], y1 = new int[cap], bid = new int[cap];
        int sp = 0;

        for (int gz = 0; gz < res; gz++) {
            for (int gx = 0; gx < res; gx++) {
                int cell = gz * res + gx;
                int lx = gx * step + step / 2;
                int lz = gz * step + step / 2;
                cellStart[cell] = sp;
                int count = 0;
                int runBid = -1, runTop = 0, runBottom = 0;
                int solidRun = 0;
                boolean stop = false;
                for (int s = top; s >= 0 && !stop; s--) {
                    LevelChunkSection sec = sections[s];
                    // An empty section closes the current run and resets solidRun, so the shell
                    // depth restarts below open air.
                    if (sec == null || sec.hasOnlyAir()) {
                        // Section vide : ferme la suite en cours.
                        if (runBid >= 0) {
                            // Once total room or the per-cell limit is used up, this cell stops.
                            // Spans already written are kept.
                            if (sp >= cap || count >= maxSpansPerCell) { stop = true; break; }
                            y0[sp] = runBottom; y1[sp] = runTop; bid[sp] = runBid; sp++; count++;
                            runBid = -1;
                        }
                        solidRun = 0;
                        continue;
                    }
                    // World Y of the section's lowest layer. For example, minSection -4 and s 0
                    // give -64.
                    int baseY = (minSection + s) << 4;
                    for (int ly = 15; ly >= 0; ly--) {
                        BlockState st = sec.getBlockState(lx, ly, lz);
                        int y = baseY + ly;
                        if (st.isAir()) {
                            if (runBid >= 0) {
                                if (sp >= cap || count >= maxSpansPerCell) { stop = true; break; }
                                y0[sp] = runBottom; y1[sp] = runTop; bid[sp] = runBid; sp++; count++;
                                runBid = -1;
                            }
                            solidRun = 0;
                            continue;
                        }
                        Block b = st.getBlock();
                        int id = BuiltInRegistries.BLOCK.getId(b);
                        // A run grows downward while the block stays the same and the height limit
                        // allows it. With a limit of 8, a run topped at 71 extends to 64 (71-64=7
                        // < 8), and 63 starts a new span.
                        if (id == runBid && runTop - y < maxSpanHeight) {
                            runBottom = y;
                        } else {
                            if (runBid >= 0) {
                                if (sp >= cap || count >= maxSpansPerCell) { stop = true; break; }
                                y0[sp] = runBottom; y1[sp] = runTop; bid[sp] = runBid; sp++; count++;
                            }
                            runBid = id; runTop = y; runBottom = y;
                        }
                        // Water and lava neither count toward nor reset shellDepth, so liquid
                        // columns are kept down to what lies beneath them.
                        if (b != Blocks.WATER && b != Blocks.LAVA) {
                            // The run in progress is not lost here; it is flushed after the
                            // section loop if room remains.
                            if (++solidRun >= shellDepth) { stop = true; break; }
                        }
                    }
                }
                // A last run that no longer fits is silently dropped.
                if (runBid >= 0 && sp < cap && count < maxSpansPerCell) {
                    y0[sp] = runBottom; y1[sp] = runTop; bid[sp] = runBid; sp++; count++;
                }
                cellCount[cell] = count;
            }
        }
        // Arrays are trimmed to sp, the number of spans actually written.
        return new ServerVoxelColumns(res, cellStart, cellCount,
                Arrays.copyOf(y0, sp), Arrays.copyOf(y1, sp), Arrays.copyOf(bid, sp));
    }

    // ── Envoi ─────────────────────────────────────────────────────────────────

    private static boolean send(ServerLevel level, ServerPlayer player, int cx, int cz, ServerVoxelColumns v) {
        try {
            // A failure is logged and reported as false, so the other recipients in the same loop
            // are still tried.
            PacketDistributor.sendToPlayer(player, new LodVoxelChunkPayload(
                    level.dimension().location(), cx, cz, v.res(),
                    v.cellStart(), v.cellCount(), v.spanY0(), v.spanY1(), v.spanBlockId()));
            return true;
        } catch (Throwable t) {
            LordaTra.LOGGER.debug("[LordaTra/LoD] Envoi voxel ({},{}) à {} échoué : {}",
                    cx, cz, player.getGameProfile().getName(), t.toString());
            return false;
        }
    }

    /** Joueurs de la dimension à moins de {@code radius} chunks (Chebyshev) du chunk. */
    private static List<ServerPlayer> playersInRange(ServerLevel level, int cx, int cz, int radius) {
        List<ServerPlayer> out = new ArrayList<>(2);
        for (ServerPlayer p : level.players()) {
            ChunkPos pp = p.chunkPosition();
            // Chebyshev distance: the range is a square of side 2*radius+1 chunks.
            if (Math.max(Math.abs(pp.x - cx), Math.abs(pp.z - cz)) <= radius) out.add(p);
        }
        return out;
    }

    // ── Resend ────────────────────────────────────────────────────────────────

    /** Met en file le renvoi, depuis le store, des chunks d'une zone (anneaux du centre vers l'extérieur). */
    public static void queueResendLoadedVoxel(ServerLevel level, int cx, int cz, int radius) {
        if (!VOXEL_STORE_ENABLED || level == null) return;
        synchronized (RESEND_AREAS) {
            // Une zone de même centre (à 8 chunks près) remplace la précédente.
            RESEND_AREAS.removeIf(a -> a.level == level
                    && Math.max(Math.abs(a.cx - cx), Math.abs(a.cz - cz)) <= 8);
            // A negative radius is clamped to 0, which means only the centre chunk.
            RESEND_AREAS.addLast(new ResendArea(level, cx, cz, Math.max(0, radius)));
        }
    }

    /** Traite la file de diffusion des captures fraîches puis les zones de renvoi (thread serveur). */
    public static void tickResend() {
        // With the pipeline disabled, fresh captures are discarded, but resend areas are left in
        // place.
        if (!VOXEL_STORE_ENABLED) { STREAM_QUEUE.clear(); return; }
        int radius = streamRadius();

        // 1) Captures fraîches : tout joueur à portée les reçoit (donnée nouvelle pour tous).
        int budget = STREAM_PER_TICK;
        StreamItem item;
        while (budget > 0 && (item = STREAM_QUEUE.poll()) != null) {
            List<ServerPlayer> targets = playersInRange(item.level(), item.cx(), item.cz(), radius);
            // An item with nobody in range, or missing from the store, is dropped without using
            // budget and is not re-queued. It can still reach clients later through a resend area.
            if (targets.isEmpty()) continue;
            ServerVoxelColumns v = VoxelLodStore.forDim(item.level()).get(item.cx(), item.cz());
            if (v == null) continue;
            boolean any = false;
            for (ServerPlayer p : targets) any |= send(item.level(), p, item.cx(), item.cz(), v);
            if (any) {
                held(dimHash(item.level())).add(ChunkPos.asLong(item.cx(), item.cz()));
                streamed++;
            }
            budget--;
        }

        // 2) Zones de renvoi.
        int checks = RESEND_CHECKS_PER_TICK;
        int sends = RESEND_SENDS_PER_TICK;
        synchronized (RESEND_AREAS) {
            // checks bound how many chunks are examined and sends bound how many are sent per
            // tick. The loop stops when either runs out.
            while (checks > 0 && sends > 0 && !RESEND_AREAS.isEmpty()) {
                ResendArea a = RESEND_AREAS.peekFirst();
                if (a.ring > a.radius) { RESEND_AREAS.pollFirst(); continue; }
                int[] off = ringOffset(a.ring, a.idx);
                a.idx++;
                // The cursor moves before any skip, so a skipped chunk is not revisited by this
                // area.
                if (a.idx >= ringLength(a.ring)) { a.idx = 0; a.ring++; }
                checks--;
                int cx = a.cx + off[0], cz = a.cz + off[1];
                if (clientHasOrPending(a.level, cx, cz)) continue;
                if (!serverHasVoxel(a.level, cx, cz)) continue;
                // Targets use the larger of the area radius and the stream radius.
                List<ServerPlayer> targets = playersInRange(a.level, cx, cz, Math.max(a.radius, radius));
                if (targets.isEmpty()) continue;
                boolean any = false;
                for (ServerPlayer p : targets) any |= sendVoxelFromStore(a.level, p, cx, cz);
                if (any) { resent++; sends--; }
            }
        }
    }

    /**
     * Ring r has 8r cells, for example 8 for r=1 and 16 for r=2. Ring 0 is the centre alone.
     */
    private static int ringLength(int r) { return r == 0 ? 1 : 8 * r; }

    /** Offset du {@code i}-ème chunk de l'anneau {@code r} (parcours du périmètre). */
    private static int[] ringOffset(int r, int i) {
        // The walk covers four sides of 2r cells each. For r=1, i=0..7 gives (-1,-1), (0,-1),
        // (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0).
        if (r <= 0) return new int[]{0, 0};
        int side = 2 * r;
        int seg = Math.min(3, i / side), off = i % side;
        return switch (seg) {
            case 0 -> new int[]{-r + off, -r};
            case 1 -> new int[]{r, -r + off};
            case 2 -> new int[]{r - off, r};
            default -> new int[]{-r, r - off};
        };
    }

    // ── Atlas ─────────────────────────────────────────────────────────────────

    /** Met en file la diffusion de tout l'atlas de la dimension, du plus proche au plus loin de (cx, cz). */
    public static void queueAtlasFull(ServerLevel level, int cx, int cz) {
        if (!VOXEL_STORE_ENABLED || level == null) return;
        VoxelLodStore atlas = VoxelLodStore.forDimAtlas(level);
        List<Long> keys = atlas.allKeys();
        if (keys.isEmpty()) return;
        // Squared distance is computed in long, so large coordinates cannot overflow the sort key.
        keys.sort(Comparator.comparingLong(k -> {
            ChunkPos p = new ChunkPos(k);
            long dx = p.x - cx, dz = p.z - cz;
            return dx * dx + dz * dz;
        }));
        long[] arr = new long[keys.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = keys.get(i);
        synchronized (ATLAS_JOBS) {
            // One job per level: a new request replaces the old one and restarts from the nearest
            // chunk.
            ATLAS_JOBS.removeIf(j -> j.level == level);
            ATLAS_JOBS.addLast(new AtlasJob(level, arr));
        }
        LordaTra.LOGGER.info("[LordaTra/LoD] Atlas {} : {} chunks mis en file de diffusion autour de ({},{}).",
                level.dimension().location(), arr.length, cx, cz);
    }

    /** Backlog atlas : diffuse les entrées en file, et réécrit périodiquement les index des stores. */
    public static void tickAtlas(MinecraftServer server) {
        // The store flush runs even while the pipeline is disabled.
        if (server.getTickCount() % FLUSH_EVERY_TICKS == 0) {
            VoxelLodStore.flushAll();
        }
        if (!VOXEL_STORE_ENABLED) return;
        int budget = ATLAS_SENDS_PER_TICK;
        synchronized (ATLAS_JOBS) {
            Iterator<AtlasJob> it = ATLAS_JOBS.iterator();
            while (it.hasNext() && budget > 0) {
                AtlasJob job = it.next();
                List<ServerPlayer> players = job.level.players();
                // A job for a level with no players is dropped entirely, not paused.
                if (players.isEmpty()) { it.remove(); continue; }
                int h = dimHash(job.level);
                Set<Long> sentSet = ATLAS_SENT.computeIfAbsent(h, d -> ConcurrentHashMap.newKeySet());
                VoxelLodStore atlas = VoxelLodStore.forDimAtlas(job.level);
                while (budget > 0 && job.next < job.keys.length) {
                    long k = job.keys[job.next++];
                    // Chunks already sent or held are skipped without using budget.
                    if (sentSet.contains(k) || held(h).contains(k)) continue;
                    ChunkPos p = new ChunkPos(k);
                    ServerVoxelColumns v = atlas.get(p.x, p.z);
                    if (v == null) continue;
                    boolean any = false;
                    // Atlas broadcast goes to every player in the dimension, with no range limit.
                    for (ServerPlayer pl : players) any |= send(job.level, pl, p.x, p.z, v);
                    if (any) { sentSet.add(k); atlasSent++; }
                    // Budget is used per attempted chunk, even when every send failed.
                    budget--;
                }
                if (job.next >= job.keys.length) {
                    it.remove();
                    LordaTra.LOGGER.debug("[LordaTra/LoD] Diffusion atlas {} terminée.", job.level.dimension().location());
                }
            }
        }
    }
}
