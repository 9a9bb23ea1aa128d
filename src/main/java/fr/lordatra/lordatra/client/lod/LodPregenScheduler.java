package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.ClientChunkWorker;
import fr.lordatra.lordatra.client.LordaTraConfig;
import fr.lordatra.lordatra.network.handler.ClientPayloadHandler;
import fr.lordatra.lordatra.network.payload.ChunkTaskPayload;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-side LOD pre-generation scheduler. Client ticks scan square rings of chunks around the
 * player. Missing chunks go to a low-priority pool, and results come back through a queue that is
 * drained on the client tick. All cursor and counter state is static and touched only from the
 * tick, except the atomic counter and the queues.
 */
public final class LodPregenScheduler {

    /** Résolution de pré-génération maximale (chunks proches du joueur). */
    private static final int PREGEN_RES = 16;

    /** Saut (en chunks, distance de Chebyshev) entre deux scans au-delà duquel l'anneau de
     *  pré-génération repart à l'anneau 1. */
    private static final int RESET_JUMP_CHUNKS = 48;

    /** Rayon (en chunks autour du joueur) du balayage prioritaire, effectué AVANT l'anneau
     *  périphérique. */
    private static final int NEAR_PRIORITY_RADIUS = 48;

    /**
     * At most 10 submissions per tick, and never more than 16 tasks pending at once. The near
     * sweep may use at most 6 of the 10 submissions.
     */
    private static final int SUBMIT_PER_TICK = 10;
    private static final int MAX_IN_FLIGHT = 16;
    /** Période en ticks clients du scan d'anneau. */
    private static final int SCAN_PERIOD_TICKS = 3;

    private LodPregenScheduler() {}

    /** Recette LOD reçue du serveur — relue à chaque tick (volatile). */
    private static volatile ChunkTaskPayload recipe;

    /** Pool daemon basse priorité partagé (lazy, créé à la 1re soumission). */
    private static volatile ExecutorService executor;

    /**
     * Incremented on the tick thread before a task is queued and decremented by the worker in a
     * finally block. This keeps the in-flight cap honest even when a worker throws.
     */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    private static final ConcurrentLinkedQueue<long[]> RESULTS = new ConcurrentLinkedQueue<>();

    // --- Curseur d'anneau carré ---
    private static int tickCounter = 0;
    private static int ringRadius = 1;     // distance de Chebyshev actuelle de l'anneau balayé
    private static final int[] ringCursors = new int[2]; // position du curseur dans l'anneau, une par famille de scan
    private static final int CUR_NEAR = 0;  // curseur proche (priorité) — voir NEAR_PRIORITY_RADIUS
    private static final int CUR_FAR  = 1;  // curseur de l'anneau périphérique expansif
    /** Compteur de chunks EXAMINÉS (pas seulement soumis) pendant le scan courant. Permet de borner
     *  le coût d'un scan même quand rien n'est à soumettre. */
    private static int scanExamined = 0;
    /** Chunk du joueur au dernier scan ({@link Integer#MIN_VALUE} = aucun scan encore). */
    private static int lastPcx = Integer.MIN_VALUE, lastPcz = Integer.MIN_VALUE;
    /**
     * Plafond dur sur les chunks examinés par scan. Au-delà, on s'arrête et on reprendra au prochain
     * scan (le curseur d'anneau mémorise l'avancement).
     */
    private static final int MAX_SCAN_EXAMINED = 2000;

    /** Budget temps du drain par tick client : 2 ms. */
    private static final long DRAIN_BUDGET_NANOS = 2_000_000L;

