package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Pr\u00e9g\u00e9n\u00e9ration de fond par anneaux : traite les chunks des RINGS CONCENTRIQUES autour du
 * spawn (anneau 0 = spawn, puis 1 tour, 2 tours, ...) dans un ordre canonique (sens horaire, par
 * index de position). Le curseur (rayon, index) persiste dans la config \u2192 la progression
 * SURVIT AUX RED\u00c9MARRAGES.
 *
 * <p>Les anneaux autour des joueurs sont servis en priorit\u00e9 ; le fond autour du spawn ne tourne
 * que quand aucun joueur n'est dans la dimension.
 *
 * <p>Le budget par tick d\u00e9pend du MSPT (et de la soupape de pression en mode distribu\u00e9) ; \u00e0
 * budget 0, le fond se met EN PAUSE.
 */
public final class BackgroundPregenerator {

    /**
     * Only lastBudget, inFlight and loggedFinished are built for cross-thread access. The cursor
     * and spiral fields are plain fields with no locking.
     */
    private static final BackgroundPregenerator INSTANCE = new BackgroundPregenerator();

    public static BackgroundPregenerator getInstance() {
        return INSTANCE;
    }

    private BackgroundPregenerator() {
    }

    // ---- Courbe \u00e9lastique bas\u00e9e sur la PRESSION (MSPT), pas le TPS plafonn\u00e9 \u00e0 20 ----
    //
    // Mode local :
    //   MSPT \u2264 56ms   \u21d2 budget MAX
    //   MSPT \u2265 100ms  \u21d2 budget 0 (pause)
    //   entre les deux \u21d2 interpolation lin\u00e9aire
    private static final int MAX_PER_TICK_ACTIVE = 4;
    private static final int LOCAL_PER_TICK_IDLE = 4;
    private static final int LOD_FILL_PER_TICK = 1;
    private static final int TICK_PERIOD = 2;
    /**
     * Caps how many chunks each spiral may skip per tick. A long run of already generated or
     * refused chunks costs at most 4096 lookups per tick in each of the two loops.
     */
    private static final int SKIP_BURST = 4096;
    /** P\u00e9riode du passage de comblement local. */
    private static final int LOCAL_FILL_EVERY = 5;
    /** Cache \u00e9lastique autour des JOUEURS : rayon max en chunks. */
    private static final int PLAYER_FILL_RADIUS_CHUNKS = 256;
    /** Recentre la spirale d'un joueur s'il a boug\u00e9 de plus de N chunks depuis le dernier centre. */
    private static final int PLAYER_RECENTER_CHUNKS = 8;

    /** Ticket pos\u00e9 sur un chunk pour en lancer la g\u00e9n\u00e9ration locale. */
    private static final net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos> PREGEN_TICKET =
            net.minecraft.server.level.TicketType.create("lordatra_pregen", java.util.Comparator.comparingLong(net.minecraft.world.level.ChunkPos::toLong), 200);
    /** Plafond de g\u00e9n\u00e9rations locales en vol. */
    private static final int MAX_INFLIGHT = 4;
    /** Nouveaux chunks async lanc\u00e9s par tick en mode local (plafond). */
    private static final int LAUNCH_PER_TICK = 2;
    /** Abandon du suivi d'un chunk local en vol au-del\u00e0 de ce d\u00e9lai (ms). */
    private static final long INFLIGHT_STUCK_MS = 15000L;
    /** Budget r\u00e9el du dernier tick actif (diagnostic). */
    private volatile int lastBudget = 0;
    /** Journaux de fin une fois par dimension. */
    private final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>> loggedFinished = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Chunks en vol pour la g\u00e9n\u00e9ration LOCALE asynchrone (dimension, chunk) \u2192 instant de soumission (ms). */
    private final java.util.concurrent.ConcurrentHashMap<java.util.Map.Entry<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, Long>, Long> inFlight = new java.util.concurrent.ConcurrentHashMap<>();

