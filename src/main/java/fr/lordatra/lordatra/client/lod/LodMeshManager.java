/*
 * Turns loaded client chunks into a low-detail terrain mesh that is drawn beyond the normal view
 * distance. Chunk load events and a sweep around the player feed sampleChunk, which stores
 * per-column ground heights, shaded colours, sprites and tints in LodChunkCache. Each change
 * stamps the region of 8×8 chunks that holds it with a version and adds it to DIRTY. On every
 * frame onFrame drains finished uploads, hands the nearest dirty regions to a two-thread pool for
 * LodMeshBuilder, and draws each mesh with frustum culling and a pushed-back far plane. The
 * generation counter, raised by clearAll on a world change or a light-pass toggle, marks queued or
 * running results as stale so they are closed rather than shown.
 */
package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.LordaTraConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.joml.Matrix4f;

/**
 * Gère le maillage LOD GPU, organisé en <b>régions de 8×8 chunks</b>.
 *
 * <p>Chaque région ne (re)construit qu'un maillage, dont le niveau est choisi selon la
 * distance au joueur ({@link #LEVEL_BANDS}). Les constructions tournent en arrière-plan
 * et sont uploadées par lots bornés sur le thread de rendu ; tant qu'une région n'est
 * pas prête, son ancien maillage (ou rien) reste affiché.</p>
 *
 * <p>Le rayon vient de {@link LordaTraConfig} ({@code lod_view_distance}, plafonné à
 * {@link #R_FAR}). Les régions hors rayon ne sont ni construites ni affichées, et leurs
 * maillages sont évincés.</p>
 */
public final class LodMeshManager {
    /** Plafond du rayon LOD, en chunks. */
    static final int R_FAR = 512;
    /** Plafond dur de régions conservées (garde-fou VRAM). */
    private static final int MAX_MESHES = 3072;

    /**
     * Everything here is static; the class is never instantiated.
     */
    private LodMeshManager() {}

    /**
     * Read again on every call, so a config change takes effect on the next frame; for example a
     * configured 800 gives 512 and a configured 200 gives 200.
     */
    static int rFar() {
        return Math.min(R_FAR, LordaTraConfig.get().getLodViewDistance());
    }

    /** {distance max en chunks, niveau} — du proche au lointain. */
    private static final int[][] LEVEL_BANDS = { {24,16},{48,8},{80,4},{128,2},{Integer.MAX_VALUE,1} };
    /** Résolution d'échantillonnage par chunk (surface ouverte). */
    private static final int SAMPLE_RES = 16;
    private static final int MAX_TREE_HEIGHT_LOD = 24;
    /** Couche canopée client (arbres) : désactivée. */
    private static final boolean LOD_FOLIAGE_ENABLED = false;
    /** Résolution d'échantillonnage en dimension couverte. */
    private static final int NETHER_SAMPLE_RES = 8;

    // ===== Réglages internes =====
    private static final int UPLOADS_PER_FRAME = 6;
    /**
     * Ceiling on background builds counted by IN_FLIGHT; scheduleBuilds submits nothing while the
     * count is at or above it.
     */
    private static final int BUILDS_IN_FLIGHT_MAX = 6;
    /** Constructions planifiées par frame. */
    private static final int BUILDS_SCHEDULED_PER_FRAME = 4;
    /** Échantillonnages par tick pris dans la file des chunks chargés. */
    private static final int SAMPLES_PER_TICK = 16;
    /** Chunks re-échantillonnés par tick autour du joueur. */
    private static final int REFRESH_PER_TICK = 3;
    /**
     * The sweep covers a square of 49×49 = 2401 chunks centred on the player; at REFRESH_PER_TICK
     * = 3 a full pass takes 801 ticks.
     */
    private static final int REFRESH_RADIUS = 24;

    /**
     * Region key to uploaded mesh; entries are added or replaced in drainUploads and removed in
     * evictFar and clearAll, and each removed mesh is closed.
     */
    private static final Map<Long, LodRegionMesh> MESHES = new ConcurrentHashMap<>();
    /**
     * Regions waiting for a build; filled by the mark methods, by onFrame when a mesh's level no
     * longer fits its distance, and by drainUploads when a region was marked again during its
     * build; emptied by scheduleBuilds.
     */
    private static final Set<Long> DIRTY = ConcurrentHashMap.newKeySet();
    /**
     * Regions with a submitted build whose result has not yet been polled; scheduleBuilds skips
     * them, and onFrame does not re-mark them for a level change, so one region never has two
     * builds queued.
     */
    private static final Set<Long> BUILDING = ConcurrentHashMap.newKeySet();
    /** Maillages construits en arrière-plan, en attente d'upload côté rendu. */
    private static final ConcurrentLinkedQueue<Built> UPLOADS = new ConcurrentLinkedQueue<>();

    /**
     * Latest stamp per region; a build records the stamp it started from, and drainUploads
     * compares it to this value to see whether the region changed while the build ran.
     */
    private static final Map<Long, Long> VERSIONS = new ConcurrentHashMap<>();

    /**
     * Shared by all regions and only ever incremented, so every mark yields a distinct stamp, even
     * two marks of the same region in one tick.
     */
    private static final AtomicLong VERSION_COUNTER = new AtomicLong();

    /** File FIFO des clés de chunks à échantillonner (remplie au Load). */
    private static final ConcurrentLinkedQueue<Long> SAMPLE_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Each Built and TexBuilt carries the value read when its job was submitted; any result whose
     * value differs from the current one is closed instead of uploaded.
     */
    private static volatile int generation = 0;
    /**
     * Last seen LodLightPass.ENABLED; when it flips, onFrame clears every mesh so all regions
     * rebuild for the new shader path.
     */
    private static boolean lastLightPass = LodLightPass.ENABLED;
    /**
     * Compared by identity with mc.level, so joining, leaving or switching worlds (including
     * becoming null) triggers the reset in onFrame.
     */
    private static Object lastLevel = null;
    /** Curseur de balayage du rafraîchissement autour du joueur. */
    private static int refreshCursor = 0;
    /**
     * Counts frames that reach the LOD path; every 256th one, when the low eight bits are zero,
     * runs a periodic evictFar.
     */
    private static int frameCounter = 0;
    /** Rayon de vue précédent (pour détecter un agrandissement). */
    private static int lastViewDist = -1;

    /**
     * Raised on the render thread before submit and lowered in the worker's finally, so it counts
     * both queued and running builds.
     */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    /**
     * Created lazily by executor(); volatile so the unsynchronised first read sees a fully
     * published pool.
     */
    private static volatile ExecutorService executor;

    /**
     * Result of one background build, carrying the region key, generation, level and version
     * snapshot taken when the job was scheduled.
     */
    private record Built(long key, int gen, int level, long version, LodMeshBuilder.Result result) {}

    // ============================================================
    // === BAKING TEXTURÉ PAR RÉGION (hors main-thread) ===
    // ============================================================
    /** Régions en cours de bake texturé (anti-doublon), clés = {@link #regionKey}. */
    private static final Set<Long> TEX_BUILDING = ConcurrentHashMap.newKeySet();
    /** Maillages texturés bakés en arrière-plan, uploadés côté rendu. */
    private static final java.util.concurrent.ConcurrentLinkedQueue<TexBuilt> TEX_UPLOADS =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    /** Bakes en cours (borne). */
    private static final AtomicInteger TEX_IN_FLIGHT = new AtomicInteger();
    /**
     * Limit on concurrent textured bakes; checked together with TEX_BUILDING before a bake is
     * submitted in drawTexturedPass.
     */
    private static final int TEX_IN_FLIGHT_MAX = 4;

    /** Hauteur max de la canopée au-dessus du sol de la cellule. */
    private static final int CANOPY_MAX_RISE = 8;

    /** Écart (en blocs) avec les voisins au-delà duquel une cellule est ramenée au voisin. */
    private static final int GROUND_SMOOTH_THRESHOLD = 6;
    /** Vide minimal sous la lèvre pour qu'une colonne compte comme surplomb. */
    private static final int OVERHANG_MIN_GAP = 3;

    /** Blocs solides consécutifs max traversés avant le vide ; au-delà c'est une plaque, pas un surplomb. */
    private static final int OVERHANG_MAX_LIP = 6;
    private static final int OVERHANG_VOX_DEPTH = 14;
    private static final boolean OVERHANG_VOX_ENABLED = false;
    /** Niveau des maillages texturés. */
    private static final int TEX_LEVEL = 16;
    /**
     * Per-frame budgets in drawTexturedPass: up to three regions may get their first textured
     * mesh, and at most one may be rebuilt, the latter only while the player is not moving.
     */
    private static final int TEX_FIRST_BUILDS_PER_FRAME = 3;
    private static final int TEX_REBUILDS_PER_FRAME = 1;

    /**
     * Result of a textured bake; hasTrees records which tree setting the bake was requested with,
     * so drawTexturedPass can spot a mismatch later.
     */
    private record TexBuilt(long key, int gen, int level, boolean hasTrees, LodTexMeshBuilder.Result result) {}

    public static void register() {
        NeoForge.EVENT_BUS.register(LodMeshManager.class);
    }

    /**
     * Double-checked locking: the volatile field is read once without a lock, and only the first
     * caller builds the pool inside the synchronized block. The two daemon threads do not keep the
     * JVM alive, and their low priority leaves CPU to the game threads.
     */
    private static ExecutorService executor() {
        ExecutorService e = executor;
        if (e == null) {
            synchronized (LodMeshManager.class) {
                if (executor == null) {
                    AtomicInteger n = new AtomicInteger();
                    executor = Executors.newFixedThreadPool(2, r -> {
                        Thread t = new Thread(r, "LordaTra-LOD-Mesher-" + n.incrementAndGet());
                        t.setDaemon(true);
                        t.setPriority(2);
                        return t;
                    });
                }
                e = executor;
            }
        }
        return e;
    }

    // clés de région (rx, rz) ----------------------------------------------------------
    private static long regionKey(int rx, int rz) {
        // Puts rx in the high 32 bits and rz, masked as unsigned, in the low 32 bits; without the
        // mask a negative rz would sign-extend over rx. Example: rx = -1, rz = 2 gives
        // 0xFFFFFFFF00000002; keyRx shifts back to -1 and keyRz truncates to 2.
        return (((long) rx) << 32) ^ (rz & 0xFFFFFFFFL);
    }
    private static int keyRx(long k) { return (int) (k >> 32); }
    private static int keyRz(long k) { return (int) k; }

    /**
     * Same layout as regionKey; onClientTick decodes these keys with the same shift and
     * truncation.
     */
    private static long chunkKey(int cx, int cz) {
        return (((long) cx) << 32) ^ (cz & 0xFFFFFFFFL);
    }

    // hooks d'invalidation ---------------------------------------------------------
    public static void markDirtyChunk(int cx, int cz) {
        // Un chunk touche la frontière de plusieurs régions → marquer les voisines
        // pour que le bord du chunk soit présent des deux côtés.
        markDirtyRegion(Math.floorDiv(cx, 8),     Math.floorDiv(cz, 8));
        // floorDiv keeps negative coordinates in the right region: chunk 7 is in region 0 and
        // chunk 8 in region 1, so marking chunk 7 also dirties region 1; chunk -1 lies in region
        // -1. For an inner chunk such as 3, all five calls hit the same region and only re-stamp
        // it. Diagonal neighbour regions are not marked.
        markDirtyRegion(Math.floorDiv(cx + 1, 8), Math.floorDiv(cz, 8));
        markDirtyRegion(Math.floorDiv(cx - 1, 8), Math.floorDiv(cz, 8));
        markDirtyRegion(Math.floorDiv(cx, 8),     Math.floorDiv(cz + 1, 8));
        markDirtyRegion(Math.floorDiv(cx, 8),     Math.floorDiv(cz - 1, 8));
    }