    public static void register() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.register(LodPregenScheduler.class);
    }

    // Paquet recette : la conserve et arme la pré-génération lointaine (tourne seule ensuite).
    public static void onBundleReceived(fr.lordatra.lordatra.network.payload.BundlePayload p) {
        // A new payload instance replaces the old one. Workers compare the recipe by identity, so
        // results still in flight from the previous recipe are discarded.
        recipe = new ChunkTaskPayload(new java.util.UUID(0L, 0L), 0, 0, // uuid/chunk vides (inutilisés en LOD)
                p.seed(), p.dimensionId(), p.noiseSettingsKey(), p.noiseSettingsNbt(), p.biomeKey(), // identité monde
                Long.MAX_VALUE, false, null, null, null, false); // champs optionnels vides
        // Empreinte de la recette transmise au client proactif.
        try {
            long fp = fr.lordatra.lordatra.util.RecipeFingerprint.ofBundle(
                    p.seed(), p.dimensionId(), p.noiseSettingsKey(), p.noiseSettingsNbt());
            fr.lordatra.lordatra.client.ProactiveGenClient.setRecipeHash(fp);
        } catch (Throwable ignored) {} // fingerprint optionnel
        LordaTra.LOGGER.info("[LordaTra/Pregen] Recette LOD reçue (seed={}, dim={}) — prégen lointaine ARMÉE.",
                p.seed(), p.dimensionId());
    }

    /** Oublie la recette, remet les curseurs à zéro et vide les résultats en attente. */
    public static void clear() {
        recipe = null;
        resetCursors();
        PREGEN_RESULTS.clear();
        // IN_FLIGHT n'est remis à zéro nulle part — les workers en vol se décrémentent tout seuls.
    }

    public static void resetCursors() {
        // Le mémo sprite→index est vidé : il sera résolu à nouveau au besoin.
        SPRITE_IDX_MEMO.clear();
        ringRadius = 1;
        ringCursors[CUR_NEAR] = 0; ringCursors[CUR_FAR] = 0;
        lastPcx = Integer.MIN_VALUE; lastPcz = Integer.MIN_VALUE; // force la remise à zéro de l'anneau au prochain scan
    }

    /**
     * Double-checked lazy creation. The volatile field lets ticks after the first skip the lock.
     */
    private static java.util.concurrent.ExecutorService executor() {
        java.util.concurrent.ExecutorService e = executor;
        if (e == null) {
            synchronized (LodPregenScheduler.class) {
                if (executor == null) {
                    AtomicInteger n = new AtomicInteger();
                    // Basse priorité, daemon : un tiers des CPU, entre 2 et 4 threads.
                    final int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 3));
                    // One third of the CPUs, clamped to 2..4 threads. For example, 6 CPUs give 2
                    // threads and 12 CPUs give 4.
                    executor = java.util.concurrent.Executors.newFixedThreadPool(threads, r -> {
                        Thread t = new Thread(r, "LordaTra-LOD-Pregen-" + n.incrementAndGet());
                        t.setDaemon(true);
                        t.setPriority(Thread.MIN_PRIORITY); // priorité minimale
                        return t;
                    });
                }
                e = executor;
            }
        }
        return e;
    }

    // Diagnostic périodique (toutes les ~30 s à 20 TPS) : dit POURQUOI la pré-génération est active ou
    // bloquée, et combien de chunks ont été soumis.
    private static long totalSubmitted = 0;
    private static int diagTick = 0;
    private static final int DIAG_PERIOD_TICKS = 600; // ~30 s

    /** Tick client : drain des résultats + soumission pré-gén si le pool worker n'est pas saturé. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        // Diagnostic périodique (~30 s) — toujours exécuté, même si la pré-gen sort plus bas.
        ChunkTaskPayload r = recipe;
        // The diagnostic counter advances even without a recipe, so a blocked state is still
        // reported every 600 ticks.
        if (++diagTick >= DIAG_PERIOD_TICKS) {
            diagTick = 0;
            String gate = null;
            Minecraft m = Minecraft.getInstance();
            if (r == null) gate = "recette non reçue";
            else if (!fr.lordatra.lordatra.client.LordaTraConfig.get().isLodPregen()) gate = "lod_pregen=false (config)";
            else if (m.level == null || m.player == null) gate = "pas de monde/joueur";
            else if (fr.lordatra.lordatra.client.lod.VoxelLodStore.isLoading()) gate = "relecture du cache voxel en cours";
            else if (ClientPayloadHandler.getBusyCount() >= Math.max(1, ClientPayloadHandler.getPoolSize())) gate = "pool worker saturé (" + ClientPayloadHandler.getBusyCount() + "/" + ClientPayloadHandler.getPoolSize() + ")";
            else if (IN_FLIGHT.get() >= MAX_IN_FLIGHT) gate = "tâches en vol au plafond (" + IN_FLIGHT.get() + "/" + MAX_IN_FLIGHT + ")";
            if (gate != null) {
                LordaTra.LOGGER.warn("[LordaTra/Pregen] BLOQUÉE — {} | {} chunks prédits jusqu'ici",
                    gate, totalSubmitted);
            } else {
                Runtime rt = Runtime.getRuntime();
                // Used and max heap in MiB.
                long usedMo = (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L);
                long maxMo = rt.maxMemory() / (1024L * 1024L);
                LordaTra.LOGGER.info("[LordaTra/Pregen] active — {} prédits | anneau {} | {} en vol | voxel {} | heap {}/{} Mo",
                    totalSubmitted, ringRadius, IN_FLIGHT.get(), VoxelLodCache.size(),
                    usedMo, maxMo);
            }
        }

        // Without a recipe, with pre-generation disabled, or without a world, nothing is drained
        // or submitted. Pending results wait in the queue.
        if (r == null) return;
        if (!LordaTraConfig.get().isLodPregen()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        try {
            // Results are not drained while the player is in another dimension. A failure reading
            // the dimension counts as a mismatch.
            if (!mc.level.dimension().location().equals(r.dimensionId())) return;
        } catch (Throwable ignored) {
            return;
        }

        // Drain des résultats, borné à DRAIN_BUDGET_NANOS.
        drainResults();

        // Pas de soumission pendant la relecture du cache voxel.
        if (fr.lordatra.lordatra.client.lod.VoxelLodStore.isLoading()) return;

        // Pas de soumission si tous les workers du pool sont occupés.
        if (ClientPayloadHandler.getBusyCount()
                >= Math.max(1, ClientPayloadHandler.getPoolSize())) return;

        // Cap dur sur les tâches en vol : on attend les résultats avant d'en rajouter.
        if (IN_FLIGHT.get() >= MAX_IN_FLIGHT) return;

        // Throttle à 1/SCAN_PERIOD_TICKS pour ménager le main thread.
        if (++tickCounter % SCAN_PERIOD_TICKS != 0) return;

        // Premier scan ou saut de plus de RESET_JUMP_CHUNKS depuis le scan précédent : l'anneau
        // repart à 1 pour combler d'abord le voisinage du joueur.
        int pcx = mc.player.chunkPosition().x;
        int pcz = mc.player.chunkPosition().z;
        // Chebyshev : c'est la métrique naturelle de l'anneau carré.
        if (lastPcx == Integer.MIN_VALUE
                || Math.max(Math.abs(pcx - lastPcx), Math.abs(pcz - lastPcz)) > RESET_JUMP_CHUNKS) {
            // A jump of more than 48 chunks (Chebyshev) between consecutive scans restarts both
            // sweeps at the innermost ring.
            ringRadius = 1;
            ringCursors[CUR_FAR] = 0;
            ringCursors[CUR_NEAR] = 0;
        }
        // Updated on every scan, so the jump is measured against the previous scan. submitChunk
        // reads these fields to pick the resolution.
        lastPcx = pcx; lastPcz = pcz;

        int submitted = 0;
        scanExamined = 0;

        // ──── PRIORITÉ NEAR : balayage proche du joueur avant l'anneau périphérique ────────
        // Au plus la moitié du plafond d'examen : un voisinage déjà couvert laisse de quoi avancer
        // à l'anneau périphérique.
        {
            // 10 - 4 = 6 submissions for the near sweep, leaving at least 4 for the outer ring.
            // The near sweep also stops at 1000 examined chunks, half the cap.
            int nearBudget = Math.max(1, SUBMIT_PER_TICK - 4);
            for (int rr = 1; rr <= NEAR_PRIORITY_RADIUS && submitted < nearBudget
                    && scanExamined < MAX_SCAN_EXAMINED / 2; rr++) {
                // Rings of different radii share one cursor slot. The saved position is taken
                // modulo the current ring's perimeter, so it stays in range.
                submitted += scanRing(pcx, pcz, rr, r, nearBudget - submitted, CUR_NEAR);
            }
        }

        // ──── BALAYAGE PÉRIPHÉRIQUE (anneau expansif) ──────
        int maxRadius = Math.max(LordaTraConfig.get().getLodPregenRadius(),
                                 LordaTraConfig.get().getLodViewDistance());

        // Limits the loop to maxRadius + 1 passes, even if the other conditions never stop it.
        int ringGuard = 0;
        while (submitted < SUBMIT_PER_TICK && ringRadius <= maxRadius
                && ringGuard++ <= maxRadius && scanExamined < MAX_SCAN_EXAMINED) {
            int scanSubmitted = scanRing(pcx, pcz, ringRadius, r,
                    SUBMIT_PER_TICK - submitted, CUR_FAR);
            submitted += scanSubmitted;
            // The ring advances only when it was fully examined with nothing to submit. A partial
            // ring keeps its radius and resumes from the saved cursor.
            if (scanSubmitted == 0 && scanExamined <= MAX_SCAN_EXAMINED) {
                ringRadius++; // rien à soumettre sur cet anneau → passe au suivant
            } else {
                break;        // on a mis en file (ou le cap a coupé l'anneau, repris au curseur)
            }
        }
        // Past the horizon the sweep wraps back to ring 1. Chunks that became refinable get
        // revisited that way.
        if (ringRadius > maxRadius) {
            ringRadius = 1; // bord d'horizon atteint — reboucle plutôt que de se figer au bord
        }

        totalSubmitted += submitted;
    }

    /**
     * Scanne un anneau de Chebyshev rayon {@code radius} en partant du curseur mémorisé
     * ({@link #ringCursors} indexé par {@code which}, un slot par famille de scanner — voir
     * CUR_NEAR/CUR_FAR). {@code radius <= 0} renvoie 0.
     */
    private static int scanRing(int pcx, int pcz, int radius, ChunkTaskPayload r, int budget, int which) {
        int n = 0;
        if (radius <= 0) return 0;
        // Each edge has 2*radius cells, and each corner is counted once. Radius 2 gives 16 cells.
        int total = 8 * radius; // périmètre de l'anneau
        int start = ringCursors[which];
        for (int step = 0; step < total; step++) {
            if (n >= budget) { ringCursors[which] = (start + step) % total; return n; }
            if (IN_FLIGHT.get() >= MAX_IN_FLIGHT) { ringCursors[which] = (start + step) % total; return n; } // plein
            // The counter increments before the comparison. The 2001st chunk is not examined, and
            // its position is saved for the next scan.
            if (++scanExamined > MAX_SCAN_EXAMINED) { ringCursors[which] = (start + step) % total; return n; } // cap dur
            int i = (start + step) % total;
            int dx, dz;
            // Radius 1, indices 0..7: (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1),
            // (-1,0).
            if (i < 2 * radius) { dx = -radius + i; dz = -radius; }                     // bord haut, ouest → est
            else if (i < 4 * radius) { dx = radius; dz = -radius + (i - 2 * radius); } // bord droit, nord → sud
            else if (i < 6 * radius) { dx = radius - (i - 4 * radius); dz = radius; }  // bord bas, est → ouest
            else { dx = -radius; dz = radius - (i - 6 * radius); }                     // bord gauche, sud → nord

            int cx = pcx + dx, cz = pcz + dz;
            // Chunk déjà voxelisé : resoumis seulement s'il est raffinable et sous la résolution voulue
            // à cette distance. Sinon : soumis s'il manque dans LodChunkCache, ou toujours si le paint
            // voxel est actif.
            VoxelLodCache.Entry ve = VoxelLodCache.get(cx, cz);
            // A voxel entry is resubmitted only if it is refinable and coarser than the distance
            // allows. For example, a res-4 entry at distance 10 wants 16.
            boolean coarse = ve != null && VoxelLodCache.isRefinable(cx, cz)
                    && ve.res() < pregenResFor(pcx, pcz, cx, cz);
            // With voxel paint on, a chunk without a voxel entry is always submitted, even if
            // LodChunkCache already holds it.
            boolean alreadyCovered = ve != null ? !coarse : (LodChunkCache.get(cx, cz) != null && !VOXELIZE_PAINT);
            if (!alreadyCovered) {
                submitChunk(r, cx, cz);
                n++;
            }
        }
        // Tour complet de l'anneau : reset le curseur à 0 pour le prochain appel.
        ringCursors[which] = 0;
        return n;
    }

    /** Résultat d'un worker pré-gen : colonnes LOD (hauteurs + biomeKind) — récolté par drainResults. */
    private record PregenResult(int cx, int cz, int res, int[] heights, byte[] biomeKind) {}
    private static final ConcurrentLinkedQueue<PregenResult> PREGEN_RESULTS = new ConcurrentLinkedQueue<>();

    /** Résolution de récolte selon la distance en chunks joueur→(cx,cz) : de 16 (proche) à 1 (très
     *  lointain). Borne la mémoire des grilles. */
    private static int pregenResFor(int pcx, int pcz, int cx, int cz) {
        // Chebyshev distance. At d = 30 the grid is 8x8 = 64 columns, against 256 at res 16.
        int d = Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz));
        if (d <= 24)  return PREGEN_RES;
        if (d <= 48)  return 8;
        if (d <= 96)  return 4;
        if (d <= 192) return 2;
        return 1; // très lointain : 1 col/chunk
    }

    /** Soumet une tâche {@link ClientChunkWorker#pregenLodColumns} au pool basse priorité : elle calcule
     *  les colonnes LOD (hauteurs + biome) à une résolution adaptée à la distance. Le résultat est
     *  récolté par le drain du tick client. */
    private static void submitChunk(ChunkTaskPayload r, int cx, int cz) {
        // Counted before the task is queued. A scan reading the counter later in the same tick
        // already sees this task.
        IN_FLIGHT.incrementAndGet();
        // lastPcx/lastPcz were set to the current player chunk before scanning, so the resolution
        // matches the scan's distance.
        final int res = pregenResFor(lastPcx, lastPcz, cx, cz);
        executor().submit(() -> {
            try {
                ClientChunkWorker.LodColumns col = ClientChunkWorker.pregenLodColumns(r, cx, cz, res);
                // The result is dropped if the recipe was replaced or cleared during generation.
                if (col != null && recipe == r) PREGEN_RESULTS.add(new PregenResult(cx, cz, col.res, col.heights, col.biomeKind));
            } catch (Throwable t) {
                // Échec silencieux : la colonne reste absente.
            } finally {
                IN_FLIGHT.decrementAndGet(); // dans le finally : ne fuit jamais en cas d'exception
            }
        });
    }

    /** Mémoïse BlockState → index atlas (−1 = pas de sprite). Vidé par {@link #resetCursors()}. */
    private static final java.util.Map<BlockState, Integer> SPRITE_IDX_MEMO = new java.util.HashMap<>();

    /** Récolte au plus 8 résultats pré-gén par tick sous le budget temps, puis les stocke dans
     *  {@link LodChunkCache} (et dans {@link VoxelLodCache} si le paint voxel est actif). */
    private static void drainResults() {
        int drained = 0;
        final long t0 = System.nanoTime();
        PregenResult pr;
        // At most 8 results per call. The time budget is checked before each poll, so one long
        // result can push the call past 2 ms, but no further result is taken.
        while (drained++ < 8
                && (System.nanoTime() - t0) < DRAIN_BUDGET_NANOS
                && (pr = PREGEN_RESULTS.poll()) != null) {
            // heights is read as a res x res grid. biomeKind is used for storage only when its
            // length matches.
            int n = pr.res() * pr.res();
            int[] heights = pr.heights();
            byte[] kinds = pr.biomeKind();
            // biomeKind stocké seulement si sa taille correspond à la grille.
            if (kinds != null && kinds.length == n) {
                fr.lordatra.lordatra.client.lod.LodBiomeKinds.put(pr.cx(), pr.cz(), kinds);
            }

            // Couleurs RGB par hauteur (repli si aucun sprite).
            float[] rr = new float[n], gg = new float[n], bb = new float[n];
            // Indices sprite + tint BIOME par colonne, bakés depuis la hauteur + biomeKind.
            int[] spriteIdx = new int[n];
            int[] tintRgb   = new int[n];
            boolean anySprite = false;
            for (int i = 0; i < n; i++) {
                // Without biome kinds, every column uses kind 0.
                byte kind = kinds != null ? kinds[i] : 0;
                float[] c = LodPregenColor.heightColor(heights[i]);
                rr[i] = c[0]; gg[i] = c[1]; bb[i] = c[2];
                int sIdx = -1, tint = 0xFFFFFF;
                try {
                    BlockState bs = LodPregenColor.blockFor(heights[i], kind);
                    // Résolution BlockState→index atlas via mémo.
                    Integer memo = SPRITE_IDX_MEMO.get(bs);
                    if (memo == null) {
                        LodBlockColor.Sprites sp = LodBlockColor.spritesOf(bs);
                        // A missing sprite is memoized as -1 as well, so that block state is not
                        // resolved again until resetCursors.
                        memo = (sp != null) ? LodSpriteRegistry.register(sp) : -1;
                        SPRITE_IDX_MEMO.put(bs, memo);
                    }
                    if (memo != -1) {
                        sIdx = memo;
                        tint = LodPregenColor.tintFor(heights[i], kind); // teinte RGB 24 bits
                        anySprite = true;
                    }
                } catch (Throwable ignored) {}
                spriteIdx[i] = sIdx;
                tintRgb[i] = tint;
            }
            // If no column has a sprite, null arrays are passed so the cache falls back to the
            // height colors.
            if (!anySprite) { spriteIdx = null; tintRgb = null; }

            // Published even when sprite resolution failed for some columns. Those columns keep
            // index -1 and a white tint.
            LodChunkCache.putGrid(pr.cx(), pr.cz(), pr.res(), heights, rr, gg, bb,
                    null, null, spriteIdx, tintRgb, null, false);

            // Paint voxel : voxelise la grille hauteur × biomeKind et la stocke dans VoxelLodCache si
            // absente. Protégé par try/catch : un échec ne doit pas empêcher la publication de la
            // grille LOD ni le traitement des résultats suivants.
            if (VOXELIZE_PAINT) {
                try {
                    fr.lordatra.lordatra.client.lod.VoxelLodCache.Entry ve = voxelizeColumns(pr.res(), heights, kinds);
                    if (ve != null) fr.lordatra.lordatra.client.lod.VoxelLodCache.putPrediction(pr.cx(), pr.cz(), ve);
                } catch (Throwable ignored) {}
            }
        }
    }

    /** Toggle global du paint voxel côté pré-gén. ON par défaut. */
    public static volatile boolean VOXELIZE_PAINT = true;
    /**
     * Depth of the ground shell painted below each column's surface.
     */
    private static final int PAINT_SHELL_DEPTH = 8;

    /** Voxelise une grille hauteur × biomeKind en {@link VoxelLodCache.Entry} : par colonne, une couche
     *  de sol de 8 blocs (sable si h ≤ niveau de la mer), puis sous la mer une couche d'eau jusqu'au
     *  niveau de la mer. Null si {@code heights} est null ou {@code res <= 0}. */
    static VoxelLodCache.Entry voxelizeColumns(int res, int[] heights, byte[] kinds) {
        if (heights == null || res <= 0) return null;
        final int n = res * res;
        // Each cell owns cellCount[i] consecutive layers starting at cellStart[i]. A column has at
        // most 2 layers, so 2n slots always suffice.
        int[] cellStart = new int[n], cellCount = new int[n];
        // Au plus 2 couches par colonne (sol + eau).
        int[] y0 = new int[n * 2], y1 = new int[n * 2], bid = new int[n * 2];
        // Fixed at 63, whatever the dimension in the recipe.
        final int sea = 63; // niveau de la mer MC par défaut
        final int waterId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getId(net.minecraft.world.level.block.Blocks.WATER);
        int sp = 0;
        for (int i = 0; i < n; i++) {
            int h = heights[i];
            byte kind = kinds != null ? kinds[i] : 0;
            cellStart[i] = sp;
            int cnt = 0;
            // Sol : sable si h ≤ niveau de la mer, bloc de surface du biome sinon.
            net.minecraft.world.level.block.state.BlockState ground = (h <= sea)
                ? net.minecraft.world.level.block.Blocks.SAND.defaultBlockState()
                : LodPregenColor.blockFor(h, kind);
            int gid;
            try { gid = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getId(ground.getBlock()); }
            catch (Throwable t) { gid = 0; }
            // For h = 60: ground spans 52..60 as sand, and water spans 61..63. For h = 63 there is
            // sand and no water. For h = 64 the biome surface block is used.
            y0[sp] = h - PAINT_SHELL_DEPTH; y1[sp] = h; bid[sp] = gid; sp++; cnt++;
            // Eau : remplit la colonne h+1..sea si la surface est sous la mer.
            if (h < sea) {
                y0[sp] = h + 1; y1[sp] = sea; bid[sp] = waterId; sp++; cnt++;
            }
            cellCount[i] = cnt;
        }
        // The arrays are trimmed to the layers actually written. Sizes stay between n and 2n.
        return new VoxelLodCache.Entry(res, cellStart, cellCount,
            java.util.Arrays.copyOf(y0, sp), java.util.Arrays.copyOf(y1, sp), java.util.Arrays.copyOf(bid, sp));
    }

    // --- getters diagnostic ---
    public static boolean hasRecipe() { return recipe != null; }
    public static int inFlight() { return IN_FLIGHT.get(); }
}