    // ---- \u00c9tat des anneaux (dimension courante) ----
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> currentDim =
            net.minecraft.world.level.Level.OVERWORLD;
    /**
     * ring and ringIndex are restored from the config on the first active tick of a dimension and
     * written back after each background pass. ringIndex stays within 0..ringLength(ring)-1.
     */
    private int ring = 0;
    private int ringIndex = 0;
    /**
     * The spawn chunk is recomputed whenever initialized is false.
     */
    private int spawnCx = 0;
    private int spawnCz = 0;
    private boolean initialized = false;
    private boolean finishedDim = false;

    // ---- \u00c9tat de la spirale autour des JOUEURS ----
    private int pCx = 0;          // centre courant de la spirale joueur
    private int pCz = 0;
    private int pRing = 0;         // anneau courant \u00e9tendu autour du joueur
    private int pRingIndex = 0;    // index le long de l'anneau courant
    private boolean pCenterSet = false; // centre initialis\u00e9 pour le joueur courant

    private int tickCounter = 0;
    /** Compteur pour le passage p\u00e9riodique de comblement local. */
    private int localFillCounter = 0;
    private long submittedTotal = 0;
    private long lastLogAt = 0L;

    /**
     * R\u00e9initialise la progression en m\u00e9moire : curseurs, compteurs, chunks en vol et journaux de fin.
     */
    public void reset() {
        // Because initialized becomes false, the next tick reloads ring and ringIndex from the
        // config, so these zeros only last until then. The persisted cursor, currentDim,
        // tickCounter and lastLogAt are left as they are.
        initialized = false;
        finishedDim = false;
        ring = 0;
        ringIndex = 0;
        pCenterSet = false;
        pRing = 0;
        pRingIndex = 0;
        submittedTotal = 0;
        // This only drops the tracking. Tickets already placed on chunks stay with the chunk
        // source.
        inFlight.clear();
        loggedFinished.clear();
    }