    /**
     * The version is stamped before the key enters DIRTY, so a build that picks the key up reads a
     * stamp at least as new as this mark.
     */
    private static void markDirtyRegion(int rx, int rz) {
        long k = regionKey(rx, rz);
        VERSIONS.put(k, VERSION_COUNTER.incrementAndGet());
        DIRTY.add(k);
    }

    /**
     * Marque UNIQUEMENT la région 8×8 contenant le chunk — pas les régions voisines.
     */
    public static void markChunkDirty(int cx, int cz) {
        // Same stamping as markDirtyRegion, but for the single containing region; for chunk -9
        // that is region -2.
        int rx = Math.floorDiv(cx, 8);
        int rz = Math.floorDiv(cz, 8);
        long k = regionKey(rx, rz);
        VERSIONS.put(k, VERSION_COUNTER.incrementAndGet());
        DIRTY.add(k);
    }

    /**
     * Marque pour reconstruction toutes les régions ayant des chunks dans le cache LOD.
     */
    public static void markLoadedRegionsDirty() {
        // The HashSet folds the many chunks of one region into a single key, so each region is
        // stamped and marked once. Because keys come from LodChunkCache, regions known only from
        // cached data are rebuilt too.
        Set<Long> regions = new HashSet<>();
        for (Long ck : LodChunkCache.exportEntries().keySet()) {
            int cx = LodChunkCache.keyCx(ck);
            int cz = LodChunkCache.keyCz(ck);
            regions.add(regionKey(Math.floorDiv(cx, 8), Math.floorDiv(cz, 8)));
        }
        for (long k : regions) {
            VERSIONS.put(k, VERSION_COUNTER.incrementAndGet());
            DIRTY.add(k);
        }
        LordaTra.LOGGER.info("[LordaTra] LOD persisté : {} régions marquées pour reconstruction au spawn.",
                regions.size());
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Chunk events also fire for the server level; only the client level is handled here.
        if (!event.getLevel().isClientSide()) return;
        ChunkPos pos = event.getChunk().getPos();
        // The chunk is only queued here; sampleChunk reads it later, at most SAMPLES_PER_TICK per
        // tick, and marking at once lets the region rebuild even before the sample lands.
        SAMPLE_QUEUE.add(chunkKey(pos.x, pos.z));
        markDirtyChunk(pos.x, pos.z);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Marking on unload makes the affected regions rebuild with a fresh loaded-chunk snapshot
        // taken in scheduleBuilds.
        if (!event.getLevel().isClientSide()) return;
        ChunkPos pos = event.getChunk().getPos();
        markDirtyChunk(pos.x, pos.z);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // No level or player means no world to sample and no position to sweep around, so nothing
        // ticks at all.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // These store and UI ticks run whenever a world is present, before the prototype renderer
        // switch is checked.
        ViewBobLock.onClientTick();
        LodCacheStore.onClientTick();
        VoxelLodStore.onClientTick();
        SurfaceMapLayer.onClientTick();
        LodInventoryClient.onClientTick();

        // With the prototype renderer off, neither queued samples nor the refresh sweep run, so
        // SAMPLE_QUEUE is left to grow.
        if (!LodPrototypeRenderer.ENABLED) return;

        // 1) Échantillonnages au chargement de chunk (borné par tick).
        for (int i = 0; i < SAMPLES_PER_TICK; i++) {
            // FIFO order, at most SAMPLES_PER_TICK per tick; a chunk that has unloaded since
            // queuing is dropped inside sampleChunk because getChunk returns null.
            Long k = SAMPLE_QUEUE.poll();
            if (k == null) break;
            // Inverse of chunkKey: the arithmetic shift gives back cx with its sign, and the int
            // cast keeps the low 32 bits as cz.
            int cx = (int) (k >> 32);
            int cz = (int) k.longValue();
            sampleChunk(mc, cx, cz);
        }

        // 2) Rafraîchissement cyclique autour du joueur.
        int pcx = mc.player.chunkPosition().x;
        // The sweep is relative to the player's current chunk, so it follows the player; cursor 50
        // maps to dx = 50 % 49 - 24 = -23 and dz = 50 / 49 - 24 = -23.
        int pcz = mc.player.chunkPosition().z;
        final int side = 2 * REFRESH_RADIUS + 1;
        for (int i = 0; i < REFRESH_PER_TICK; i++) {
            // The cursor is advanced before use and wraps at 2401, so the first call samples cell
            // 1 and cell 0 comes up after the wrap.
            refreshCursor = (refreshCursor + 1) % (side * side);
            int dx = (refreshCursor % side) - REFRESH_RADIUS;
            int dz = (refreshCursor / side) - REFRESH_RADIUS;
            sampleChunk(mc, pcx + dx, pcz + dz);
        }
    }