    /** Point d'entr\u00e9e serveur ; ne travaille qu'un tick sur TICK_PERIOD. */
    public void tick(net.minecraft.server.MinecraftServer server) {
        if (server == null) return;
        LordaTraServerConfig cfg = LordaTraServerConfig.get();
        if (!cfg.isBackgroundPregenEnabled()) return;
        // Work happens only on every second call. When the counter wraps past Integer.MAX_VALUE, %
        // still yields 0 or -1, so the cadence holds.
        if (++tickCounter % TICK_PERIOD != 0) return;

        // 1) Collecte les g\u00e9n\u00e9rations locales async termin\u00e9es (chunk charg\u00e9 en RAM \u2192 sorti des in-flight).
        if (!inFlight.isEmpty()) {
            long nowMs = System.currentTimeMillis();
            // An entry leaves the map once its chunk is loaded as a full chunk, or after 15 s,
            // whichever comes first. Each removal frees one slot of the local budget below.
            inFlight.entrySet().removeIf(e -> {
                if (nowMs - e.getValue() > INFLIGHT_STUCK_MS) return true; // bloqu\u00e9 trop longtemps
                try {
                    net.minecraft.server.level.ServerLevel chunkLevel = server.getLevel(e.getKey().getKey()); // dimension du chunk
                    // A missing dimension or an exception keeps the entry, so only the 15 s
                    // timeout removes it.
                    if (chunkLevel == null) return false;
                    var p = new net.minecraft.world.level.ChunkPos(e.getKey().getValue());
                    // getChunkNow only returns full chunks already in memory and never triggers
                    // loading or generation.
                    return chunkLevel.getChunkSource().getChunkNow(p.x, p.z) != null;
                } catch (Throwable t) { return false; }
            });
        }

        // 2) Budget : distribu\u00e9 si l'option est active ET des workers sont pr\u00e9sents, sinon local.
        boolean distribActive = LordaTraServerConfig.get().isDistributionEnabled() && hasWorkers();
        int budget;
        // The distributed test is evaluated again in computeBudget and generateChunk, so workers
        // joining or leaving mid-tick can change the mode between calls.
        if (distribActive) {
            // Budget \u00e9lastique selon le MSPT (0 si la soupape de pression est ouverte).
            budget = computeBudget(server);
        } else {
            // Mode local : budget MSPT moins les g\u00e9n\u00e9rations encore en vol, plafonn\u00e9 \u00e0 LAUNCH_PER_TICK.
            budget = Math.min(Math.max(0, computeBudget(server) - inFlight.size()), LAUNCH_PER_TICK);
        }
        // On a paused tick nothing is advanced or persisted. lastBudget is set to 0 only when the
        // 30 s diagnostic fires.
        if (budget <= 0) {
            // Diagnostic throttl\u00e9 30 s : MSPT courant \u2192 pourquoi le fond ne tourne pas.
            long dnow = System.currentTimeMillis();
            if (dnow - lastLogAt > 30_000L) {
                lastLogAt = dnow;
                // -1 in the log means the MSPT read threw.
                double m; try { m = PressureMonitor.currentMspt(); } catch (Throwable t) { m = -1; }
                boolean hp; try { hp = PressureMonitor.isPressureHigh(); } catch (Throwable t) { hp = false; }
                lastBudget = 0;
                LordaTra.LOGGER.debug("[LordaTra/Pregen] EN PAUSE (budget=0) : mspt={}ms soupape={} enVol={} distrib={}.",
                        String.format("%.1f", m), hp, inFlight.size(), distribActive);
            }
            return;
        }

        ServerLevel level = server.getLevel(currentDim);
        // A missing level moves on to the next dimension. Once the End is current it stays
        // current, so this check repeats on each active tick.
        if (level == null) { advanceDimension(); return; }

        int radiusChunks = cfg.getBackgroundPregenRadiusChunks(currentDim);
        // A radius of 0 or less turns off the background pass for that dimension.
        if (radiusChunks <= 0) { advanceDimension(); return; }

        // On the first active tick in a dimension, the cursor comes from the config, so progress
        // resumes after a restart.
        if (!initialized) {
            try {
                BlockPos spawn = level.getSharedSpawnPos();
                // >> 4 floors to the chunk: block -1 is chunk -1 and block 17 is chunk 1.
                spawnCx = spawn.getX() >> 4;
                spawnCz = spawn.getZ() >> 4;
            } catch (Throwable t) { spawnCx = 0; spawnCz = 0; }
            ring = cfg.getBackgroundPregenRing(currentDim);
            ringIndex = cfg.getBackgroundPregenRingIndex(currentDim);
            initialized = true;
            finishedDim = false;
        }

        // 1) Anneaux autour du joueur, AVANT le fond circulaire : dans la dimension du curseur, ou sinon dans
        //    celle d'un joueur (le curseur a pu passer \u00e0 la dimension suivante).
        //    Le fond circulaire ne tourne QUE quand AUCUN joueur n'est dans la dimension.
        ServerLevel playerLevel = level;
        // Player work goes to the cursor's dimension if it has players, otherwise to the first
        // level that has any. A single player spiral keeps its center across levels and players,
        // and restarts only when the new target is more than 8 chunks away on an axis.
        if (level.players().isEmpty()) {
            for (ServerLevel l : server.getAllLevels()) {
                if (!l.players().isEmpty()) { playerLevel = l; break; }
            }
        }
        // Player rings spend the budget first; the background only gets what is left.
        int used = pregenAroundFirstPlayer(playerLevel, budget);
        budget -= used;
        // 2) FOND CIRCULAIRE en anneaux autour du spawn.
        boolean playerHere = false;
        try { playerHere = !level.players().isEmpty(); } catch (Throwable ignored) {}
        // The background runs only when the cursor's own dimension has no players, even if the
        // player work above used another level.
        if (playerHere) return;

        int submitted = 0;
        // Garde-fou : borne le nombre de chunks saut\u00e9s (d\u00e9j\u00e0 g\u00e9n\u00e9r\u00e9s ou refus\u00e9s) par tick.
        int skipGuard = 0;
        while (submitted < budget && skipGuard < SKIP_BURST) {
            // Rings are square (Chebyshev distance), so radius R covers (2R+1)² chunks; for
            // example R = 10 gives 441.
            if (ring > radiusChunks) { finishedDim = true; break; }

            ChunkPos pos = chunkAtSpiral(ring, ringIndex);
            // The cursor moves past pos before the attempt, so a refused chunk is not revisited by
            // this spiral.
            advanceCursor(ring);

            // Only loaded chunks are seen here. A chunk stored on disk but not loaded goes on to
            // generateChunk.
            if (isAlreadyGenerated(level, pos)) { skipGuard++; continue; }

            boolean ok = generateChunk(level, pos);
            if (ok) { submitted++; submittedTotal++; }
            else skipGuard++; // chunk refus\u00e9/in-flight : on avance
        }

        // Persiste le curseur (survit au red\u00e9marrage) ; la config est sauvegard\u00e9e au plus toutes les 30 s ci-dessous.
        cfg.setBackgroundPregenCursor(currentDim, ring, ringIndex);

        // Completion is logged once per dimension until reset. advanceDimension clears initialized
        // so the next dimension loads its own cursor.
        if (finishedDim) {
            if (loggedFinished.add(currentDim)) {
                LordaTra.LOGGER.info("[LordaTra/Pregen] Dimension {} enti\u00e8rement pr\u00e9g\u00e9n\u00e9r\u00e9e (rayon {} chunks).", currentDim.location(), radiusChunks);
            }
            advanceDimension();
        }

        // The save shares lastLogAt with the pause diagnostic, so a pause log can push the next
        // save back by up to 30 s.
        long now = System.currentTimeMillis();
        if (now - lastLogAt > 30_000L) {
            lastLogAt = now;
            cfg.save(); // flush du curseur dans la config
            // This records the budget left after player work, not the full tick budget.
            lastBudget = budget; // budget du dernier tick actif (diagnostic)
            LordaTra.LOGGER.debug("[LordaTra/Pregen] Fond : dim={} anneau={}/{} soumis_total={} (budget/tick={}).",
                    currentDim.location(), ring, radiusChunks, submittedTotal, budget);
        }
    }

    /**
     * Budget adaptatif du fond, bas\u00e9 sur le MSPT :
     *  - DISTRIBU\u00c9 : 0 si la soupape de pression est ouverte ; 4 jusqu'\u00e0 54ms, 1 d\u00e8s 68ms,
     *    interpolation lin\u00e9aire entre les deux ;
     *  - LOCAL : 4 jusqu'\u00e0 56ms, 0 d\u00e8s 100ms, interpolation lin\u00e9aire entre les deux.
     */
    private int computeBudget(net.minecraft.server.MinecraftServer server) {
        // Distributed curve: MSPT 61 gives t = 0.5 and round(2.5) = 3. It never drops below 1
        // unless the pressure valve is open.
        if (LordaTraServerConfig.get().isDistributionEnabled() && hasWorkers()) {
            try { if (PressureMonitor.isPressureHigh()) return 0; } catch (Throwable ignored) {}
            double mspt;
            // A failed MSPT read counts as 50 ms, which means full budget.
            try { mspt = PressureMonitor.currentMspt(); } catch (Throwable t) { mspt = 50.0; }
            if (mspt <= 54.0) return 4;
            if (mspt >= 68.0) return 1;
            double t = (68.0 - mspt) / 14.0;   // 1..0 sur 54..68
            return Math.max(1, (int) Math.round(1.0 + t * 3.0));
        }
        // LOCAL (pas de distribu\u00e9).
        double mspt;
        try { mspt = PressureMonitor.currentMspt(); } catch (Throwable t) { mspt = 50.0; }
        final double MSPT_FULL = 56.0;
        final double MSPT_ZERO = 100.0;
        if (mspt <= MSPT_FULL) return MAX_PER_TICK_ACTIVE;
        if (mspt >= MSPT_ZERO) return 0;
        // Local curve: MSPT 78 gives t = 0.5, so 2. The max(1, …) keeps at least 1 below 100 ms;
        // for example 95 gives round(0.45) = 0, raised to 1.
        double t = (MSPT_ZERO - mspt) / (MSPT_ZERO - MSPT_FULL);
        return Math.max(1, (int) Math.round(t * MAX_PER_TICK_ACTIVE));
    }

    /** Vrai si au moins un worker est enregistr\u00e9. */
    private boolean hasWorkers() {
        try {
            ServerOrchestratorManager o = ServerOrchestratorManager.getInstance();
            // Any failure while reaching the registry counts as no workers, which selects local
            // generation.
            return o != null && o.getWorkerRegistry().workerCount() > 0;
        } catch (Throwable t) { return false; }
    }