    /**
     * Le LOD est masqué dans les dimensions à plafond (Nether…).
     */
    static boolean lodBlockedInCurrentDim(Minecraft mc) {
        try {
            // If the dimension lookup throws, the LOD is not hidden.
            return mc.level != null && mc.level.dimensionType().hasCeiling();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Échantillonne le chunk sur une grille {@link #SAMPLE_RES}² : hauteur de SOL + RGB ombré,
     * sprite et teinte de surface.
     *
     * <p>On part de {@code WORLD_SURFACE} / {@code MOTION_BLOCKING_NO_LEAVES} puis, si le bloc
     * du haut est de la végétation, un tronc ou sous une canopée, on redescend la colonne
     * jusqu'au premier bloc non végétal — la vraie face terre/pierre, pas la canopée.</p>
     */
    private static void sampleChunk(Minecraft mc, int cx, int cz) {
        // The false argument asks only for a chunk already held by the client; nothing is loaded
        // or generated, and a missing chunk returns null.
        ChunkAccess chunk = mc.level.getChunkSource().getChunk(cx, cz, false);
        if (chunk == null) return; // pas chargé

        // In dimensions with a ceiling this method stores nothing at all.
        if (lodBlockedInCurrentDim(mc)) return;

        final int minY = mc.level.getMinBuildHeight();
        final int maxY = mc.level.getMaxBuildHeight();

        final int res = SAMPLE_RES;
        // With SAMPLE_RES = 16, step is 1 and the centre offset step / 2 is 0, so cell ix samples
        // local column ix; a resolution of 8 would give step 2 and sample columns 1, 3, 5 and so
        // on.
        final int step = 16 / res;
        final int[]   heights = new int[res * res];
        final float[] rr = new float[res * res];
        final float[] gg = new float[res * res];
        final float[] bb = new float[res * res];
        // World block coordinate of the chunk's west/north corner, for example chunk -2 starts at
        // block -32.
        final int baseX = cx << 4;
        final int baseZ = cz << 4;
        boolean any = false;
        // Sum and count of in-range heights; their mean later replaces every column whose height
        // fell outside the build range.
        long sumValid = 0;
        int nValid = 0;

        // Couche « canopée » : top des arbres (MIN_VALUE = aucun), couleur feuillage, et
        // voxels de colonne (0 vide · 1 tronc · 2 feuilles).
        int[] canopyH = new int[res * res];
        // Parallel arrays indexed iz * res + ix, like heights; canopySpriteIdx starts at -1
        // meaning no sprite.
        int[] canopyCol = new int[res * res];
        long[] treeVoxels = new long[res * res];
        boolean anyVox = false;
        boolean chunkHasOverhang = false;
        boolean anyCanopy = false;
        int[] canopySpriteIdx = new int[res * res];
        java.util.Arrays.fill(canopySpriteIdx, -1);
        boolean anyCanopySprite = false;
        BlockPos.MutableBlockPos vsp = new BlockPos.MutableBlockPos();

        for (int iz = 0; iz < res; iz++) {
            for (int ix = 0; ix < res; ix++) {
                // échantillon au CENTRE de la cellule
                final int localX = ix * step + step / 2;
                final int localZ = iz * step + step / 2;
                final int idx = iz * res + ix;

                // Each cell starts without canopy; only a detected tree overwrites it.
                canopyH[idx] = Integer.MIN_VALUE;
                int hSurf;
                try {
                    // If the heightmap lookup throws, minY is used, which later counts as invalid
                    // and is replaced by the chunk average.
                    hSurf = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
                } catch (Throwable t) {
                    hSurf = minY;
                }

                int hSolid; // motion-blocking SANS feuilles
                try {
                    // Falls back to the WORLD_SURFACE height when the leaf-free heightmap is
                    // unavailable.
                    hSolid = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ);
                } catch (Throwable t) {
                    hSolid = hSurf;
                }
                int ground = hSurf;
                // Only columns with a height strictly inside the build range get the ground
                // search; the rest keep hSurf and are averaged away later.
                if (hSurf > minY && hSurf < maxY) {
                    // An out-of-range leaf-free height falls back to hSurf, so the probe always
                    // starts inside the world.
                    int solidStart = (hSolid > minY && hSolid < maxY) ? hSolid : hSurf;
                    // fluide ou bloc non végétal au sommet = sol ; sinon (végétation, tronc,
                    // ou ≥ 4 blocs de canopée au-dessus) on redescend la colonne.
                    boolean groundAtTop;
                    try {
                        vsp.set((cx << 4) + localX, solidStart, (cz << 4) + localZ);
                        BlockState sTop = chunk.getBlockState(vsp);
                        boolean fluid = !sTop.getFluidState().isEmpty();
                        boolean solidStand = !sTop.isAir() && !isVegState(sTop);
                        boolean isLog = sTop.is(BlockTags.LOGS);
                        // A gap of four or more blocks between the surface and solid heightmaps
                        // counts as canopy: hSurf 80 with solidStart 75 gives 5, so the column is
                        // scanned downward even if a solid block sits at solidStart.
                        boolean treeCanopyAbove = (hSurf - solidStart) >= 4;
                        // A fluid at the probe ends the search at once, so water surfaces keep
                        // their level; logs and vegetation never count as ground.
                        groundAtTop = fluid || (solidStand && !isLog && !treeCanopyAbove);
                    } catch (Throwable t) {
                        // A failed block lookup is treated as not ground, which sends the column
                        // into scanGround.
                        groundAtTop = false;
                    }
                    if (groundAtTop) {
                        ground = solidStart;
                    } else {
                        // scanGround returns the top of the first non-vegetation block below
                        // solidStart, or solidStart itself when none is found within its drop
                        // limit.
                        ground = scanGround(chunk, (cx << 4) + localX, solidStart, (cz << 4) + localZ, minY);
                    }
                    boolean surfaceIsWater;
                    try {
                        // max(minY + 1, ground) keeps the probe above the bottom of the world.
                        vsp.set((cx << 4) + localX, Math.max(minY + 1, ground), (cz << 4) + localZ);
                        surfaceIsWater = chunk.getBlockState(vsp).getFluidState().is(FluidTags.WATER);
                    } catch (Throwable t) {
                        surfaceIsWater = false;
                    }
                    // The && short-circuits, so with LOD_FOLIAGE_ENABLED false columnHasTreeBlock
                    // is not called and isTree stays false; water columns are never trees.
                    boolean isTree = LOD_FOLIAGE_ENABLED && !surfaceIsWater
                            && columnHasTreeBlock(chunk, (cx << 4) + localX, ground, hSurf, (cz << 4) + localZ);
                    if (isTree) {
                        // un bloc non plein et non occultant juste au-dessus du sol n'est pas un arbre
                        BlockState atGround;
                        try {
                            vsp.set((cx << 4) + localX, ground + 1, (cz << 4) + localZ);
                            atGround = chunk.getBlockState(vsp);
                        } catch (Throwable t) {
                            atGround = null;
                        }
                        // A tree is rejected when the block just above the ground is present,
                        // neither leaves nor log, and neither full-shaped nor occluding, such as a
                        // flower standing beside a trunk.
                        if (atGround != null && !atGround.isAir() && !atGround.is(BlockTags.LEAVES)
                                && !atGround.is(BlockTags.LOGS)
                                && !Block.isShapeFullBlock(atGround.getShape(chunk, vsp)) && !atGround.canOcclude()) {
                            isTree = false;
                        }
                    }
                    if (isTree) {
                        // The canopy top is the raw WORLD_SURFACE height; smoothCanopy later caps
                        // it against neighbours and the ground.
                        canopyH[idx] = hSurf;
                        canopyCol[idx] = canopyColor(mc, chunk, (cx << 4) + localX, hSurf, (cz << 4) + localZ);
                        anyCanopy = true;
                        // The packed column holds log and leaf slices above the ground; a zero
                        // result means nothing was packed, so anyVox stays unchanged.
                        long packed = packTreeColumn(chunk, vsp, (cx << 4) + localX,
                                ground, hSurf, (cz << 4) + localZ, maxY);
                        treeVoxels[idx] = packed;
                        if (packed != 0L) anyVox = true;
                    } else {
                        // plante en croix (herbe haute, fougère, fleur…)
                        BlockState xs = XPLANT_ENABLED
                                ? xPlantAt(chunk, vsp, (cx << 4) + localX, ground, hSurf, (cz << 4) + localZ)
                                : null;
                        if (xs != null) {
                            // état voxel 3 sur une ou deux tranches
                            long packed = LodChunkCache.Entry.voxSet(0L, 0, LodChunkCache.Entry.VOX_XPLANT);
                            if ((hSurf - ground) >= 2) {
                                packed = LodChunkCache.Entry.voxSet(packed, 1, LodChunkCache.Entry.VOX_XPLANT);
                            }
                            treeVoxels[idx] = packed;
                            anyVox = true;
                            try {
                                // Registration failures are swallowed, and a -1 index leaves
                                // anyCanopySprite false for this cell.
                                canopySpriteIdx[idx] = LodSpriteRegistry.register(LodBlockColor.crossSpritesOf(xs));
                                if (canopySpriteIdx[idx] != -1) anyCanopySprite = true;
                            } catch (Throwable ignored) { }
                        }
                    }
                }
                // Stored even when out of range; the loop after the scan replaces such values with
                // the average.
                heights[idx] = ground;
                if (ground > minY && ground < maxY) {
                    any = true;
                    sumValid += ground;
                    nValid++;
                }
                // Once one column reports an overhang, the flag short-circuits the check for every
                // later column.
                if (!chunkHasOverhang && ground > minY && ground < maxY
                        && detectOverhangBottom(chunk, vsp, (cx << 4) + localX, ground, (cz << 4) + localZ, minY)
                                != Integer.MIN_VALUE) {
                    chunkHasOverhang = true;
                }
            }
        }
        // A chunk with no in-range column writes nothing to LodChunkCache, which also avoids
        // dividing by zero below.
        if (!any) return; // aucune hauteur valide dans le chunk
        // colonnes hors bornes → moyenne des colonnes valides
        int avg = (int) (sumValid / nValid);
        for (int i = 0; i < heights.length; i++) {
            // Out-of-range columns take the average before smoothing, so they do not pull their
            // neighbours toward minY or maxY.
            if (heights[i] <= minY || heights[i] >= maxY) heights[i] = avg;
        }
        // Smoothing runs on the filled heights, and the second pass below colours from these final
        // values.
        smoothGround(heights, res);
        if (anyCanopy) {
            smoothCanopy(canopyH, heights, res);
            anyCanopy = false;
            // smoothCanopy can drop every isolated tree cell, so the flag is recomputed from what
            // is left.
            for (int i = 0; i < canopyH.length; i++) {
                if (canopyH[i] != Integer.MIN_VALUE) { anyCanopy = true; break; }
            }
        }
        // Null arrays tell putGrid that this chunk has no canopy layer.
        if (!anyCanopy) {
            canopyH = null;
            canopyCol = null;
        }

        // Colouring runs in a second pass because mapShadedColor receives the whole heights array
        // after filling and smoothing.
        int[] spriteIdx = new int[res * res]; // -1 = pas de sprite
        int[] tintRgb = new int[res * res];
        java.util.Arrays.fill(tintRgb, 0xFFFFFF);
        boolean anySprite = false;
        final BlockPos.MutableBlockPos sp = new BlockPos.MutableBlockPos();
        for (int iz = 0; iz < res; iz++) {
            for (int ix = 0; ix < res; ix++) {
                final int localX = ix * step + step / 2;
                final int localZ = iz * step + step / 2;
                final int idx = iz * res + ix;
                // The y passed is clamped to minY + 1, matching the water probe in the first pass.
                float[] rgb = LodSurfaceColor.mapShadedColor(mc, chunk, cx, cz, ix, iz, res, baseX + localX,
                        Math.max(heights[idx], minY + 1), baseZ + localZ, heights);
                rr[idx] = rgb[0]; gg[idx] = rgb[1]; bb[idx] = rgb[2];
                int sIdx = -1;
                try {
                    final int wx = baseX + localX, wz = baseZ + localZ;
                    // Canopy cells skip the water test and take the land branch, which also fills
                    // their leaf sprite and tint.
                    boolean canopy = canopyH != null && canopyH[idx] != Integer.MIN_VALUE;
                    int t = 0xFFFFFF; boolean water = false;
                    if (!canopy) {
                        sp.set(wx, Math.max(minY + 1, heights[idx]), wz);
                        water = chunk.getBlockState(sp).getFluidState().is(FluidTags.WATER);
                    }
                    if (water) {
                        // EAU : sprite vanilla + teinte de biome
                        LodBlockColor.Sprites ws = LodBlockColor.waterSprites(); if (ws != null) {
                            sIdx = LodSpriteRegistry.register(ws);
                            // A block colour of -1 means no tint, so a fixed water tint is used; a
                            // throwing lookup uses the same value.
                            try { int c = mc.getBlockColors().getColor(Blocks.WATER.defaultBlockState(), mc.level, sp, 0);
                                  t = c != -1 ? (c & 0xFFFFFF) : 0x3F76E4; } catch (Throwable ignoredBlock) { t = 0x3F76E4; }
                        }
                    } else {
                    // sp is reused as scratch by surfaceBlock; fluid states are excluded so that a
                    // waterlogged block gets no land sprite.
                    BlockState bs = surfaceBlock(chunk, sp, wx, wz, minY, maxY);
                    if (bs != null && !bs.isAir() && bs.getFluidState().isEmpty()) {
                        sIdx = LodSpriteRegistry.register(LodBlockColor.spritesOf(bs));
                        // sp is reset to the sampled ground height because surfaceBlock left it at
                        // whatever y it last probed.
                        try { sp.set(wx, heights[idx], wz);
                            int c = mc.getBlockColors().getColor(bs, mc.level, sp, 0);
                            if (c != -1) t = c & 0xFFFFFF;
                        } catch (Throwable ignoredBlock) { }
                    }
                    // CANOPÉE : sprite du premier bloc de feuilles sous le sommet (chêne par défaut)
                    if (canopy) { try {
                        BlockState leaf = null;
                        // Searches from the canopy top down at most five blocks (cTop to cTop -
                        // 4), never reaching minY.
                        int cTop = canopyH[idx]; for (int yy = cTop; yy >= cTop - 4 && yy > minY; yy--) {
                            sp.set(wx, yy, wz); BlockState s = chunk.getBlockState(sp);
                            if (s.is(BlockTags.LEAVES)) { leaf = s; break; }
                        }
                        // When no leaves are found in that range, oak leaves supply the sprite and
                        // tint.
                        if (leaf == null) leaf = Blocks.OAK_LEAVES.defaultBlockState();
                        canopySpriteIdx[idx] = LodSpriteRegistry.register(LodBlockColor.spritesOf(leaf));
                        if (canopySpriteIdx[idx] != -1) anyCanopySprite = true;
                        // teinte du feuillage à la position de la feuille
                        try { sp.set(wx, cTop, wz);
                            int lc = mc.getBlockColors().getColor(leaf, mc.level, sp, 0);
                            if (lc != -1 && canopyCol != null) canopyCol[idx] = lc & 0xFFFFFF;
                        } catch (Throwable ignoredLeafTint) { }
                    } catch (Throwable ignoredCanopySprite) { } }
                    }
                    // Reached only if the whole block above ran without throwing; otherwise the
                    // cell keeps the white tint from the fill.
                    tintRgb[idx] = t;
                } catch (Throwable ignoredSpriteTint) { }
                // An exception before registration leaves sIdx at -1, so the cell is drawn without
                // a sprite.
                spriteIdx[idx] = sIdx; if (sIdx != -1) anySprite = true;
            }
        }
        // tableaux transmis uniquement s'ils contiennent quelque chose
        if (!anySprite) { spriteIdx = null; tintRgb = null; }
        if (!anyCanopySprite) canopySpriteIdx = null;
        if (!anyVox) treeVoxels = null;
        // The heights, colours and sprite fields are handed over in one call; sampleChunkCeiling
        // passes true in the last argument where this path passes false.
        LodChunkCache.putGrid(cx, cz, res, heights, rr, gg, bb, canopyH, canopyCol, spriteIdx, tintRgb, canopySpriteIdx, treeVoxels, false);
    }

    /**
     * Échantillonnage en dimension COUVERTE : par colonne, le sol est le premier bloc plein
     * sous la hauteur du joueur, et le plafond le premier bloc plein au-dessus.
     */
    private static void sampleChunkCeiling(Minecraft mc, ChunkAccess chunk, int cx, int cz) {
        // Samples a covered dimension on an 8×8 grid relative to the player's height: for each
        // cell it scans down from four blocks above the player to the first full block as the
        // floor, then up from the floor or player height to the first full block as the ceiling.
        // Floors and ceilings are smoothed separately, the floor grid is stored through putGrid,
        // and the ceiling is attached to the stored entry afterwards.
        int minY = mc.level.getMinBuildHeight();
        int maxY = mc.level.getMaxBuildHeight();
        int res = NETHER_SAMPLE_RES;
        int step = 16 / res;
        int baseX = cx << 4, baseZ = cz << 4;
        // Without a player, the midpoint of the build range stands in as the reference height.
        int playerY = mc.player != null ? mc.player.getBlockY() : (minY + maxY) / 2;
        // The floor scan starts four blocks above the player but never above maxY - 2; a player at
        // y 70 starts the scan at 74.
        int refTop = Math.min(maxY - 2, playerY + 4);
        int[] heights = new int[res * res];
        float[] rr = new float[res * res], gg = new float[res * res], bb = new float[res * res];
        int[] spriteIdx = new int[res * res];
        int[] tintRgb = new int[res * res];
        java.util.Arrays.fill(spriteIdx, -1);
        java.util.Arrays.fill(tintRgb, 0xFFFFFF);
        int[] ceilH = new int[res * res];
        int[] ceilSprite = new int[res * res];
        int[] ceilTint = new int[res * res];
        java.util.Arrays.fill(ceilH, Integer.MIN_VALUE);
        java.util.Arrays.fill(ceilSprite, -1);
        java.util.Arrays.fill(ceilTint, 0xFFFFFF);
        boolean anyFloor = false, anyCeil = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int iz = 0; iz < res; iz++) {
            for (int ix = 0; ix < res; ix++) {
                int idx = iz * res + ix;
                int wx = baseX + ix * step + step / 2, wz = baseZ + iz * step + step / 2;
                // (1) SOL : premier bloc plein sous refTop
                int floorY = Integer.MIN_VALUE; BlockState floorBs = null;
                // Air, fluids and vegetation are skipped, and partial blocks such as slabs are
                // passed over, so the floor is the first full-shaped block.
                for (int y = refTop; y > minY; y--) {
                    p.set(wx, y, wz); BlockState s = chunk.getBlockState(p);
                    if (s.isAir() || !s.getFluidState().isEmpty() || isVegState(s)) continue;
                    if (Block.isShapeFullBlock(s.getShape(chunk, p))) { floorY = y; floorBs = s; break; }
                }
                // A column with no floor gets minY, keeps zero colour and no sprite, and skips the
                // ceiling search.
                if (floorY == Integer.MIN_VALUE) { heights[idx] = minY; continue; } // vide
                heights[idx] = floorY; anyFloor = true;
                // When colorOf returns null or throws, the cell uses a fixed reddish fallback
                // colour.
                try { float[] c = LodBlockColor.colorOf(mc, floorBs, new BlockPos(wx, floorY, wz));
                    if (c != null) { rr[idx] = c[0]; gg[idx] = c[1]; bb[idx] = c[2]; }
                    else { rr[idx] = 0.45f; gg[idx] = 0.20f; bb[idx] = 0.18f; }
                    LodBlockColor.Sprites sp = LodBlockColor.spritesOf(floorBs);
                    if (sp != null) spriteIdx[idx] = LodSpriteRegistry.register(sp);
                } catch (Throwable ignored) { rr[idx] = 0.45f; gg[idx] = 0.20f; bb[idx] = 0.18f; }
                // (2) PLAFOND : premier bloc plein au-dessus
                int ceilY = Integer.MIN_VALUE; BlockState ceilBs = null;
                // The ceiling scan starts above both the floor and the player, so a floor above
                // the player cannot report itself as a ceiling.
                for (int y = Math.max(floorY + 1, playerY); y < maxY; y++) {
                    p.set(wx, y, wz); BlockState s = chunk.getBlockState(p);
                    if (s.isAir() || !s.getFluidState().isEmpty()) continue;
                    if (Block.isShapeFullBlock(s.getShape(chunk, p))) { ceilY = y; ceilBs = s; break; }
                }
                if (ceilY != Integer.MIN_VALUE && ceilBs != null) {
                    ceilH[idx] = ceilY; anyCeil = true;
                    try { LodBlockColor.Sprites sp = LodBlockColor.spritesOf(ceilBs);
                        if (sp != null) ceilSprite[idx] = LodSpriteRegistry.register(sp);
                        float[] c = LodBlockColor.colorOf(mc, ceilBs, new BlockPos(wx, ceilY, wz));
                        // Floats in 0..1 are packed into 0xRRGGBB; {1.0, 0.5, 0.0} gives 255 << 16
                        // | 127 << 8 | 0 = 0xFF7F00.
                        if (c != null) ceilTint[idx] = ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
                    } catch (Throwable ignoredBlock) { }
                }
            }
        }
        // A chunk without any floor is not stored, and its ceiling data is dropped with it.
        if (!anyFloor) return;
        smoothGround(heights, res);
        if (anyCeil) smoothCeiling(ceilH, res);
        // No canopy, canopy sprite or voxel arrays are passed for covered dimensions.
        LodChunkCache.putGrid(cx, cz, res, heights, rr, gg, bb, null, null, spriteIdx, tintRgb, null, true);
        LodChunkCache.Entry e = LodChunkCache.get(cx, cz);
        // The ceiling can only be attached after putGrid, because the entry is looked up from the
        // cache it just wrote.
        if (e != null && anyCeil) e.setCeiling(ceilH, ceilSprite, ceilTint);
    }

    /** Lissage du plafond : même règle que {@link #smoothGround}, cellules sans plafond ignorées. */
    private static void smoothCeiling(int[] ceil, int res) {
        // NONE cells are neither smoothed nor used as neighbours, so a missing ceiling does not
        // pull its neighbours down.
        final int NONE = Integer.MIN_VALUE;
        // All reads use the unsmoothed copy, so the result does not depend on the order in which
        // cells are visited.
        int[] orig = ceil.clone();
        int[] nb = new int[4];
        for (int iz = 0; iz < res; iz++) for (int ix = 0; ix < res; ix++) {
            int idx = iz * res + ix; if (orig[idx] == NONE) continue;
            int n = 0;
            if (ix > 0 && orig[idx - 1] != NONE) nb[n++] = orig[idx - 1];
            if (ix < res - 1 && orig[idx + 1] != NONE) nb[n++] = orig[idx + 1];
            if (iz > 0 && orig[idx - res] != NONE) nb[n++] = orig[idx - res];
            if (iz < res - 1 && orig[idx + res] != NONE) nb[n++] = orig[idx + res];
            if (n == 0) continue;
            int nbMax = Integer.MIN_VALUE, nbMin = Integer.MAX_VALUE;
            for (int k = 0; k < n; k++) { if (nb[k] > nbMax) nbMax = nb[k]; if (nb[k] < nbMin) nbMin = nb[k]; }
            // A ceiling cell more than GROUND_SMOOTH_THRESHOLD from its neighbours snaps to the
            // nearest extreme: 80 with neighbours up to 72 differs by 8 and becomes 72.
            if (orig[idx] - nbMax > GROUND_SMOOTH_THRESHOLD) ceil[idx] = nbMax;
            else if (nbMin - orig[idx] > GROUND_SMOOTH_THRESHOLD) ceil[idx] = nbMin;
        }
    }

    /** Bloc de SURFACE réel : herbe/mycélium/podzol près du sommet, sinon premier bloc plein opaque. */
    private static BlockState surfaceBlock(ChunkAccess chunk, BlockPos.MutableBlockPos sp, int wx, int wz, int minY, int maxY) {
        // Finds the block whose sprite represents a column: grass, mycelium or podzol within the
        // top six blocks win; otherwise the first full opaque block within sixteen blocks below
        // the surface; null when neither is found or the height is out of range.
        int top;
        // wx & 15 gives the local column for negative coordinates too: -1 & 15 = 15.
        try { top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, wx & 15, wz & 15); } catch (Throwable t) { return null; }
        if (top <= minY || top >= maxY) return null;
        int y0 = Math.min(top, maxY - 1);
        // The loop visits y0 down to y0 - 5, six blocks, stopping early above minY.
        for (int yy = y0; yy > Math.max(minY, y0 - 6); yy--) {
            sp.set(wx, yy, wz); BlockState s = chunk.getBlockState(sp);
            if (s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.MYCELIUM) || s.is(Blocks.PODZOL)) return s;
        }
        // limit-- caps the second scan at sixteen blocks, so a deep hole of air or fluid ends with
        // null rather than a long walk.
        int limit = 16;
        for (int y = top; y > minY && limit-- > 0; y--) {
            sp.set(wx, y, wz); BlockState s = chunk.getBlockState(sp);
            if (s.isAir() || !s.getFluidState().isEmpty() || isVegState(s)) continue;
            if (isFullOpaque(s, chunk, sp)) return s;
        }
        return null;
    }

    /**
     * Full means a full collision shape and the ability to occlude; if either check throws, the
     * block counts as full and opaque.
     */
    private static boolean isFullOpaque(BlockState s, ChunkAccess chunk, BlockPos pos) {
        try { if (!Block.isShapeFullBlock(s.getCollisionShape(chunk, pos))) return false; return s.canOcclude(); }
        catch (Throwable t) { return true; }
    }

    /** Ramène une cellule qui dépasse ses voisins (ou reste en dessous) de plus de
     *  {@link #GROUND_SMOOTH_THRESHOLD} blocs au voisin le plus proche en hauteur. */
    private static void smoothGround(int[] heights, int res) {
        // Compares every cell with its four edge neighbours in the unsmoothed copy; a spike or pit
        // more than GROUND_SMOOTH_THRESHOLD beyond all of them snaps to the nearest neighbour
        // height, not to the average. Example: 90 with neighbours 70, 72, 75 and 80 becomes 80; 60
        // with neighbours 70 to 80 becomes 70.
        final int[] orig = heights.clone();
        final int[] nb = new int[4];
        for (int iz = 0; iz < res; iz++) {
            for (int ix = 0; ix < res; ix++) {
                int idx = iz * res + ix;
                int n = 0;
                if (ix > 0)       { nb[n++] = orig[idx - 1]; }
                if (ix < res - 1) { nb[n++] = orig[idx + 1]; }
                if (iz > 0)       { nb[n++] = orig[idx - res]; }
                if (iz < res - 1) { nb[n++] = orig[idx + res]; }
                // Edge cells have two or three neighbours; n is zero only for a 1×1 grid.
                if (n == 0) continue;
                int nbMax = Integer.MIN_VALUE, nbMin = Integer.MAX_VALUE;
                for (int k = 0; k < n; k++) { if (nb[k] > nbMax) nbMax = nb[k]; if (nb[k] < nbMin) nbMin = nb[k];
                }
                if (orig[idx] - nbMax > GROUND_SMOOTH_THRESHOLD) {
                    heights[idx] = nbMax;
                } else if (nbMin - orig[idx] > GROUND_SMOOTH_THRESHOLD) {
                    heights[idx] = nbMin;
                }
            }
        }
    }
    /** Canopée : retire les cellules d'arbre isolées, puis plafonne chaque sommet à
     *  voisin max + 1 et à sol + {@link #CANOPY_MAX_RISE}. */
    private static void smoothCanopy(int[] canopyH, int[] ground, int res) {
        // Runs two passes, each over a fresh copy: first it drops tree cells with no tree
        // neighbour, then it caps the rest at one block above the highest neighbour and at
        // CANOPY_MAX_RISE above the cell's ground. Example: top 90, highest neighbour 84, ground
        // 78 gives 85, then the cap of 86 leaves 85.
        final int NONE = Integer.MIN_VALUE;
        // Reading from the copy in the first pass means removing one orphan never turns its
        // neighbour into an orphan in the same pass.
        int[] orig = canopyH.clone();
        // 1) ORPHELIN = cellule d'arbre sans aucun voisin d'arbre → supprimée.
        for (int iz = 0; iz < res; iz++) for (int ix = 0; ix < res; ix++) {
            int idx = iz * res + ix;
            if (orig[idx] == NONE) continue;
            boolean neighbour = (ix > 0 && orig[idx - 1] != NONE) || (ix < res - 1 && orig[idx + 1] != NONE)
                    || (iz > 0 && orig[idx - res] != NONE) || (iz < res - 1 && orig[idx + res] != NONE);
            if (!neighbour) canopyH[idx] = NONE;
        }
        // The cap pass compares against the canopy after orphan removal, so removed cells do not
        // raise their neighbours' limit.
        orig = canopyH.clone(); // orig = canopée post-orphelin
        // 2) PLAFOND.
        for (int iz = 0; iz < res; iz++) for (int ix = 0; ix < res; ix++) {
            int idx = iz * res + ix;
            if (canopyH[idx] == NONE) continue;
            int maxNb = NONE;
            if (ix > 0 && orig[idx - 1] != NONE) maxNb = Math.max(maxNb, orig[idx - 1]);
            if (ix < res - 1 && orig[idx + 1] != NONE) maxNb = Math.max(maxNb, orig[idx + 1]);
            if (iz > 0 && orig[idx - res] != NONE) maxNb = Math.max(maxNb, orig[idx - res]);
            if (iz < res - 1 && orig[idx + res] != NONE) maxNb = Math.max(maxNb, orig[idx + res]);
            // A cell whose neighbours are all NONE keeps its height here and is bounded only by
            // the ground cap.
            if (maxNb != NONE && canopyH[idx] > maxNb + 1) canopyH[idx] = maxNb + 1;
            // ground must be the already smoothed heights so the cap follows the terrain that will
            // be drawn.
            int ceil = ground[idx] + CANOPY_MAX_RISE;
            if (canopyH[idx] > ceil) canopyH[idx] = ceil;
        }
    }

    /**
     * Descend depuis {@code topY - 1} tant que le bloc est de l'air ou de la végétation et
     * renvoie le dessus du premier bloc « vrai » (ou d'un fluide). Si rien n'est trouvé dans
     * la limite de descente, renvoie {@code topY}.
     */
    private static int scanGround(ChunkAccess chunk, int x, int topY, int z, int minY) {
        // The descent stops after MAX_DROP = 40 blocks or at minY. Example: topY 100, leaves from
        // 99 to 95, dirt at 94 gives 95.
        final int MAX_DROP = 40;
        int y = topY - 1, dropped = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y, z);
        try {
            // Air or vegetation all the way down within the limit falls through to return topY
            // unchanged.
            while (y > minY && dropped < MAX_DROP) {
                p.setY(y);
                BlockState s = chunk.getBlockState(p);
                // A fluid ends the descent just like solid ground, so trees standing in water keep
                // the water level.
                if (!s.getFluidState().isEmpty()) return y + 1;
                if (!s.isAir() && !isVegState(s)) return y + 1;
                y--; dropped++;
            }
        } catch (Throwable t) { return topY; }
        return topY;
    }

    /** La colonne contient-elle un bloc de feuilles ou de tronc entre le sol et le sommet ? */
    private static boolean columnHasTreeBlock(ChunkAccess chunk, int x, int ground, int top, int z) {
        // Scans from top - 1 down to the ground block itself, inclusive; a lookup failure reports
        // no tree.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        try {
            for (int y = top - 1; y >= ground; y--) {
                p.set(x, y, z);
                BlockState s = chunk.getBlockState(p);
                if (s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)) return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /** Empaquette la colonne d'arbre au-dessus du sol en 32 tranches (1 tronc, 2 feuilles ;
     *  vignes et bambou ignorés), jusqu'au dernier bloc de feuilles ou de tronc. */
    private static long packTreeColumn(ChunkAccess chunk, BlockPos.MutableBlockPos p, int x, int ground, int top, int z,
            int maxY) {
        // First lowers realTop from min(top, maxY - 1) to the highest leaf or log, stopping at
        // base, then packs one slice per block from base upward. Example: ground 64 with the
        // highest leaf at 70 gives base 65 and slices 0 to 5 for y 65 to 70.
        int base = ground + 1;
        int realTop = Math.min(top, maxY - 1);
        try {
            // If no leaf or log is found, realTop ends at base and only that one block is packed.
            for (; realTop > base; realTop--) {
                p.set(x, realTop, z);
                BlockState t = chunk.getBlockState(p);
                if (t.is(BlockTags.LEAVES) || t.is(BlockTags.LOGS)) break;
            }
        } catch (Throwable ignored) { }
        long packed = 0L;
        try {
            // Slices stop at VOX_SLICES or at realTop, whichever comes first, so taller trees are
            // cut off.
            for (int s = 0; s < LodChunkCache.Entry.VOX_SLICES; s++) {
                int y = base + s;
                if (y > realTop) break;
                p.set(x, y, z);
                BlockState st = chunk.getBlockState(p);
                // Vines and bamboo are packed as empty even inside a tree column; any other block
                // that is neither leaf nor log is empty too.
                boolean ignore = st.is(Blocks.VINE) || st.is(Blocks.BAMBOO) || st.is(Blocks.BAMBOO_SAPLING);
                int state = ignore ? LodChunkCache.Entry.VOX_EMPTY : st.is(BlockTags.LEAVES) ? LodChunkCache.Entry.VOX_LEAF : st.is(BlockTags.LOGS) ? LodChunkCache.Entry.VOX_LOG : LodChunkCache.Entry.VOX_EMPTY;
                if (state != LodChunkCache.Entry.VOX_EMPTY) packed = LodChunkCache.Entry.voxSet(packed, s, state);
            }
        } catch (Throwable ignored) { }
        return packed;
    }

    /** Première plante non pleine et non occultante (plante en croix) entre le sommet et le sol. */
    private static BlockState xPlantAt(ChunkAccess chunk, BlockPos.MutableBlockPos p, int x, int ground, int top, int z) {
        try {
            // Scans from the surface down to just above the ground; when top is below ground + 1
            // the single block at ground + 1 is still checked.
            for (int y = Math.max(ground + 1, top); y >= ground + 1; y--) {
                p.set(x, y, z);
                BlockState s = chunk.getBlockState(p);
                if (s.isAir() || !s.getFluidState().isEmpty() || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)
                        || s.is(Blocks.VINE) || s.is(Blocks.BAMBOO) || s.is(Blocks.BAMBOO_SAPLING)
                        || s.is(Blocks.SNOW)) continue;
                try {
                    // A shape lookup that throws is ignored for that block only, and the scan
                    // moves on.
                    boolean notFull = !Block.isShapeFullBlock(s.getShape(chunk, p));
                    boolean notOccluding = !s.canOcclude();
                    if (notFull && notOccluding) return s;
                } catch (Throwable ignored) { }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Détecte un surplomb sous {@code topY} : une lèvre de moins de {@link #OVERHANG_MAX_LIP}
     * blocs solides, puis au moins {@link #OVERHANG_MIN_GAP} blocs non solides. Renvoie le Y
     * juste au-dessus du haut du vide, sinon {@link Integer#MIN_VALUE}.
     */
    private static int detectOverhangBottom(ChunkAccess chunk, BlockPos.MutableBlockPos p, int x, int topY, int z, int minY) {
        // Walks down from topY - 1 over at most OVERHANG_MAX_LIP solid blocks, then requires
        // OVERHANG_MIN_GAP non-solid blocks beneath them. Example: topY 80, solid at 79 and 78,
        // open at 77, 76 and 75 gives lip 2, gap 3 and a result of 78. A lip of zero is allowed,
        // so an open column with a three-block gap also counts.
        try {
            int y = topY - 1;
            // 1) lèvre : blocs solides consécutifs.
            int lip = 0;
            while (y > minY && lip < OVERHANG_MAX_LIP) {
                p.set(x, y, z);
                BlockState s = chunk.getBlockState(p);
                boolean solid = !s.isAir() && s.getFluidState().isEmpty()
                        && Block.isShapeFullBlock(s.getCollisionShape(chunk, p));
                if (!solid) break;
                y--;
                lip++;
            }
            // lèvre trop épaisse (plaque) : ce n'est pas un surplomb.
            if (lip >= OVERHANG_MAX_LIP) return Integer.MIN_VALUE;
            // 2) vide : au moins OVERHANG_MIN_GAP blocs non solides consécutifs sous la lèvre.
            int gap = 0;
            // gapTop is the first non-solid block below the lip, so gapTop + 1 is the lowest lip
            // block.
            int gapTop = y;
            while (y > minY && gap < OVERHANG_MIN_GAP) {
                p.set(x, y, z);
                BlockState s = chunk.getBlockState(p);
                boolean solid = !s.isAir() && s.getFluidState().isEmpty()
                        && Block.isShapeFullBlock(s.getCollisionShape(chunk, p));
                if (solid) break;
                y--;
                gap++;
            }
            // Hitting a solid block or minY before three open blocks means this is no overhang.
            if (gap < OVERHANG_MIN_GAP) return Integer.MIN_VALUE;
            // Any exception while probing also yields Integer.MIN_VALUE, read as no overhang.
            return gapTop + 1;
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /** Masque voxel d'une colonne : bit posé pour chaque tranche dont le bloc a une collision pleine. */
    private static long packTerrainColumn(ChunkAccess chunk, BlockPos.MutableBlockPos p, int x, int base, int top, int z) {
        // Sets slice s to 1 when the block at base + s has a full collision shape and no fluid,
        // for up to VOX_SLICES slices and never past top; with base 60 and top 62 only slices 0 to
        // 2 are examined.
        long mask = 0L;
        try {
            for (int s = 0; s < LodChunkCache.Entry.VOX_SLICES; s++) {
                int y = base + s;
                if (y > top) break;
                p.set(x, y, z);
                BlockState bs = chunk.getBlockState(p);
                boolean solid = !bs.isAir() && bs.getFluidState().isEmpty()
                        && Block.isShapeFullBlock(bs.getCollisionShape(chunk, p));
                if (solid) mask = LodChunkCache.Entry.voxSet(mask, s, 1);
            }
        } catch (Throwable ignored) { }
        return mask;
    }

    /**
     * Allocates a new BlockPos per call; a failed lookup counts as not vegetation.
     */
    private static boolean isVegetation(ChunkAccess chunk, int x, int y, int z) {
        try { return isVegState(chunk.getBlockState(new BlockPos(x, y, z))); } catch (Throwable t) { return false; }
    }
    /**
     * Logs, mushroom blocks, snow layers and any BushBlock subclass all count, so the ground
     * search passes through trunks and thin snow as well as plants.
     */
    private static boolean isVegState(BlockState s) {
        return s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS) || s.is(BlockTags.FLOWERS)
            || s.is(BlockTags.SAPLINGS) || s.is(Blocks.DEAD_BUSH) || s.is(Blocks.SHORT_GRASS)
            || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN) || s.is(Blocks.LARGE_FERN)
            || s.is(Blocks.BAMBOO) || s.is(Blocks.BAMBOO_SAPLING) || s.is(Blocks.VINE)
            || s.is(Blocks.SNOW) || s.is(Blocks.MUSHROOM_STEM) || s.is(Blocks.BROWN_MUSHROOM_BLOCK)
            || s.is(Blocks.RED_MUSHROOM_BLOCK) || s.getBlock() instanceof BushBlock;
    }

    /** Couleur du feuillage au sommet : couleur du bloc juste sous {@code topY}. */
    private static int canopyColor(Minecraft mc, ChunkAccess chunk, int x, int topY, int z) {
        // Reads the block just below the canopy top, where hSurf points one past the top block.
        try {
            BlockPos pos = new BlockPos(x, topY - 1, z);
            float[] c = LodBlockColor.colorOf(mc, chunk.getBlockState(pos), pos);
            if (c == null) return 0x2E6B2E;
            // Floats in 0..1 are packed into 0xRRGGBB; a null colour or any exception uses a fixed
            // fallback green.
            return ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
        } catch (Throwable t) {
            return 0x2E6B2E;
        }
    }

    // référentiel rendu ------------------------------------------------------------
    static void onFrame(RenderLevelStageEvent event, Minecraft mc) {
        // ferme un batch éventuellement laissé ouvert par une passe précédente
        LodDrawBatch.end();
        // A world change first lets the stores save or leave, then clearAll drops every mesh and
        // cache, and only then are the stores told to join and the sprites warmed again, so
        // nothing from the old world reaches the new one.
        if (mc.level != lastLevel) {
            LodCacheStore.onWorldLeave();
            VoxelLodStore.onWorldLeave();
            SurfaceMapLayer.onWorldLeave();
            lastLevel = mc.level;
            clearAll();
            // With no world left, the pregeneration queue is cleared and nothing is drawn.
            if (mc.level == null) { LodPregenScheduler.clear(); return; }
            else { LodCacheStore.onWorldJoin(); VoxelLodStore.onWorldJoin(); SurfaceMapLayer.onWorldJoin(); LodMapFocus.reset(); prewarmSprites(); }
        }

        // Disabled LOD or a covered dimension returns before uploads and scheduling, so queued
        // results wait in UPLOADS until drawing resumes.
        if (!LordaTraConfig.get().isLodEnabled()) return;
        if (lodBlockedInCurrentDim(mc)) return;

        // Counts only frames that passed these checks, so the periodic eviction below also pauses
        // while LOD is off.
        frameCounter++;

        final Vec3 cam = event.getCamera().getPosition();
        final int pcx = mc.player.chunkPosition().x;
        final int pcz = mc.player.chunkPosition().z;

        // changement de rayon : éviction, et en cas d'agrandissement on remarque les régions en cache
        final int viewNow = rFar();
        // lastViewDist starts at -1, so the first frame counts as growth and re-marks all cached
        // regions. The eviction radius in regions is view / 8 + 2; a view of 256 keeps regions up
        // to 34 regions away.
        if (viewNow != lastViewDist) {
            boolean grew = viewNow > lastViewDist;
            lastViewDist = viewNow;
            evictFar(Math.floorDiv(pcx, 8), Math.floorDiv(pcz, 8), (viewNow / 8) + 2);
            if (grew) markLoadedRegionsDirty();
        }

        // Uploads are drained before scheduling so regions whose results arrive this frame leave
        // BUILDING and can be picked again at once.
        drainUploads();
        drainTexUploads();
        scheduleBuilds(mc, pcx, pcz);

        final Matrix4f base = VoxelLodRenderer.viewMatrix(event.getCamera(), event.getModelViewMatrix());
        final Matrix4f projection = extendedProjection(event.getProjectionMatrix());

        final ShaderInstance shader = LodLightPass.shader();
        // Returning here still leaves builds scheduled this frame, so meshes keep being prepared
        // while no shader is available.
        if (shader == null) return;

        LodLightPass.bindTexture();

        // A light-pass toggle clears every mesh and skips drawing this frame; all regions are
        // rebuilt for the new path.
        if (lastLightPass != LodLightPass.ENABLED) { lastLightPass = LodLightPass.ENABLED; clearAll(); return; }
        Frustum frustum = new Frustum(base, projection);
        frustum.prepare(cam.x, cam.y, cam.z);

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // assombrissement linéaire selon skyDarken (plein jour = 1, nuit ≈ 22 %)
        float dayLight = 1.0F - (mc.level.getSkyDarken() / 11.0F) * 0.78F;
        RenderSystem.setShaderColor(dayLight, dayLight, dayLight, 1.0F);

        int prx = Math.floorDiv(pcx, 8); int prz = Math.floorDiv(pcz, 8);

        // boucle de dessin ------------------------------------------------------
        var it = MESHES.entrySet().iterator();
        final boolean texturedActive = false; // passe texturée désactivée
        final int texR = LordaTraConfig.get().getLodTexturedRadius();
        while (it.hasNext()) {
            Map.Entry<Long, LodRegionMesh> en = it.next();
            long key = en.getKey();
            LodRegionMesh mesh = en.getValue();

            int rx = keyRx(key), rz = keyRz(key);
            // Distance is measured in chunks from the region's centre chunk, rx * 8 + 4, using the
            // larger axis: region 2 has centre 20, so with the player at chunk 0 the distance is
            // 20.
            int ccx = rx * 8 + 4, ccz = rz * 8 + 4; int regionDist = Math.max(Math.abs(ccx - pcx), Math.abs(ccz - pcz));
            if (regionDist > rFar()) continue;

            // niveau devenu inadapté → reconstruire, sauf si un build est déjà en cours
            int desired = desiredLevel(rx, rz, pcx, pcz);
            // The stale mesh keeps drawing until the rebuilt one is uploaded, which avoids holes
            // while the level changes.
            if (mesh.level != desired && !BUILDING.contains(key)) DIRTY.add(key);

            if (mesh.isEmpty()) continue;

            final double ox = rx * 8 * 16.0;
            final double oz = rz * 8 * 16.0;
            final double sz = 8 * 16.0;
            // The box spans the whole 128-block region with a four-block margin above and below
            // the mesh's height range.
            if (!frustum.isVisible(new AABB(ox, mesh.minH - 4, oz, ox + sz, mesh.maxH + 4, oz + sz))) continue;

            // The region origin is placed relative to the camera in x and z, while y uses -cam.y
            // so mesh heights stay in world y.
            Matrix4f mv = new Matrix4f(base).translate((float) (ox - cam.x), (float) (-cam.y), (float) (oz - cam.z));
            mesh.draw(mv, projection, shader);
        }

        if (texturedActive) drawTexturedPass(mc, base, projection, cam, pcx, pcz, frustum);

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableCull();
        // Closes the batch opened by the draws above; after it, every 256th counted frame evicts
        // regions beyond rFar() / 8 + 4 regions, a wider ring than the eviction run on a radius
        // change.
        LodDrawBatch.end();

        // éviction périodique des régions lointaines
        if ((frameCounter & 0xFF) == 0) evictFar(prx, prz, rFar() / 8 + 4);
    }

    private static int lastTexLightStep = -1;
    /**
     * Last altitude state seen by drawTexturedPass; crossing the threshold in either direction
     * drops every textured mesh.
     */
    private static boolean wasHighAltitude = false; // textured
    /** Couche de plantes en croix : désactivée. */
    private static final boolean XPLANT_ENABLED = false;

    /** Rendu TEXTURÉ proche : maillages texturés (atlas de blocs + lightmap), puis plantes en cutout. */
    private static void drawTexturedPass(Minecraft mc, Matrix4f base, Matrix4f projection, Vec3 cam,
                                          int pcx, int pcz, Frustum frustum) {
        // Draws region meshes with the block atlas and lightmap inside the textured radius,
        // scheduling missing or mismatched textured bakes under per-frame budgets, then draws
        // cross plants with the cutout shader. Bakes normally run on the pool and arrive via
        // drainTexUploads; before the sprites are warmed a bake runs synchronously on this thread.
        ShaderInstance texShader = GameRenderer.getPositionColorTexLightmapShader();
        if (texShader == null) return;

        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        // The light layer stays on for both the textured and plant draws and is turned off at the
        // end of the method.
        Minecraft.getInstance().gameRenderer.lightTexture().turnOnLightLayer();

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // Same day/night factor as the flat pass: 1.0 at full day, 0.22 at full darkness.
        float texDayLight = 1.0F - (mc.level.getSkyDarken() / 11.0F) * 0.78F;
        // Sous Iris, on applique la luminosité jour/nuit via la couleur de shader.
        if (irisShadersActive()) RenderSystem.setShaderColor(texDayLight, texDayLight, texDayLight, 1.0F);
        else                     RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        final float light = 1.0F;
        // Passed to each bake together with the player's chunk, so builds see the render distance
        // of this frame.
        int effectiveRd = mc.options.getEffectiveRenderDistance();
        // plafonds de constructions texturées par frame
        int texFirstBuildsThisFrame = 0;
        int texRebuildsThisFrame   = 0;
        // déplacement du joueur depuis le tick précédent
        double moveX = (mc.player.getX() - mc.player.xo);
        double moveZ = (mc.player.getZ() - mc.player.zo);
        double moveY = (mc.player.getY() - mc.player.yo);
        double moveSq = moveX*moveX + moveY*moveY + moveZ*moveZ;
        // 0.0144 is 0.12 squared, so the player counts as moving above 0.12 blocks per tick;
        // rebuilds then wait until the player stops.
        boolean playerMoving = moveSq > 0.0144;

        int playerAboveGround = 0;
        try {
            int groundY = mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, (int) Math.floor(cam.x),
                    (int) Math.floor(cam.z));
            // Height of the camera above the WORLD_SURFACE height at its column, clamped at zero;
            // a lookup failure leaves it at zero.
            playerAboveGround = Math.max(0, (int) cam.y - groundY);
        } catch (Throwable ignored) { }
        // franchissement du seuil de haute altitude : tous les maillages texturés sont invalidés
        boolean highNow = playerAboveGround >= 128;
        // Textured meshes are baked with the altitude in hand, so crossing 128 blocks above ground
        // in either direction discards them all.
        if (highNow != wasHighAltitude) {
            wasHighAltitude = highNow;
            for (LodRegionMesh m : MESHES.values()) m.setTextured(null, -1);
        }
        int viewDistChunks = rFar();

        for (Map.Entry<Long, LodRegionMesh> en : MESHES.entrySet()) {
            long       key  = en.getKey();
            LodRegionMesh mesh = en.getValue();
            int rx = keyRx(key), rz = keyRz(key);
            int rcx = rx*8+4, rcz = rz*8+4;
            int rDist = Math.max(Math.abs(rcx - pcx), Math.abs(rcz - pcz));
            // Regions outside either the LOD radius or the textured radius get no textured draw.
            if (rDist > viewDistChunks || rDist > LordaTraConfig.get().getLodTexturedRadius()) continue;
            desiredLevel(rx, rz, pcx, pcz);
            double ox = rx*8.0*16.0, oz = rz*8.0*16.0, sz = 8.0*16.0;
            // A fixed vertical span from -64 to 320 is used because the textured mesh height range
            // is not tracked here.
            if (!frustum.isVisible(new AABB(ox, -64,    oz, ox + sz, 320, oz + sz))) continue;

            // arbres : toujours ≤ 21, jamais ≥ 27, hystérésis entre les deux
            boolean wantTrees;
            // Within 21 chunks trees are always wanted and from 27 never; in between an existing
            // mesh keeps its current setting, and a region with no textured mesh takes trees only
            // up to 24. Example: at 25 a mesh built with trees keeps them, while a new one is
            // built without.
            if (rDist <= 21) wantTrees = true;
            else if (rDist >= 27) wantTrees = false;
            else wantTrees = (!mesh.hasTextured() ? rDist <= 24 : mesh.texturedHasTrees());
            // A tree mismatch is the only cause of a rebuild for a region that already has a
            // textured mesh.
            boolean treesMismatch = mesh.hasTextured() && mesh.texturedHasTrees() != wantTrees;

            boolean needTexBuild = !mesh.hasTextured() || treesMismatch;
            if (needTexBuild) {
                boolean budgetOk;
                boolean isFirstBuild = !mesh.hasTextured();
                if (isFirstBuild) {
                    budgetOk = texFirstBuildsThisFrame < TEX_FIRST_BUILDS_PER_FRAME;
                } else {
                    budgetOk = texRebuildsThisFrame < TEX_REBUILDS_PER_FRAME && !playerMoving;
                }
                // When the budget is spent, a region with no textured mesh is skipped, while one
                // with a mesh draws its old mesh.
                if (!budgetOk) {
                    if (!mesh.hasTextured()) continue;
                } else {
                    // An async bake needs warmed sprites, no bake already running for the key, and
                    // a free slot under TEX_IN_FLIGHT_MAX; otherwise the existing mesh, if any, is
                    // drawn.
                    if (spritesWarmed && !TEX_BUILDING.contains(key) && TEX_IN_FLIGHT.get() < TEX_IN_FLIGHT_MAX) {
                        if (isFirstBuild) texFirstBuildsThisFrame++;
                        else texRebuildsThisFrame++;
                        final int aboveGroundCap = playerAboveGround;
                        final int genCap = generation;
                        // Altitude, generation and the loaded-chunk grid are captured on this
                        // thread, so the worker uses a fixed snapshot.
                        final boolean[] loadedCap = captureLoaded(mc, rx, rz);
                        TEX_BUILDING.add(key);
                        TEX_IN_FLIGHT.incrementAndGet();
                        // The in-flight count is lowered before the result is queued, and a failed
                        // bake still queues a null result, so drainTexUploads always clears
                        // TEX_BUILDING for the key.
                        executor().submit(() -> {
                            LodTexMeshBuilder.Result tr = null;
                            try { tr = LodTexMeshBuilder.build(
                                     rx, rz, TEX_LEVEL, pcx, pcz, effectiveRd, light, aboveGroundCap, loadedCap);
                            } catch (Throwable t) { tr = null; }
                            finally { TEX_IN_FLIGHT.decrementAndGet(); }
                            TEX_UPLOADS.add(new TexBuilt(key, genCap, TEX_LEVEL,
                                                          wantTrees, tr));
                        });
                        // A first bake leaves nothing to draw until its result is uploaded on a
                        // later frame.
                        if (!mesh.hasTextured()) continue; // rien à dessiner tant que le bake n'est pas arrivé
                    } else if (!spritesWarmed) {
                        // sprites non préchauffés : construction synchrone de secours
                        LodTexMeshBuilder.Result tr = LodTexMeshBuilder.build(
                                 rx, rz, TEX_LEVEL, pcx, pcz, effectiveRd, light,
                                playerAboveGround, captureLoaded(mc, rx, rz));
                        // The synchronous fallback charges the same per-frame budgets as the async
                        // path.
                        if (isFirstBuild) texFirstBuildsThisFrame++;
                        else texRebuildsThisFrame++;
                        // A failed synchronous bake drops any existing textured mesh, so the
                        // region draws nothing textured.
                        if (tr == null) {
                            if (mesh.hasTextured()) mesh.setTextured(null, -1);
                            continue;
                        }
                        // The allocators are closed once the mesh has taken the mesh data and
                        // plant mesh, the same order drainTexUploads uses.
                        mesh.setTextured(tr.meshData, TEX_LEVEL);
                        mesh.setTexturedHasTrees(wantTrees);
                        if (tr.allocator != null) tr.allocator.close();
                        mesh.setPlants(tr.plantMesh);
                        if (tr.plantAllocator != null) tr.plantAllocator.close();
                    } else if (!mesh.hasTextured()) {
                        continue;
                    }
                }
            }

            Matrix4f mv = new Matrix4f(base).translate(
                    (float) (ox - cam.x), (float) (-cam.y), (float) (oz - cam.z));
            mesh.drawTextured(mv, projection, texShader);
        }

        // plantes en cutout
        {
            // Plants are drawn in a second loop after every textured mesh and are limited only by
            // the LOD radius and the frustum, not by the textured radius.
            ShaderInstance cutoutShader = GameRenderer.getRendertypeCutoutShader();
            if (cutoutShader != null) {
                for (Map.Entry<Long, LodRegionMesh> en : MESHES.entrySet()) {
                    LodRegionMesh m = en.getValue();
                    if (!m.hasPlants()) continue;
                    long key = en.getKey();
                    int rx = keyRx(key), rz = keyRz(key);
                    int rcx = rx*8+4, rcz = rz*8+4;
                    // Uses the same centre-chunk distance as the textured loop.
                    if (Math.max(Math.abs(rcx - pcx), Math.abs(rcz - pcz)) > viewDistChunks) continue;
                    double ox = rx*8.0*16.0, oz = rz*8.0*16.0, sz = 8.0*16.0;
                    if (!frustum.isVisible(new AABB(ox, -64, oz, ox+sz, 320, oz+sz))) continue;
                    Matrix4f mv = new Matrix4f(base).translate((float)(ox - cam.x), (float)(-cam.y), (float)(oz - cam.z));
                    m.drawPlants(mv, projection, cutoutShader);
                }
            }
        }

        // Restores the light layer, shader colour, blend and cull state for the rendering that
        // follows.
        Minecraft.getInstance().gameRenderer.lightTexture().turnOffLightLayer();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    // ===== SHADERPACK : Iris (par réflexion) =====
    private static boolean IRIS_LOOKED_UP = false;
    /**
     * Methods and the API instance are looked up by reflection, so the code runs whether or not
     * Iris is installed.
     */
    private static Method IRIS_IN_USE_M = null;
    private static Object IRIS_API_INST = null;

    /** true si Iris est présent et qu'un shaderpack est actif. */
    public static boolean irisShadersActive() {
        // The lookup runs only once: on failure the method stays null, and every later call
        // returns false without retrying. Any exception at call time also yields false.
        try {
            if (!IRIS_LOOKED_UP) {
                IRIS_LOOKED_UP = true;
                // IRIS_API_INST is filled only here, so the shadow and pack-name helpers depend on
                // this method running first, which both do.
                try {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    IRIS_API_INST = api.getMethod("getInstance").invoke(null);
                    IRIS_IN_USE_M = api.getMethod("isShaderPackInUse");
                } catch (Throwable t) { IRIS_IN_USE_M = null; }
            }
            if (IRIS_IN_USE_M == null || IRIS_API_INST == null) return false;
            Object r = IRIS_IN_USE_M.invoke(IRIS_API_INST);
            // Any result other than a Boolean true, including null, counts as false.
            return r instanceof Boolean b && b;
        } catch (Throwable e) { return false; }
    }

    /** true si Iris est en train de rendre la passe d'ombres. */
    private static boolean IRIS_SHADOW_LOOKED_UP = false;
    private static Method IRIS_SHADOW_M = null;

    /**
     * Checks irisShadersActive first, which also ensures the API instance has been looked up.
     */
    public static boolean irisRenderingShadowPass() {
        try {
            if (!irisShadersActive()) return false;
            if (!IRIS_SHADOW_LOOKED_UP) {
                IRIS_SHADOW_LOOKED_UP = true;
                try {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    // Tries several method names in order and keeps the first one that exists; if
                    // none exists the result stays false for good.
                    for (String n : new String[]{"isRenderingShadowPass", "isRenderingShadow", "isShadowPass"}) {
                        try { IRIS_SHADOW_M = api.getMethod(n); break; } catch (NoSuchMethodException ignored) { }
                    }
                } catch (Throwable t) { IRIS_SHADOW_M = null; }
            }
            if (IRIS_SHADOW_M == null || IRIS_API_INST == null) return false;
            Object r = IRIS_SHADOW_M.invoke(IRIS_API_INST);
            return r instanceof Boolean b && b;
        } catch (Throwable e) { return false; }
    }

    /** Nom du shaderpack actif via l'API Iris, en minuscules (ou null). */
    private static boolean IRIS_NAME_LOOKED_UP = false;
    private static Method IRIS_PACK_NAME_M = null;

    /**
     * Returns null when no shader pack is active, the lookup fails, or no matching method exists;
     * the name is lower-cased so the blocklist match can be case-insensitive.
     */
    public static String currentShaderPackName() {
        try {
            if (!irisShadersActive()) return null;
            if (!IRIS_NAME_LOOKED_UP) {
                IRIS_NAME_LOOKED_UP = true;
                try {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    // The first existing name wins; failures are remembered, so no later call
                    // retries.
                    for (String m : new String[]{"getCurrentShaderPackName", "getCurrentPackName", "getShaderPackName"}) {
                        try { IRIS_PACK_NAME_M = api.getMethod(m); break; }
                        catch (Throwable ignored) { }
                    }
                } catch (Throwable t) { IRIS_PACK_NAME_M = null; }
            }
            if (IRIS_PACK_NAME_M == null || IRIS_API_INST == null) return null;
            Object r = IRIS_PACK_NAME_M.invoke(IRIS_API_INST);
            // le nom peut être renvoyé dans un Optional
            if (r instanceof Optional<?> opt) r = opt.orElse(null);
            // An empty Optional becomes null; any other object is turned into a string through
            // toString before lower-casing.
            return r == null ? null : r.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable e) { return null; }
    }

    /**
     * Last blocklist fragment that was logged, so a match is logged once rather than every frame.
     */
    private static String LAST_BLOCKLIST_MATCH = null;

    /** true si le shaderpack actif contient un fragment de {@code lod_shader_blocklist}. */
    public static boolean lodBlockedByShaderpack() {
        // Matches each comma-separated, trimmed, lower-cased fragment as a substring of the pack
        // name; empty fragments are ignored. Example: list "Foo, bar" and pack "my_foo_pack" match
        // on "foo". Any exception returns false.
        try {
            String pack = currentShaderPackName();
            if (pack == null || pack.isEmpty()) return false;
            String list = LordaTraConfig.get().getLodShaderBlocklist();
            if (list == null || list.isBlank()) return false;
            // Fragments are tested in list order, and the first match ends the search.
            for (String frag : list.toLowerCase(Locale.ROOT).split(",")) {
                String f = frag.trim();
                if (!f.isEmpty() && pack.contains(f)) {
                    if (!f.equals(LAST_BLOCKLIST_MATCH)) {
                        LAST_BLOCKLIST_MATCH = f;
                        LordaTra.LOGGER.info("[LordaTra/LOD] Shaderpack \u00ab {} \u00bb incompatible avec le LOD \u2192 LOD masqu\u00e9 (liste : lod_shader_blocklist dans le config client).",
                                pack);
                    }
                    return true;
                }
            }
            return false;
        } catch (Throwable e) { return false; }
    }

    /** Recule le plan lointain d'une projection perspective à {@code far} blocs. */
    private static Matrix4f extendedProjection(Matrix4f p) {
        // For a standard OpenGL perspective matrix m22 = (f + n) / (n - f) and m32 = 2fn / (n -
        // f), so the current near and far planes can be recovered and a new far plane of 9216
        // blocks written while the near plane stays. Example: n = 0.05 and f = 1024 are rewritten
        // with f = 9216.
        final float far = 9216.0F;
        Matrix4f m = new Matrix4f(p);
        float a = m.m22();
        float b = m.m32();
        // A non-negative m22 is not a perspective matrix of this form, so it is returned
        // unchanged.
        if (a >= 0.0F || a == 1.0F) return m;
        // Solving the two formulas gives n = m32 / (m22 - 1) and f = m32 / (m22 + 1).
        float n = b / (a - 1.0F);
        float fCur = b / (a + 1.0F);
        // A far plane that is not positive (NaN included) or already at least 9216 is left alone.
        if (!(fCur > 0.0F) || fCur >= far) return m;
        // Only the depth terms change; the field of view and aspect ratio stay as they were.
        m.m22((far + n) / (n - far));
        m.m32(2.0F * far * n / (n - far));
        return m;
    }

    /**
     * Maps the centre-chunk distance of a region to a mesh level through LEVEL_BANDS, taking the
     * first band whose limit is not exceeded.
     */
    private static int desiredLevel(int rx, int rz, int pcx, int pcz) {
        int ccx = rx * 8 + 4;
        int ccz = rz * 8 + 4;
        int dist = Math.max(Math.abs(ccx - pcx), Math.abs(ccz - pcz));
        // Region 5 has centre chunk 44; with the player at chunk 0 that falls in the band up to 48
        // and gets level 8.
        for (int[] band : LEVEL_BANDS) {
            if (dist <= band[0]) return band[1];
        }
        return 1;
    }

    /**
     * Uploads at most UPLOADS_PER_FRAME results per frame so a burst of finished builds is spread
     * across frames.
     */
    private static void drainUploads() {
        for (int i = 0; i < UPLOADS_PER_FRAME; i++) {
            Built b = UPLOADS.poll();
            if (b == null) return;
            BUILDING.remove(b.key);
            // A stale result from before the last clearAll is closed and never shown, but its key
            // still leaves BUILDING above.
            if (b.gen != generation) {
                discard(b.result);
                continue;
            }
            // The new mesh takes the builder's mesh data, level, height range and the version the
            // build started from; the allocator is closed afterwards.
            LodRegionMesh fresh = new LodRegionMesh(b.result.meshData, b.level, b.result.minH, b.result.maxH,
                    b.version);
            if (b.result.allocator != null) b.result.allocator.close();
            // The replaced mesh is closed only after the new one is in the map, so the region
            // never has a frame with no mesh.
            LodRegionMesh old = MESHES.put(b.key, fresh);
            if (old != null) old.close();
            // la région a été re-marquée pendant le build → nouvelle construction
            Long v = VERSIONS.get(b.key);
            // A region stamped again while it was building is queued for another build straight
            // away; the old stamp's mesh stays visible until then.
            if (v != null && v != b.version) DIRTY.add(b.key);
        }
    }

    /**
     * Drained at most UPLOADS_PER_FRAME per frame, like drainUploads; every polled key leaves
     * TEX_BUILDING, even for stale or null results.
     */
    private static void drainTexUploads() {
        for (int i = 0; i < UPLOADS_PER_FRAME; i++) {
            TexBuilt b = TEX_UPLOADS.poll();
            if (b == null) return;
            TEX_BUILDING.remove(b.key);
            LodTexMeshBuilder.Result tr = b.result;
            if (b.gen == generation && tr != null) {
                LodRegionMesh mesh = MESHES.get(b.key);
                // The region mesh may have been evicted while the bake ran; then the result is
                // closed and dropped.
                if (mesh == null) {
                    closeTexResult(tr);
                } else {
                    mesh.setTextured(tr.meshData, b.level);
                    mesh.setTexturedHasTrees(b.hasTrees);
                    mesh.setPlants(tr.plantMesh);
                    closeTexResult(tr);
                }
            } else {
                closeTexResult(tr);
            }
        }
    }

    /**
     * Closes the main and plant allocators of a bake result; null results and null fields are
     * skipped.
     */
    private static void closeTexResult(LodTexMeshBuilder.Result tr) {
        if (tr == null) return;
        if (tr.allocator != null) tr.allocator.close();
        if (tr.plantAllocator != null) tr.plantAllocator.close();
    }

    /**
     * True only when VoxelLodRenderer reports all 64 chunks of the region as covered; any
     * exception counts as not covered.
     */
    private static boolean regionVoxelCovered(int rx, int rz) {
        try {
            final int span = 8;
            int c0x = rx * span;
            int c0z = rz * span;
            for (int dz = 0; dz < span; dz++) {
                for (int dx = 0; dx < span; dx++) {
                    if (!VoxelLodRenderer.isCovered(c0x + dx, c0z + dz)) return false;
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Each pick is a full scan of DIRTY for the closest region not already building, within rFar()
     * + 8 chunks of the player; ties keep the first found. Regions out of range stay in DIRTY
     * until the player comes near. Up to four builds are submitted per frame while in-flight
     * builds stay under the cap.
     */
    private static void scheduleBuilds(Minecraft mc, int pcx, int pcz) {
        // Returns at once when the cap is reached or nothing is dirty, which avoids the scan.
        if (IN_FLIGHT.get() >= BUILDS_IN_FLIGHT_MAX || DIRTY.isEmpty()) return;
        for (int n = 0; n < BUILDS_SCHEDULED_PER_FRAME && IN_FLIGHT.get() < BUILDS_IN_FLIGHT_MAX; n++) {
            // région sale la plus proche du joueur, dans le rayon
            long bestKey = 0L;
            int bestDist = Integer.MAX_VALUE;
            boolean found = false;
            Iterator<Long> it = DIRTY.iterator();
            while (it.hasNext()) {
                long k = it.next();
                // A region already building stays in DIRTY and is picked after its current build
                // drains.
                if (BUILDING.contains(k)) continue;
                int rx = keyRx(k);
                int rz = keyRz(k);
                int ccx = rx * 8 + 4;
                int ccz = rz * 8 + 4;
                int dist = Math.max(Math.abs(ccx - pcx), Math.abs(ccz - pcz));
                // dist >= bestDist also skips equal distances, so the first region found at the
                // best distance wins.
                if (dist > rFar() + 8 || dist >= bestDist) continue;
                bestDist = dist;
                bestKey = k;
                found = true;
            }
            if (!found) return;
            final long key = bestKey;
            final int rx = keyRx(key);
            final int rz = keyRz(key);
            // Moved from DIRTY to BUILDING and counted before submitting, so the next pick in this
            // loop and later frames do not select it again.
            DIRTY.remove(key);
            BUILDING.add(key);
            IN_FLIGHT.incrementAndGet();
            final int level = desiredLevel(rx, rz, pcx, pcz);
            // A missing stamp reads as 0, so a region with no recorded mark still builds and
            // compares cleanly in drainUploads.
            final long version = VERSIONS.getOrDefault(key, 0L);
            final int gen = generation;
            int renderDist = mc.options.getEffectiveRenderDistance();
            ClientChunkCache cc = mc.level != null ? mc.level.getChunkSource() : null;
            // chunks chargés dans le rayon de rendu, région + bordure d'un chunk
            final int side = 10;
            // A 10×10 grid covering the region plus a one-chunk border; chunk (dx, dz) maps to
            // index (dz + 1) * 10 + (dx + 1), so (-1, -1) is 0 and (8, 8) is 99.
            final boolean[] loaded = new boolean[side * side];
            int baseCx = rx * 8;
            int baseCz = rz * 8;
            for (int dz = -1; dz <= 8; dz++) {
                for (int dx = -1; dx <= 8; dx++) {
                    int cx = baseCx + dx;
                    int cz = baseCz + dz;
                    int cddx = cx - pcx;
                    int cddz = cz - pcz;
                    // Unlike the square distances used for regions, this uses a circle: a chunk
                    // counts only within renderDist of the player by Euclidean distance, and it
                    // must also be held by the client.
                    boolean insideRender = cddx * cddx + cddz * cddz <= renderDist * renderDist;
                    boolean covered = insideRender && cc != null && cc.getChunk(cx, cz, false) != null;
                    loaded[(dz + 1) * side + (dx + 1)] = covered;
                }
            }
            // The worker decrements IN_FLIGHT in finally, and a failed build still queues an empty
            // Result, so drainUploads always releases the region from BUILDING.
            executor().submit(() -> {
                LodMeshBuilder.Result res;
                try {
                    res = LodMeshBuilder.build(rx, rz, level, loaded);
                } catch (Throwable t) {
                    // An empty result replaces the region's mesh, so a failing region draws
                    // nothing until it is rebuilt.
                    res = new LodMeshBuilder.Result(null, null, 0, 0);
                } finally {
                    IN_FLIGHT.decrementAndGet();
                }
                UPLOADS.add(new Built(key, gen, level, version, res));
            });
        }
    }

    /**
     * Closes and removes every mesh beyond radiusRegions regions from the player on either axis;
     * then, if more than MAX_MESHES remain, removes the farthest until at most 2764 (90 % of 3072,
     * rounded down) are left.
     */
    private static void evictFar(int prx, int prz, int radiusRegions) {
        Iterator<Map.Entry<Long, LodRegionMesh>> it = MESHES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, LodRegionMesh> en = it.next();
            long k = en.getKey();
            // Closing before it.remove() releases the mesh as it leaves the map.
            if (Math.max(Math.abs(keyRx(k) - prx), Math.abs(keyRz(k) - prz)) > radiusRegions) {
                en.getValue().close();
                it.remove();
            }
        }
        // au-delà du plafond : on retire les plus lointaines jusqu'à 90 % du plafond
        if (MESHES.size() > MAX_MESHES) {
            // The copy is sorted farthest-first, so the trimming loop removes the most distant
            // regions.
            List<Map.Entry<Long, LodRegionMesh>> all = new ArrayList<>(MESHES.entrySet());
            all.sort((e1, e2) -> {
                int d1 = Math.max(Math.abs(keyRx(e1.getKey()) - prx), Math.abs(keyRz(e1.getKey()) - prz));
                int d2 = Math.max(Math.abs(keyRx(e2.getKey()) - prx), Math.abs(keyRz(e2.getKey()) - prz));
                return Integer.compare(d2, d1);
            });
            // Trimming stops as soon as the size drops to 2764, even if further entries in the
            // list share the same distance.
            for (int i = 0; i < all.size() && MESHES.size() > MAX_MESHES * 9 / 10; i++) {
                MESHES.remove(all.get(i).getKey());
                all.get(i).getValue().close();
            }
        }
    }

    /**
     * Raising the generation first means any build still running will be discarded when it
     * arrives. BUILDING is only cleared for results drained here, since running builds remove
     * their own key when they are polled later.
     */
    private static void clearAll() {
        // Volatile field incremented on the render thread.
        generation++;
        DIRTY.clear();
        VERSIONS.clear();
        SAMPLE_QUEUE.clear();
        for (LodRegionMesh m : MESHES.values()) m.close();
        MESHES.clear();
        Built b;
        // Queued mesh results are closed and their keys released from BUILDING.
        while ((b = UPLOADS.poll()) != null) {
            BUILDING.remove(b.key);
            discard(b.result);
        }
        TexBuilt tb;
        while ((tb = TEX_UPLOADS.poll()) != null) {
            closeTexResult(tb.result());
        }
        // Bakes still running keep their old generation, so drainTexUploads closes their results
        // when they arrive.
        TEX_BUILDING.clear();
        LodChunkCache.clear();
        LodBlockColor.clear();
        LodSpriteRegistry.clear();
        LodPregenScheduler.resetCursors();
    }

    /**
     * Releases both mesh data and allocator of a build result; null fields are skipped.
     */
    private static void discard(LodMeshBuilder.Result r) {
        if (r == null) return;
        if (r.meshData != null) r.meshData.close();
        if (r.allocator != null) r.allocator.close();
    }

    /** Présence des chunks de la région + bordure d'un chunk (grille 10×10). */
    private static boolean[] captureLoaded(Minecraft mc, int rx, int rz) {
        // Same 10×10 layout as in scheduleBuilds, but without the render-distance circle: a chunk
        // counts if the client holds it. With no level every entry is false, and a failing lookup
        // counts as absent.
        final int span = 8;
        final int side = span + 2;
        boolean[] loaded = new boolean[side * side];
        ClientChunkCache cc = mc.level != null ? mc.level.getChunkSource() : null;
        // No chunk source means an all-false grid, so the bake treats every chunk as missing.
        if (cc == null) return loaded;
        int baseCx = rx * span;
        int baseCz = rz * span;
        for (int dz = -1; dz <= span; dz++) {
            for (int dx = -1; dx <= span; dx++) {
                int cx = baseCx + dx;
                int cz = baseCz + dz;
                boolean present;
                try {
                    present = cc.getChunk(cx, cz, false) != null;
                } catch (Throwable t) {
                    present = false;
                }
                loaded[(dz + 1) * side + (dx + 1)] = present;
            }
        }
        return loaded;
    }

    /**
     * Volatile because async bakes are gated on it from the render thread while prewarmSprites can
     * reset it on a world change.
     */
    private static volatile boolean spritesWarmed = false;

    /** Résout les sprites de base pour permettre le bake texturé asynchrone. */
    private static void prewarmSprites() {
        // Reset first, so a failure part-way leaves the synchronous fallback in use.
        spritesWarmed = false;
        try {
            // All four sprite sets must resolve; any null means the asynchronous bake stays off
            // for this world.
            boolean ok = LodBlockColor.grassSprites() != null && LodBlockColor.stoneSprites() != null
                    && LodBlockColor.logSprites() != null && LodBlockColor.tallGrassSprites() != null;
            spritesWarmed = ok;
            LordaTra.LOGGER.info("[LordaTra/LOD] Pr\u00e9-chauffage sprites async : {}",
                    ok ? "OK" : "INCOMPLET (build synchrone de secours)");
        } catch (Throwable t) {
            spritesWarmed = false;
            LordaTra.LOGGER.warn("[LordaTra/LOD] Pr\u00e9-chauffage sprites \u00e9chou\u00e9 : {} \u2014 build synchrone de secours",
                    t.toString());
        }
    }

    /**
     * Count of uploaded region meshes, including empty ones.
     */
    public static int meshCount() {
        return MESHES.size();
    }

    public static int dirtyCount() {
        return DIRTY.size();
    }
}