    /**
     * G\u00e9n\u00e8re UN chunk selon le mode :
     *  - distribution activ\u00e9e ET workers pr\u00e9sents \u2192 soumission au distribu\u00e9,
     *  - SINON \u2192 g\u00e9n\u00e9ration LOCALE async (PREGEN_TICKET).
     */
    private boolean generateChunk(ServerLevel level, ChunkPos pos) {
        if (LordaTraServerConfig.get().isDistributionEnabled() && hasWorkers()) {
            // Returns false when the chunk is already cached or the request cannot be built; the
            // caller counts that as a skip.
            return ChunkPreloader.getInstance().submitChunkAt(level, level.dimension(), pos, true);
        }
        return generateChunkLocalAsync(level, pos);
    }

    /**
     * G\u00e9n\u00e8re un chunk LOCALEMENT de fa\u00e7on ASYNCHRONE : pose un PREGEN_TICKET et suit le chunk comme
     * \u00ab en vol \u00bb jusqu'\u00e0 ce qu'il soit charg\u00e9 ou que le d\u00e9lai INFLIGHT_STUCK_MS soit d\u00e9pass\u00e9.
     */
    private boolean generateChunkLocalAsync(ServerLevel level, ChunkPos pos) {
        // The key pairs the dimension with the packed chunk long, so the same coordinates in two
        // dimensions are tracked separately.
        var ckey = java.util.Map.entry(level.dimension(), pos.toLong());
        // D\u00e9j\u00e0 en vol : rien \u00e0 faire.
        if (inFlight.containsKey(ckey)) return false;
        try {
            // Ticket distance 0 sur le chunk : la cha\u00eene vanilla le g\u00e9n\u00e8re.
            level.getChunkSource().addRegionTicket(PREGEN_TICKET, pos, 0, pos);
            // The chunk is marked in flight only after the ticket is placed. The timestamp drives
            // the 15 s timeout in tick.
            inFlight.put(ckey, System.currentTimeMillis());
            return true;
        } catch (Throwable t) {
            inFlight.remove(ckey);
            LordaTra.LOGGER.debug("[LordaTra/Pregen] g\u00e9n\u00e9ration async ({},{}) \u00e9chou\u00e9e: {}", pos.x, pos.z, t.toString());
            return false;
        }
    }

    // ==================== Primitives d'anneaux (canoniques) ====================

    private static int ringLength(int r) {
        // Ring r has 8r chunks (4 sides of 2r each), and ring 0 is only the center; for example,
        // ring 3 has 24.
        return (r == 0) ? 1 : 8 * r;
    }

    private void advanceCursor(int r) {
        // Incr\u00e9mente l'index ; passe \u00e0 l'anneau suivant en fin d'anneau.
        ringIndex++;
        if (ringIndex >= ringLength(r)) {
            ringIndex = 0;
            ring++;
        }
    }

    /** Chunk de l'anneau {@code r} \u00e0 la position {@code i} (spirale sens horaire depuis le coin nord-ouest). */
    private ChunkPos chunkAtSpiral(int r, int i) {
        // For r = 1 the offsets are (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0).
        // Each side takes 2r steps starting where the previous one ended, so no chunk repeats.
        // North is negative z.
        if (r == 0) return new ChunkPos(spawnCx, spawnCz);
        int side = 2 * r;
        int dx;
        int dz;
        if (i < side) {              // c\u00f4t\u00e9 nord : vers l'est
            dx = -r + i;  dz = -r;
        } else if (i < 2 * side) {   // c\u00f4t\u00e9 est : vers le sud
            dx = r;       dz = -r + (i - side);
        } else if (i < 3 * side) {   // c\u00f4t\u00e9 sud : vers l'ouest
            dx = r - (i - 2 * side);  dz = r;
        } else {                     // c\u00f4t\u00e9 ouest : vers le nord
            dx = -r;      dz = r - (i - 3 * side);
        }
        return new ChunkPos(spawnCx + dx, spawnCz + dz);
    }

    // ==================== Anneaux autour des joueurs ====================

    /**
     * Anticipe LES ANNEAUX SUIVANTS autour du premier joueur de la dimension, r\u00e9utilisant la m\u00eame
     * primitive de spirale que le fond (anneau 0 = joueur, puis tours concentriques sens horaire).
     * Le rayon max de la spirale joueur {@code PLAYER_FILL_RADIUS_CHUNKS} BORNE la zone trait\u00e9e.
     */
    private int pregenAroundFirstPlayer(ServerLevel level, int budget) {
        if (budget <= 0) return 0;
        ServerPlayer target = null;
        try {
            for (ServerPlayer pl : level.players()) { target = pl; break; }
        } catch (Throwable ignored) {}
        if (target == null) return 0;

        int cx = target.blockPosition().getX() >> 4;
        int cz = target.blockPosition().getZ() >> 4;
        // (R\u00e9)initialise la spirale au premier passage OU si le joueur a trop boug\u00e9.
        if (!pCenterSet || Math.abs(cx - pCx) > PLAYER_RECENTER_CHUNKS || Math.abs(cz - pCz) > PLAYER_RECENTER_CHUNKS) {
            // Recentering restarts at ring 0 of the new center. Chunks already done near the old
            // center are rescanned and skipped by isAlreadyGenerated.
            pCx = cx; pCz = cz; pRing = 0; pRingIndex = 0; pCenterSet = true;
        }

        int submitted = 0;
        int scanGuard = 0;
        // Past ring 256 the spiral stops until the target moves more than 8 chunks on an axis.
        // These submissions also count toward submittedTotal.
        while (submitted < budget && scanGuard < SKIP_BURST && pRing <= PLAYER_FILL_RADIUS_CHUNKS) {
            ChunkPos pos = chunkAtSpiralAround(pCx, pCz, pRing, pRingIndex);
            pRingIndex++;
            if (pRingIndex >= ringLength(pRing)) { pRingIndex = 0; pRing++; }

            if (isAlreadyGenerated(level, pos)) { scanGuard++; continue; }
            if (generateChunk(level, pos)) { submitted++; submittedTotal++; }
            else scanGuard++; // refus\u00e9/in-flight : on avance
        }
        return submitted;
    }

    /** Chunk de l'anneau {@code r} centr\u00e9 sur ({@code cx},{@code cz}) \u00e0 la position {@code i}. */
    private static ChunkPos chunkAtSpiralAround(int cx, int cz, int r, int i) {
        if (r == 0) return new ChunkPos(cx, cz);
        int side = 2 * r;
        int dx;
        int dz;
        if (i < side) {
            dx = -r + i;  dz = -r;
        } else if (i < 2 * side) {
            dx = r;       dz = -r + (i - side);
        } else if (i < 3 * side) {
            dx = r - (i - 2 * side);  dz = r;
        } else {
            dx = -r;      dz = r - (i - 3 * side);
        }
        return new ChunkPos(cx + dx, cz + dz);
    }

    /** Vrai si le chunk est charg\u00e9 et d\u00e9j\u00e0 r\u00e9ellement g\u00e9n\u00e9r\u00e9 (statut \u2265 NOISE). */
    private boolean isAlreadyGenerated(ServerLevel level, ChunkPos pos) {
        try {
            ChunkAccess c = level.getChunkSource().getChunkNow(pos.x, pos.z);
            // NOISE or any later persisted status counts as generated.
            return c != null && c.getPersistedStatus().isOrAfter(ChunkStatus.NOISE);
        } catch (Throwable t) {
            return false;
        }
    }

    private void advanceDimension() {
        initialized = false;
        finishedDim = false;
        // The order is Overworld, then Nether, then End; other dimensions are never visited.
        if (currentDim.equals(Level.OVERWORLD)) currentDim = Level.NETHER;
        else if (currentDim.equals(Level.NETHER)) currentDim = Level.END;
        // Apr\u00e8s l'End, on reste sur l'End.
    }

    /** Ligne d'\u00e9tat de la progression. */
    public String statusLine() {
        try {
            int max = LordaTraServerConfig.get().getBackgroundPregenRadiusChunks(currentDim);
            return String.format("%s anneau %d/%d | soumis %d | en vol %d | budget/tick %d",
                    currentDim.location().getPath(), ring, max, submittedTotal, inFlight.size(), lastBudget);
        } catch (Throwable t) {
            return "n/a";
        }
    }
}
