package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.LordaTraConfig;
import fr.lordatra.lordatra.client.gui.WaypointHud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Rendu VOXEL du terrain lointain : les colonnes de {@link VoxelLodCache} (spans Y par cellule,
 * avec l'identifiant du bloc) deviennent de vrais volumes de blocs colorés.
 *
 * <h3>Tuiles</h3>
 * <p>Le disque de rayon {@link #autoCeilingChunks()} est découpé en tuiles, du proche au lointain :</p>
 * <ul>
 *   <li>des tuiles d'UN chunk dans la zone « par chunk », calée sur la distance de rendu de Minecraft
 *       (render dist + {@link #CHUNK_ZONE_MARGIN}) : c'est là que le vrai terrain prend le relais,
 *       chunk par chunk ;</li>
 *   <li>des RÉGIONS de 8×8 chunks au-delà ({@link #BATCHING_ENABLED}) ;</li>
 *   <li>des SUPER-RÉGIONS de 32×32 chunks au très lointain ({@link #SUPER_REGIONS_ENABLED}, dès 96
 *       chunks, 48 en {@link #AGGRESSIVE_BATCHING}) — un seul appel de dessin pour 1024 chunks.</li>
 * </ul>
 * <p>Chaque tuile a UN maillage, construit en arrière-plan ({@code LordaTra-Voxel-Mesher}) à un côté
 * de cellule qui dépend de sa distance : PALIERS LINÉAIRES, la cellule grossit d'un bloc par anneau
 * (1×1, 2×2, 3×3…). Tant que le nouveau maillage n'est pas prêt, l'ancien reste affiché.</p>
 *
 * <h3>Géométrie</h3>
 * <p>Par cellule, les spans contigus forment des volumes ; chaque volume a son dessus, ses flancs là
 * où la cellule voisine ne le cache pas (coloriés bloc par bloc) et, s'il flotte, son dessous. La
 * végétation basse (fleurs, herbes) est ignorée, le feuillage est gardé et teinté. Le tout est
 * enfoncé d'un demi-bloc ({@link #SINK}) pour rester sous le vrai terrain.</p>
 */
public final class VoxelLodRenderer {

    private VoxelLodRenderer() {}

    // ═══ Drapeaux (options avancées, persistés par LordaTraAdvancedScreen) ══════════════════

    /** Coupe TOUT le terrain lointain voxel. */
    public static volatile boolean ENABLED = true;
    /** Regroupe les chunks lointains par région. Coupé : un dessin par chunk. */
    public static volatile boolean BATCHING_ENABLED = true;
    /** Paliers linéaires : +1 bloc de cellule par anneau. Coupé : paliers doublants. */
    public static volatile boolean TIER_LINEAR_ENABLED = true;
    /** Laisse grossir les cellules lointaines. Coupé : cellule plafonnée à {@link #NO_MERGE_MAX_CELL}. */
    public static volatile boolean REGION_MERGE_ENABLED = true;
    /** Super-régions de 32×32 chunks au très lointain. */
    public static volatile boolean SUPER_REGIONS_ENABLED = true;
    /** Super-régions dès 48 chunks au lieu de 96. */
    public static volatile boolean AGGRESSIVE_BATCHING = true;
    /** À la lunette (zoom), le terrain lointain s'affine. */
    public static volatile boolean ZOOM_DETAIL = false;
    /** Très lointain traité dans 75° autour du regard au lieu de 100°. */
    public static volatile boolean TIGHT_VIEW_CONE = true;
    /** Rien n'est reconstruit ni changé de palier derrière le joueur. */
    public static volatile boolean LAZY_OFFSCREEN_BUILD = true;
    /** Le détail décroît 2× plus vite avec la distance. */
    public static volatile boolean LIGHT_FAR_DETAIL = true;
    /** Au lointain, les dessus voisins se fusionnent par couleur et non par bloc. */
    public static volatile boolean FAR_COLOR_MERGE = true;
    /** Jupes : épaisseur sous les surfaces aux bords des tuiles et face à l'inconnu. */
    public static volatile boolean MERGED_SKIRTS = true;
    /** Au lointain, la canopée d'une colonne devient un seul volume. */
    public static volatile boolean MERGE_FOLIAGE_FAR = true;
    /** Plan d'eau là où rien n'est encore connu. */
    public static volatile boolean VOID_FILL_ENABLED = true;
    /** Teinte selon le biome du terrain. Coupé : selon le biome du joueur. */
    public static volatile boolean BIOME_TINT = true;
    /** Le terrain remonte à sa place au lieu de surgir. */
    public static volatile boolean SMOOTH_REVEAL = true;
    /** À la connexion, dévoilement du centre vers l'horizon. */
    public static volatile boolean REVEAL_ANIMATION = true;
    /** Sommets avec normales (éclairage sous shaderpack). */
    public static volatile boolean IRIS_NORMALS = true;
    /** Le LOD ignore la passe d'ombres du shaderpack. */
    public static volatile boolean SKIP_LOD_IN_SHADOW_PASS = true;
    /** Assombrit le LOD la nuit. Coupé : toujours en plein jour. */
    public static volatile boolean LOD_DAYNIGHT = true;
    /** Vrai = APPLIQUE au terrain lointain le balancement de la marche capturé ({@link ViewBobCapture}). */
    public static volatile boolean LOD_VIEW_BOB = true;
    /** Empêche le régulateur de distance d'osciller. */
    public static volatile boolean STABLE_DISTANCE = true;
    /** Les tuiles lointaines se reconstruisent moins souvent. */
    public static volatile boolean LAZY_FAR_REBUILD = true;
    /** Le LOD reste dessiné sous les vrais chunks au lieu de s'effacer. */
    public static volatile boolean ALWAYS_DRAW_LOD = false;
    /** Reconstruit les tuiles restées vides alors qu'elles ont des données. */
    public static volatile boolean HEAL_EMPTY_REGIONS = true;
    /** L'horizon LOD suit les FPS. */
    public static volatile boolean AUTO_DISTANCE = false;
    /** Diagnostic : aucun tri de visibilité. */
    public static volatile boolean DRAW_EVERYTHING = false;
    /** Diagnostic : note les tuiles visibles qui ne dessinent rien. */
    public static volatile boolean HOLE_PROBE = false;

    // ═══ Réglages internes ═════════════════════════════════════════════════════════════════

    private static final int SPAN_CHUNK = 1, SPAN_REGION = 8, SPAN_SUPER = 32;
    /** Marge de la zone « par chunk » au-delà de la distance de rendu. */
    private static final int CHUNK_ZONE_MARGIN = 2;
    /** Sans batching, l'horizon est borné : un dessin par chunk ne tient pas plus loin. */
    private static final int NO_BATCH_MAX_RADIUS = 64;
    /** Plafond absolu de l'horizon, en chunks. */
    private static final int MAX_HORIZON = 1024;
    /** Côté de cellule maximal quand {@link #REGION_MERGE_ENABLED} est coupé. */
    private static final int NO_MERGE_MAX_CELL = 4;
    /** Enfoncement du LOD sous le vrai terrain (anti z-fighting). */
    private static final float SINK = 0.5F;
    /** Jupe face à une cellule inconnue (avec / sans {@link #MERGED_SKIRTS}). */
    private static final int SKIRT = 16, THIN_SKIRT = 1;
    /** Abaissement du voisin aux bords de tuile (raccord entre paliers), avec {@link #MERGED_SKIRTS}. */
    private static final int BORDER_SKIRT = 4;
    /** Profondeur maximale d'un flanc qui descend « jusqu'au fond ». */
    private static final int MAX_SIDE_DEPTH = 64;
    /** Borne « sans fond » des volumes les plus bas. */
    private static final int FLOOR = Integer.MIN_VALUE / 4;
    /** Niveau de l'eau du plan de fond. */
    private static final int SEA_TOP = 62;

    /**
     * Builds in flight across the two mesher threads, and new builds started per frame.
     */
    private static final int BUILDS_IN_FLIGHT_MAX = 4;
    private static final int BUILDS_PER_FRAME = 3;
    private static final int UPLOADS_PER_FRAME = 6;
    /**
     * Change events handled per frame. The rest stay queued for the next frame.
     */
    private static final int CHANGES_PER_FRAME = 8192;
    /** Délai de reconstruction des tuiles lointaines en {@link #LAZY_FAR_REBUILD} (région / super-région). */
    private static final long LAZY_REGION_MS = 4_000L, LAZY_SUPER_MS = 12_000L;
    /** Un maillage remplacé reste dessiné jusqu'à l'arrivée du suivant, au plus ce délai. */
    private static final long RETIRE_MAX_MS = 5_000L;
    private static final long REVEAL_MS = 10_000L;
    private static final long RISE_MS = 1_500L;
    /** Durée du fondu d'une tuile de chunk quand le vrai chunk arrive ou repart. */
    private static final long FADE_MS = 400L;
    private static final float RISE_BLOCKS = 24.0F;
    private static final int HEAL_MAX_TRIES = 3;

    // Ombrage par face (celui du shader à normales, cuit dans la couleur sinon).
    private static final float SHADE_TOP = 1.0F, SHADE_NS = 0.8F, SHADE_EW = 0.6F, SHADE_BOTTOM = 0.5F;

    // ═══ Tuiles ════════════════════════════════════════════════════════════════════════════

    private record TileId(int span, int tx, int tz) {
        int minCx() { return tx * span; }
        int minCz() { return tz * span; }
        double originX() { return tx * span * 16.0; }
        double originZ() { return tz * span * 16.0; }
        double size() { return span * 16.0; }
    }

    private static final class Tile {
        final TileId id;
        VertexBuffer vbo;
        /**
         * A new tile starts dirty so the next schedule() picks it up.
         */
        boolean built, building, dirty = true, urgent, normals;
        long dirtySinceMs = System.currentTimeMillis();
        /**
         * Incremented on every change. A finished build clears dirty only if its stamp still
         * matches.
         */
        long stamp;
        int cell, wantCell = 1, dist, minY, maxY;
        long shownAtMs;
        /** Visibilité 0..1 (fondu vers le vrai chunk). */
        float fade = 1.0F;
        boolean fadeSet;
        int heals;
        long healAtMs;

        Tile(TileId id) { this.id = id; }

        void close() {
            if (vbo != null) { vbo.close(); vbo = null; }
        }
    }

    /** Ancien maillage gardé à l'écran le temps que sa zone soit reconstruite autrement. */
    private record Retired(Tile tile, long sinceMs) {}

    /**
     * TILES is concurrent. DIRTY and RETIRED are plain collections and are only touched from the
     * render-loop methods below.
     */
    private static final Map<TileId, Tile> TILES = new ConcurrentHashMap<>();
    private static final Set<TileId> DIRTY = new HashSet<>();
    private static final List<Retired> RETIRED = new ArrayList<>();

    /** Chunks dont la donnée voxel a changé (tout thread) ; bit 63 = donnée réelle. */
    private static final ConcurrentLinkedQueue<long[]> CHANGED = new ConcurrentLinkedQueue<>();
    /** Régions 8×8 (clé rx,rz) qui ont au moins une entrée voxel. */
    private static final Set<Long> REGIONS_WITH_DATA = ConcurrentHashMap.newKeySet();
    private static volatile boolean clearRequested = false;
    private static volatile boolean rebuildRequested = false;

    /**
     * Snapshot of flags and tints taken when scheduling, so the mesher thread works from fixed
     * values.
     */
    private record Job(TileId id, int gen, long stamp, int cell, boolean normals, boolean voidFill,
                       boolean biomeTint, boolean mergeFoliage, boolean colorMerge, boolean skirts,
                       int grassTint, int foliageTint, int waterTint) {}

    /**
     * gen and stamp let the render thread recognise a result that is stale by the time it arrives.
     */
    private record Built(TileId id, int gen, long stamp, int cell, boolean normals, MeshData mesh,
                         ByteBufferBuilder allocator, int minY, int maxY) {}

    private static final ConcurrentLinkedQueue<Built> UPLOADS = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    /**
     * Bumped by clearAll() and by a full rebuild. Results from an older generation are discarded.
     */
    private static volatile int generation = 0;
    private static volatile ExecutorService executor;

    // Mise en page courante.
    private static int layoutPcx = Integer.MIN_VALUE, layoutPcz = Integer.MIN_VALUE;
    private static int layoutKey = 0;
    private static boolean layoutStale = true;
    private static Object lastLevel = null;

    // Apparition.
    private static volatile long revealStartMs = 0L;

    // Horizon automatique.
    private static volatile int autoCeiling = -1;
    private static long lastFrameNs = 0L;
    private static double frameMsAvg = 16.7;
    private static long lastAutoStepMs = 0L, lastShrinkMs = 0L;
    private static int lowWindows = 0, highWindows = 0;

    // Zoom (lunette), déduit de la projection.
    private static float zoomFactor = 1.0F;

    // Teintes au joueur (biome où il se trouve), rafraîchies au tick.
    private static volatile int playerGrass = 0x91BD59, playerFoliage = 0x77AB2F, playerWater = 0x3F76E4;
    private static int tintTick = 0;
    private static long lastTintRebuildMs = 0L;

    // Sonde à trous.
    private static final Map<TileId, String> HOLES = new LinkedHashMap<>();
    private static final int HOLES_MAX = 256;

    private static boolean warnedNoBob = false;
    private static long lastDrawMs = 0L;
    private static boolean lastVoidFill = VOID_FILL_ENABLED;
    private static long statsMs = 0L;

    // ═══ Enregistrement ════════════════════════════════════════════════════════════════════

    public static void register() {
        NeoForge.EVENT_BUS.register(VoxelLodRenderer.class);
        LordaTra.LOGGER.info("[LordaTra/LOD] Rendu voxel inscrit (tuiles chunk / région 8×8 / super-région 32×32).");
    }

    private static ExecutorService executor() {
        // Double-checked lazy creation. The field is volatile so the pool is seen fully built.
        ExecutorService e = executor;
        if (e == null) {
            synchronized (VoxelLodRenderer.class) {
                if (executor == null) {
                    AtomicInteger n = new AtomicInteger();
                    executor = Executors.newFixedThreadPool(2, r -> {
                        Thread t = new Thread(r, "LordaTra-Voxel-Mesher-" + n.incrementAndGet());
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

    // ═══ Dessin groupé ═════════════════════════════════════════════════════════════════════

    public static boolean isBatchDrawEnabled() {
        return LodDrawBatch.ENABLED;
    }

    public static void setBatchDrawEnabled(boolean on) {
        LodDrawBatch.ENABLED = on;
    }

    // ═══ Crochets du cache (tout thread) ═══════════════════════════════════════════════════

    /** Une entrée voxel a été ajoutée ou modifiée. */
    public static void onCacheData(int cx, int cz) {
        // floorDiv maps negative chunks to the right region: cx = -1 gives rx = -1.
        REGIONS_WITH_DATA.add(regionKey(Math.floorDiv(cx, SPAN_REGION), Math.floorDiv(cz, SPAN_REGION)));
        // Third element: 0 for an ordinary change, 1 for real data, which makes the tile urgent in
        // drainChanged.
        CHANGED.add(new long[] {cx, cz, 0});
    }

    /** Une vraie donnée (serveur) a été stockée : la tuile passe devant les reconstructions paresseuses. */
    public static void onRealData(int cx, int cz) {
        // During the disk restore, real-data events are not queued as urgent.
        if (VoxelLodStore.isRestoring()) return; // relecture du disque : rien d'urgent
        CHANGED.add(new long[] {cx, cz, 1});
    }

    /** Le cache voxel a été vidé : tout est rendu au prochain frame. */
    public static void onCacheCleared() {
        REGIONS_WITH_DATA.clear();
        CHANGED.clear();
        clearRequested = true;
    }

    /** Nouvelle grille de peinture : ne compte que pour le plan d'eau de fond (là où rien n'est connu). */
    public static void onPaintData(int cx, int cz) {
        if (!VOID_FILL_ENABLED) return;
        // Paint only matters for the water plane, which is drawn only where no voxel entry exists.
        if (VoxelLodCache.get(cx, cz) != null) return;
        CHANGED.add(new long[] {cx, cz, 0});
    }

    /** Début de la lecture du cache à l'entrée dans un monde : départ de l'apparition en vague. */
    public static void beginReveal() {
        revealStartMs = System.currentTimeMillis();
        if (REVEAL_ANIMATION) {
            LordaTra.LOGGER.info("[LordaTra/LOD] Apparition en vague : le terrain lointain se dévoile sur {} s.",
                    REVEAL_MS / 1000);
        }
    }

    /** Reconstruit tout (réglage changé) ; purge aussi les verdicts mémorisés par bloc. */
    public static void requestFullRebuild() {
        // The cached per-block verdicts depend on tags and colours, so they are recomputed.
        BLOCKS.clear();
        rebuildRequested = true;
        // La peinture (ancien LOD) dépend aussi de ces réglages : ses régions sont refaites.
        try { LodMeshManager.markLoadedRegionsDirty(); } catch (Throwable ignored) {}
        LordaTra.LOGGER.info("[LordaTra/LOD] Reconstruction complète du terrain lointain demandée.");
    }

    // ═══ Horizon ═══════════════════════════════════════════════════════════════════════════

    /** Horizon LOD courant, en chunks. */
    public static int autoCeilingChunks() {
        int max = configHorizon();
        if (!AUTO_DISTANCE) return max;
        int a = autoCeiling;
        // autoCeiling ≤ 0 means the regulator has not run yet, so the configured horizon applies.
        return a <= 0 ? max : Math.min(a, max);
    }

    private static int configHorizon() {
        // The configured horizon is clamped to 16..1024 chunks.
        return Math.max(16, Math.min(MAX_HORIZON, LordaTraConfig.get().getLodViewDistance()));
    }

    /** Régulateur : mesure le temps d'image et déplace l'horizon (thread de rendu). */
    private static void measureFrame() {
        long now = System.nanoTime();
        if (lastFrameNs != 0L) {
            double ms = (now - lastFrameNs) / 1.0e6;
            // Exponential average with weight 0.05. A frame over 1 s, such as a pause, is left
            // out.
            if (ms < 1000.0) frameMsAvg = frameMsAvg * 0.95 + ms * 0.05;
        }
        lastFrameNs = now;
        if (!AUTO_DISTANCE) { autoCeiling = -1; return; }
        int max = configHorizon();
        // The regulator starts from the configured maximum.
        if (autoCeiling <= 0) autoCeiling = max;
        long wall = System.currentTimeMillis();
        long window = STABLE_DISTANCE ? 5_000L : 2_000L;
        // At most one decision per window: 5 s in stable mode, 2 s otherwise.
        if (wall - lastAutoStepMs < window) return;
        lastAutoStepMs = wall;
        // The 0.1 ms floor prevents division by zero and caps the figure at 10 000 FPS.
        double fps = 1000.0 / Math.max(0.1, frameMsAvg);
        // Bande morte plus large et décisions sur deux fenêtres consécutives en mode stable.
        double low = STABLE_DISTANCE ? 40.0 : 45.0, high = STABLE_DISTANCE ? 90.0 : 70.0;
        int step = STABLE_DISTANCE ? 8 : 16;
        int need = STABLE_DISTANCE ? 2 : 1;
        if (fps < low) { lowWindows++; highWindows = 0; }
        else if (fps > high) { highWindows++; lowWindows = 0; }
        else { lowWindows = 0; highWindows = 0; }
        int before = autoCeiling;
        // Never shrinks below 32 chunks. In stable mode it takes two windows under 40 FPS to drop
        // 8 chunks.
        if (lowWindows >= need && autoCeiling > 32) {
            autoCeiling = Math.max(32, autoCeiling - step);
            lowWindows = 0;
            lastShrinkMs = wall;
        } else if (highWindows >= need && autoCeiling < max
                && (!STABLE_DISTANCE || wall - lastShrinkMs > 20_000L)) {
            // In stable mode growth also waits 20 s after the last shrink, which stops the horizon
            // bouncing.
            autoCeiling = Math.min(max, autoCeiling + step);
            highWindows = 0;
        }
        if (autoCeiling != before) {
            LordaTra.LOGGER.info("[LordaTra/LOD] Horizon auto : {} → {} chunks ({} FPS).", before, autoCeiling,
                    Math.round(fps));
        }
    }

    // ═══ Matrice de vue ════════════════════════════════════════════════════════════════════

    /**
     * Matrice de vue du LOD : celle du jeu, plus — si {@link #LOD_VIEW_BOB} — le balancement de
     * la marche capturé par le mixin de {@code GameRenderer}, que le lointain ne reçoit pas sinon.
     */
    public static Matrix4f viewMatrix(Camera camera, Matrix4f modelView) {
        Matrix4f view = new Matrix4f(modelView);
        if (!LOD_VIEW_BOB || camera == null) return view;
        Matrix4f bob = ViewBobCapture.get();
        // The bob is multiplied on the left, so it applies after the game's view transform.
        if (bob != null) return new Matrix4f(bob).mul(view);
        if (ViewBobCapture.neverCaptured() && !warnedNoBob) {
            warnedNoBob = true;
            LordaTra.LOGGER.warn("[LordaTra/LOD] Aucun balancement de vue capturé : le mixin de GameRenderer n'est pas actif, le lointain reste immobile.");
        }
        return view;
    }

    // ═══ Couverture ════════════════════════════════════════════════════════════════════════

    /** Vrai si le rendu voxel dessine déjà ce chunk (entrée en cache et maillage de tuile posé). */
    public static boolean isCovered(int cx, int cz) {
        if (!ENABLED || VoxelLodCache.get(cx, cz) == null) return false;
        for (int span : new int[] {SPAN_CHUNK, SPAN_REGION, SPAN_SUPER}) {
            Tile t = TILES.get(new TileId(span, Math.floorDiv(cx, span), Math.floorDiv(cz, span)));
            // The first span that has a mesh counts, whatever its fade.
            if (t != null && t.vbo != null) return true;
        }
        return false;
    }

    // ═══ Boucle de rendu ═══════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Player tints are refreshed every 40 ticks.
        if (++tintTick < 40) return;
        tintTick = 0;
        // Teintes du biome où se trouve le joueur (utilisées quand la teinte par biome est coupée).
        try {
            BlockPos pos = mc.player.blockPosition();
            int g = mc.getBlockColors().getColor(Blocks.GRASS_BLOCK.defaultBlockState(), mc.level, pos, 0);
            int f = mc.getBlockColors().getColor(Blocks.OAK_LEAVES.defaultBlockState(), mc.level, pos, 0);
            int w = mc.getBlockColors().getColor(Blocks.WATER.defaultBlockState(), mc.level, pos, 0);
            // getColor returns -1 when no colour applies. The previous tint is then kept.
            int ng = g != -1 ? g & 0xFFFFFF : playerGrass;
            int nf = f != -1 ? f & 0xFFFFFF : playerFoliage;
            int nw = w != -1 ? w & 0xFFFFFF : playerWater;
            boolean changed = ng != playerGrass || nf != playerFoliage || nw != playerWater;
            playerGrass = ng; playerFoliage = nf; playerWater = nw;
            long now = System.currentTimeMillis();
            // Only when the player's tint is in use, and at most one full rebuild per 10 s.
            if (changed && !BIOME_TINT && now - lastTintRebuildMs > 10_000L) {
                lastTintRebuildMs = now;
                rebuildRequested = true; // la teinte suit le joueur : tout est recoloré
            }
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Matrix4f view = viewMatrix(camera, event.getModelViewMatrix());
        // Les repères du HUD se projettent avec la vue de ce frame.
        WaypointHud.captureCamera(view, event.getProjectionMatrix(), cam.x, cam.y, cam.z);

        // A new level invalidates every tile and queued upload.
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            clearAll();
        }
        if (clearRequested) {
            clearRequested = false;
            clearAll();
        }
        measureFrame();
        if (!ENABLED || !LordaTraConfig.get().isLodEnabled()) return;
        if (LodMeshManager.lodBlockedInCurrentDim(mc) || LodMeshManager.lodBlockedByShaderpack()) return;
        if (SKIP_LOD_IN_SHADOW_PASS && LodMeshManager.irisRenderingShadowPass()) return;

        LodFog.push();
        // A failing frame is logged and skipped. The finally still closes the batch and pops the
        // fog.
        try {
            frame(mc, camera, cam, view, event.getProjectionMatrix());
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/LOD] Frame voxel ignorée : {}", t.toString());
        } finally {
            LodDrawBatch.end();
            LodFog.pop();
        }
    }

    private static void frame(Minecraft mc, Camera camera, Vec3 cam, Matrix4f view, Matrix4f gameProjection) {
        final int pcx = mc.player.chunkPosition().x;
        final int pcz = mc.player.chunkPosition().z;
        final int rd = mc.options.getEffectiveRenderDistance();
        // Without batching, the horizon is capped at NO_BATCH_MAX_RADIUS chunks.
        final int horizon = BATCHING_ENABLED ? autoCeilingChunks() : Math.min(NO_BATCH_MAX_RADIUS, autoCeilingChunks());
        final long now = System.currentTimeMillis();
        final double[] look = GazeLod.horizontalLook(camera.getLookVector());

        // Zoom (lunette) : champ vertical tiré de la projection.
        float zoom = 1.0F;
        if (ZOOM_DETAIL) {
            // Vertical FOV = 2·atan(1/m11). Example: m11 = 1 gives 90°. Under 20°, cells shrink
            // threefold.
            float fov = (float) Math.toDegrees(2.0 * Math.atan(1.0 / Math.max(1.0e-3, gameProjection.m11())));
            if (fov < 20.0F) zoom = 3.0F;
        }
        // cellFor divides by the zoom, so a change needs a relayout.
        if (zoom != zoomFactor) { zoomFactor = zoom; layoutStale = true; }

        if (VOID_FILL_ENABLED != lastVoidFill) {
            lastVoidFill = VOID_FILL_ENABLED; // le plan d'eau change la géométrie de toutes les tuiles
            rebuildRequested = true;
        }
        if (rebuildRequested) {
            rebuildRequested = false;
            // Builds already in flight become stale and will be discarded on upload.
            generation++;
            for (Tile t : TILES.values()) markDirty(t, now);
            layoutStale = true;
        }

        drainChanged(now);
        int key = layoutKey(horizon, rd);
        // Relayout when the player changes chunk, when horizon, render distance or layout flags
        // change, or on request.
        if (layoutStale || key != layoutKey || pcx != layoutPcx || pcz != layoutPcz) {
            layoutStale = false;
            layoutKey = key;
            layoutPcx = pcx;
            layoutPcz = pcz;
            relayout(pcx, pcz, horizon, rd, now);
        }
        drainUploads(now);
        healEmpty(now);
        schedule(cam, look, horizon, rd, now);

        // Projection au plan lointain repoussé jusqu'à l'horizon.
        Matrix4f projection = extendFar(new Matrix4f(gameProjection), (horizon + 16) * 16.0F);
        // The frustum uses the extended projection, so tiles out to the horizon are not cut by the
        // game's far plane. Example: horizon 64 puts the far plane at 1280 blocks.
        Frustum frustum = new Frustum(view, projection);
        frustum.prepare(cam.x, cam.y, cam.z);

        ShaderInstance plain = LodFadeShaders.voxel() != null ? LodFadeShaders.voxel() : GameRenderer.getPositionColorShader();
        ShaderInstance withNormals = LodFadeShaders.voxelNormals();
        if (plain == null) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        float day = 1.0F;
        // Example: at a sky darken of 11 the factor is 1 - 0.78 = 0.22.
        if (LOD_DAYNIGHT) day = 1.0F - (mc.level.getSkyDarken() / 11.0F) * 0.78F;
        RenderSystem.setShaderColor(day, day, day, 1.0F);

        ClientChunkCache chunks = mc.level.getChunkSource();
        final double revealRadius = revealRadiusChunks(horizon, now);
        final double cone = TIGHT_VIEW_CONE ? 75.0 : 100.0;
        final int chunkZone = rd + CHUNK_ZONE_MARGIN;
        // Fade advances with elapsed time: a 16 ms frame moves it 0.04, a full fade takes 400 ms.
        // The first frame jumps straight to the target.
        final float fadeStep = lastDrawMs == 0L ? 1.0F : Math.min(1.0F, (now - lastDrawMs) / (float) FADE_MS);
        lastDrawMs = now;
        if (!HOLE_PROBE && !HOLES.isEmpty()) HOLES.clear();
        int drawn = 0;
        for (Tile t : TILES.values()) {
            TileId id = t.id;
            // Tiles beyond the reveal wave are not drawn yet.
            if (t.dist > revealRadius) continue;
            boolean far = t.dist > chunkZone;
            // Tuile d'un chunk : s'efface (fondu) quand le vrai chunk est là, sauf « LOD jamais effacé ».
            if (id.span == SPAN_CHUNK) {
                // For a chunk tile, tx and tz are the chunk coordinates.
                float target = !ALWAYS_DRAW_LOD && !DRAW_EVERYTHING && realChunkShown(chunks, id, pcx, pcz, rd) ? 0.0F : 1.0F;
                if (!t.fadeSet) { t.fade = target; t.fadeSet = true; } // nouvelle tuile : pas de fondu à l'arrivée
                else t.fade = target > t.fade ? Math.min(target, t.fade + fadeStep) : Math.max(target, t.fade - fadeStep);
                if (t.fade <= 0.0F) continue;
            }
            // Far tiles outside the view cone are skipped. Chunk-zone tiles always pass this test.
            if (!DRAW_EVERYTHING && far && !inCone(id, cam.x, cam.z, look, cone)) continue;
            double ox = id.originX(), oz = id.originZ(), sz = id.size();
            if (t.vbo == null) {
                if (HOLE_PROBE && hasData(id)
                        && (DRAW_EVERYTHING || frustum.isVisible(new AABB(ox, -64, oz, ox + sz, 320, oz + sz)))) {
                    probe(id, t.building ? "en construction" : t.built ? "maillage vide malgré des données"
                            : t.dirty ? "en attente de construction" : "jamais construite");
                }
                continue;
            }
            // Culled against the built mesh's Y bounds, padded by 2 blocks.
            if (!DRAW_EVERYTHING && !frustum.isVisible(new AABB(ox, t.minY - 2, oz, ox + sz, t.maxY + 2, oz + sz))) continue;
            drawTile(t, view, projection, cam, t.normals && withNormals != null ? withNormals : plain, now);
            drawn++;
        }
        drawRetired(view, projection, cam, plain, withNormals, now);

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableCull();
        // Flushes the batch before the counters are read below. The finally in onRenderLevelStage
        // ends it again.
        LodDrawBatch.end();

        if (now - statsMs > 60_000L) {
            statsMs = now;
            LordaTra.LOGGER.debug("[LordaTra/LOD] Voxel : {} tuiles, {} dessinées, {} sales, {} en vol, {} lots / {} dessins sur la minute.",
                    TILES.size(), drawn, DIRTY.size(), IN_FLIGHT.get(), LodDrawBatch.takeBatchCount(),
                    LodDrawBatch.takeDrawCount());
        }
    }

    private static void drawTile(Tile t, Matrix4f view, Matrix4f projection, Vec3 cam, ShaderInstance shader, long now) {
        // Sans shader à nous (pas de fondu tramé), une tuile à moitié effacée est tout simplement cachée.
        if (!LodFadeShaders.isOwn(shader) && t.fade < 0.5F) return;
        LodFadeShaders.setFade(shader, t.fade);
        float rise = 0.0F;
        if (SMOOTH_REVEAL && t.shownAtMs > 0L) {
            float k = Math.min(1.0F, (now - t.shownAtMs) / (float) RISE_MS);
            // Quadratic ease from 24 blocks below. Example: at 750 ms, k = 0.5 gives -6 blocks.
            rise = -RISE_BLOCKS * (1.0F - k) * (1.0F - k);
        }
        // Translating by origin minus camera keeps vertex coordinates small relative to the eye.
        Matrix4f mv = new Matrix4f(view).translate((float) (t.id.originX() - cam.x), (float) (rise - cam.y),
                (float) (t.id.originZ() - cam.z));
        LodDrawBatch.draw(shader, t.vbo, mv, projection);
    }

    /** Les maillages retirés restent affichés tant que leur zone n'est pas reconstruite autrement. */
    private static void drawRetired(Matrix4f view, Matrix4f projection, Vec3 cam, ShaderInstance plain,
                                    ShaderInstance withNormals, long now) {
        Iterator<Retired> it = RETIRED.iterator();
        while (it.hasNext()) {
            Retired r = it.next();
            Tile old = r.tile();
            // A retired mesh goes once its area is rebuilt, or after 5 s at most.
            if (now - r.sinceMs() > RETIRE_MAX_MS || replacedBuilt(old.id)) {
                old.close();
                it.remove();
                continue;
            }
            if (old.vbo != null) drawTile(old, view, projection, cam, old.normals && withNormals != null ? withNormals : plain, now);
        }
    }

    /** Vrai si la zone d'une tuile retirée est de nouveau couverte par une tuile construite. */
    private static boolean replacedBuilt(TileId old) {
        // Centre chunk of the old tile. The smallest span is looked up first.
        int ccx = old.minCx() + old.span() / 2, ccz = old.minCz() + old.span() / 2;
        for (int span : new int[] {SPAN_CHUNK, SPAN_REGION, SPAN_SUPER}) {
            Tile t = TILES.get(new TileId(span, Math.floorDiv(ccx, span), Math.floorDiv(ccz, span)));
            // The first span with a tile decides, built or not.
            if (t != null) return t.built;
        }
        return true; // plus rien de voulu là : inutile de la garder
    }

    /** Chunk réel chargé et dans la distance de rendu : c'est lui qu'on voit, pas le LOD. */
    private static boolean realChunkShown(ClientChunkCache chunks, TileId id, int pcx, int pcz, int rd) {
        int dx = id.tx() - pcx, dz = id.tz() - pcz;
        // Circular test on chunk coordinates, as for a chunk tile tx and tz are the chunk itself.
        if (dx * dx + dz * dz > rd * rd) return false;
        try {
            return chunks != null && chunks.getChunk(id.tx(), id.tz(), false) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    private static double revealRadiusChunks(int horizon, long now) {
        // No limit once the animation is off, not started, or finished.
        if (!REVEAL_ANIMATION || revealStartMs == 0L) return Double.MAX_VALUE;
        long dt = now - revealStartMs;
        if (dt >= REVEAL_MS) return Double.MAX_VALUE;
        // The radius grows from 4 chunks to horizon + 4 over 10 s. Example: horizon 128 at 5 s
        // gives 68.
        return 4.0 + horizon * (dt / (double) REVEAL_MS);
    }

    /** La tuile est-elle dans le cône de {@code halfAngleDeg} autour du regard (avec la marge de sa taille) ? */
    private static boolean inCone(TileId id, double camX, double camZ, double[] look, double halfAngleDeg) {
        // A zero horizontal look, straight up or down, lets every tile through.
        if (look[0] == 0.0 && look[1] == 0.0) return true;
        double size = id.size();
        double dx = id.originX() + size / 2 - camX, dz = id.originZ() + size / 2 - camZ;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // About half the tile's diagonal, so the radius covers its corners.
        double radius = size * 0.7072;
        if (dist <= radius) return true;
        double cos = Math.max(-1.0, Math.min(1.0, (dx * look[0] + dz * look[1]) / dist));
        // Widens the cone by the tile's angular radius, so a tile partly in view is kept.
        double slack = Math.asin(Math.min(1.0, radius / dist));
        return Math.acos(cos) <= Math.toRadians(halfAngleDeg) + slack;
    }

    /** Recule le plan lointain d'une projection perspective à {@code far} blocs. */
    private static Matrix4f extendFar(Matrix4f m, float far) {
        float a = m.m22(), b = m.m32();
        // Not a perspective matrix of the expected form. It is left untouched, which also avoids
        // dividing by zero below.
        if (a >= 0.0F || a == 1.0F) return m;
        // For a GL perspective, m22 = (f+n)/(n-f) and m32 = 2fn/(n-f). Hence n = m32/(m22-1) and f
        // = m32/(m22+1).
        float n = b / (a - 1.0F);
        float fCur = b / (a + 1.0F);
        // Only pushes the far plane out, never in. The !(> 0) test also rejects NaN.
        if (!(fCur > 0.0F) || fCur >= far) return m;
        m.m22((far + n) / (n - far));
        m.m32(2.0F * far * n / (n - far));
        return m;
    }

    // ═══ Mise en page des tuiles ═══════════════════════════════════════════════════════════

    private static int layoutKey(int horizon, int rd) {
        int flags = (BATCHING_ENABLED ? 1 : 0) | (SUPER_REGIONS_ENABLED ? 2 : 0) | (AGGRESSIVE_BATCHING ? 4 : 0)
                | (TIER_LINEAR_ENABLED ? 8 : 0) | (LIGHT_FAR_DETAIL ? 16 : 0) | (REGION_MERGE_ENABLED ? 32 : 0)
                | (VOID_FILL_ENABLED ? 64 : 0);
        // Folds horizon, render distance and layout flags into one int. A change in any of them
        // normally changes the key and forces relayout.
        return ((horizon * 31 + rd) * 131) ^ flags;
    }

    /** Découpe le disque en tuiles (chunk / région / super-région) et recale leur palier voulu. */
    private static void relayout(int pcx, int pcz, int horizon, int rd, long now) {
        final boolean batching = BATCHING_ENABLED;
        final int chunkZone = rd + CHUNK_ZONE_MARGIN;
        // Distance in chunks beyond which whole 32×32 super-regions are used.
        final int superStart = AGGRESSIVE_BATCHING ? 48 : 96;
        Map<TileId, Integer> wanted = new java.util.HashMap<>();
        // All distances are Chebyshev (boxDist), so the covered area is a square around the
        // player.
        int sx0 = Math.floorDiv(pcx - horizon, SPAN_SUPER), sx1 = Math.floorDiv(pcx + horizon, SPAN_SUPER);
        int sz0 = Math.floorDiv(pcz - horizon, SPAN_SUPER), sz1 = Math.floorDiv(pcz + horizon, SPAN_SUPER);
        for (int sx = sx0; sx <= sx1; sx++) {
            for (int sz = sz0; sz <= sz1; sz++) {
                int ds = boxDist(pcx, pcz, sx * SPAN_SUPER, sz * SPAN_SUPER, SPAN_SUPER);
                if (ds > horizon) continue;
                if (batching && SUPER_REGIONS_ENABLED && ds > superStart) {
                    wanted.put(new TileId(SPAN_SUPER, sx, sz), ds);
                    continue;
                }
                // A super tile splits into 4×4 regions, each of 8×8 chunks.
                for (int rx = sx * 4; rx < sx * 4 + 4; rx++) {
                    for (int rz = sz * 4; rz < sz * 4 + 4; rz++) {
                        int dr = boxDist(pcx, pcz, rx * SPAN_REGION, rz * SPAN_REGION, SPAN_REGION);
                        if (dr > horizon) continue;
                        if (batching && dr > chunkZone) {
                            wanted.put(new TileId(SPAN_REGION, rx, rz), dr);
                            continue;
                        }
                        for (int cx = rx * SPAN_REGION; cx < rx * SPAN_REGION + SPAN_REGION; cx++) {
                            for (int cz = rz * SPAN_REGION; cz < rz * SPAN_REGION + SPAN_REGION; cz++) {
                                int dc = Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz));
                                if (dc <= horizon) wanted.put(new TileId(SPAN_CHUNK, cx, cz), dc);
                            }
                        }
                    }
                }
            }
        }
        // Tuiles qui sortent de la mise en page : leur maillage reste affiché le temps du relais.
        Iterator<Map.Entry<TileId, Tile>> it = TILES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TileId, Tile> en = it.next();
            if (wanted.containsKey(en.getKey())) continue;
            Tile t = en.getValue();
            it.remove();
            DIRTY.remove(t.id);
            // A dropped tile's mesh stays on screen until its area is rebuilt in another span.
            if (t.vbo != null) RETIRED.add(new Retired(t, now));
        }
        for (Map.Entry<TileId, Integer> en : wanted.entrySet()) {
            Tile t = TILES.get(en.getKey());
            if (t == null) {
                t = new Tile(en.getKey());
                TILES.put(t.id, t);
                // New tiles enter DIRTY to be built.
                DIRTY.add(t.id);
            }
            t.dist = en.getValue();
            t.wantCell = cellFor(t.dist);
            // The distance changed the wanted cell size: rebuild at the new tier.
            if (t.built && t.cell != t.wantCell) markDirty(t, now); // changement de palier
        }
    }

    /** Distance de Chebyshev (chunks) du joueur au plus proche chunk d'un carré de {@code span} chunks. */
    private static int boxDist(int pcx, int pcz, int minCx, int minCz, int span) {
        // Example: pcx = 5, minCx = 8 gives dx = 3. A player inside the square's range gives 0.
        int dx = pcx < minCx ? minCx - pcx : pcx > minCx + span - 1 ? pcx - (minCx + span - 1) : 0;
        int dz = pcz < minCz ? minCz - pcz : pcz > minCz + span - 1 ? pcz - (minCz + span - 1) : 0;
        return Math.max(dx, dz);
    }

    /** Côté de cellule (blocs) voulu à {@code dist} chunks du joueur. */
    private static int cellFor(int dist) {
        int c;
        if (TIER_LINEAR_ENABLED) {
            int ring = LIGHT_FAR_DETAIL ? 8 : 16;
            // Example with a ring of 8: distances 0..7 give cell 1, 8..15 give 2, 100 gives 13.
            c = 1 + dist / ring;
        } else {
            int b = LIGHT_FAR_DETAIL ? 8 : 16;
            // Doubling steps with b = 8: cell 1 below 8, 2 below 16, 4 below 32, 8 below 64, then
            // 16.
            c = dist < b ? 1 : dist < 2 * b ? 2 : dist < 4 * b ? 4 : dist < 8 * b ? 8 : 16;
        }
        if (!REGION_MERGE_ENABLED) c = Math.min(c, NO_MERGE_MAX_CELL);
        // Zoom 3 divides the cell: 7 becomes round(2.33) = 2.
        if (zoomFactor > 1.0F) c = Math.max(1, Math.round(c / zoomFactor));
        // Cells are always 1..16 blocks wide.
        return Math.max(1, Math.min(16, c));
    }

    private static void markDirty(Tile t, long now) {
        // dirtySinceMs keeps the first change, so repeated changes do not push back the lazy
        // delay.
        if (!t.dirty) t.dirtySinceMs = now;
        t.dirty = true;
        // Any build already running for an older stamp will not clear dirty.
        t.stamp++;
        DIRTY.add(t.id);
    }

    /** Reporte sur les tuiles les changements de données arrivés depuis le dernier frame. */
    private static void drainChanged(long now) {
        long[] c;
        int n = 0;
        while (n++ < CHANGES_PER_FRAME && (c = CHANGED.poll()) != null) {
            int cx = (int) c[0], cz = (int) c[1];
            boolean real = c[2] != 0;
            // La tuile du chunk, et celles de ses voisins directs quand il est au bord (leurs flancs en dépendent).
            for (int span : new int[] {SPAN_CHUNK, SPAN_REGION, SPAN_SUPER}) {
                int tx = Math.floorDiv(cx, span), tz = Math.floorDiv(cz, span);
                Tile own = TILES.get(new TileId(span, tx, tz));
                if (own != null) {
                    markDirty(own, now);
                    if (real) own.urgent = true;
                }
                for (int k = 0; k < 4; k++) {
                    int ntx = Math.floorDiv(cx + (k == 0 ? 1 : k == 1 ? -1 : 0), span);
                    int ntz = Math.floorDiv(cz + (k == 2 ? 1 : k == 3 ? -1 : 0), span);
                    // For a chunk inside its tile the neighbour is the same tile. Only edge chunks
                    // dirty adjacent tiles.
                    if (ntx == tx && ntz == tz) continue;
                    Tile t = TILES.get(new TileId(span, ntx, ntz));
                    if (t != null) markDirty(t, now);
                }
            }
        }
    }

    /** Vrai si la tuile a (ou peut avoir) des données voxel. */
    private static boolean hasData(TileId id) {
        if (id.span() == SPAN_CHUNK) return VoxelLodCache.get(id.tx(), id.tz()) != null;
        // Must use the same regionKey as onCacheData.
        if (id.span() == SPAN_REGION) return REGIONS_WITH_DATA.contains(regionKey(id.tx(), id.tz()));
        // A super tile has data if any of its 4×4 regions does.
        for (int rx = id.tx() * 4; rx < id.tx() * 4 + 4; rx++) {
            for (int rz = id.tz() * 4; rz < id.tz() * 4 + 4; rz++) {
                if (REGIONS_WITH_DATA.contains(regionKey(rx, rz))) return true;
            }
        }
        return false;
    }

    private static long regionKey(int rx, int rz) {
        // rz is masked so its sign bits cannot overwrite rx's half.
        return (((long) rx) << 32) ^ (rz & 0xFFFFFFFFL);
    }

    // ═══ Planification des constructions ═══════════════════════════════════════════════════

    private static void schedule(Vec3 cam, double[] look, int horizon, int rd, long now) {
        if (DIRTY.isEmpty() || IN_FLIGHT.get() >= BUILDS_IN_FLIGHT_MAX) return;
        final double revealRadius = revealRadiusChunks(horizon, now);
        final int chunkZone = rd + CHUNK_ZONE_MARGIN;
        final double cone = TIGHT_VIEW_CONE ? 75.0 : 100.0;
        final boolean voidFill = VOID_FILL_ENABLED;
        // Les meilleures candidates : urgentes d'abord, puis les plus proches.
        Tile[] best = new Tile[BUILDS_PER_FRAME];
        Iterator<TileId> it = DIRTY.iterator();
        while (it.hasNext()) {
            Tile t = TILES.get(it.next());
            if (t == null) { it.remove(); continue; }
            if (t.building) continue;
            boolean data = hasData(t.id);
            // Nothing to draw and no mesh to replace: leave DIRTY. A later onCacheData marks it
            // again.
            if (!data && !voidFill && t.vbo == null) {
                // Rien à construire ni à effacer : la tuile attend ses données.
                t.dirty = false;
                it.remove();
                continue;
            }
            if (t.dist > revealRadius) continue;
            if (!t.urgent && LAZY_FAR_REBUILD && t.built) {
                // Lazy delay: 12 s for super-regions, 4 s for regions, none for chunk tiles.
                long delay = t.id.span() == SPAN_SUPER ? LAZY_SUPER_MS : t.id.span() == SPAN_REGION ? LAZY_REGION_MS : 0L;
                if (now - t.dirtySinceMs < delay) continue;
            }
            boolean outside = !inCone(t.id, cam.x, cam.z, look, 100.0);
            // Tiles more than 2 chunks away and outside the 100° cone keep their old mesh.
            if (LAZY_OFFSCREEN_BUILD && t.built && t.dist > 2 && outside) continue; // derrière soi : gardée telle quelle
            if (t.dist > chunkZone && !inCone(t.id, cam.x, cam.z, look, cone) && !DRAW_EVERYTHING) continue;
            insertBest(best, t);
        }
        final boolean normals = IRIS_NORMALS && LodFadeShaders.voxelNormals() != null;
        for (Tile t : best) {
            // The in-flight cap can cut the selection short.
            if (t == null || IN_FLIGHT.get() >= BUILDS_IN_FLIGHT_MAX) break;
            t.building = true;
            t.urgent = false;
            final Job job = new Job(t.id, generation, t.stamp, t.wantCell, normals, voidFill, BIOME_TINT,
                    MERGE_FOLIAGE_FAR, FAR_COLOR_MERGE, MERGED_SKIRTS, playerGrass, playerFoliage, playerWater);
            IN_FLIGHT.incrementAndGet();
            executor().submit(() -> {
                Built b;
                try {
                    b = buildTile(job);
                } catch (Throwable ex) {
                    LordaTra.LOGGER.debug("[LordaTra/LOD] Construction de {} échouée : {}", job.id(), ex.toString());
                    // A failed build still yields an empty result, so the tile leaves the building
                    // state.
                    b = new Built(job.id(), job.gen(), job.stamp(), job.cell(), job.normals(), null, null, 0, 0);
                } finally {
                    // Decremented before the result is queued.
                    IN_FLIGHT.decrementAndGet();
                }
                UPLOADS.add(b);
            });
        }
    }

    private static void insertBest(Tile[] best, Tile t) {
        for (int i = 0; i < best.length; i++) {
            Tile b = best[i];
            if (b == null || before(t, b)) {
                // best stays sorted. The last candidate falls off when a better one is inserted.
                System.arraycopy(best, i, best, i + 1, best.length - i - 1);
                best[i] = t;
                return;
            }
        }
    }

    private static boolean before(Tile a, Tile b) {
        // Order: urgent first, then never-built, then nearest.
        if (a.urgent != b.urgent) return a.urgent;
        if (a.built != b.built) return !a.built; // ce qui n'a encore rien passe devant un changement de palier
        return a.dist < b.dist;
    }

    private static void drainUploads(long now) {
        for (int i = 0; i < UPLOADS_PER_FRAME; i++) {
            Built b = UPLOADS.poll();
            if (b == null) return;
            Tile t = TILES.get(b.id());
            // A removed tile or an older generation: free the mesh's native memory and drop it.
            if (t == null || b.gen() != generation) {
                if (t != null) t.building = false;
                discard(b);
                continue;
            }
            t.building = false;
            // The old buffer is freed before the new one. An empty result leaves the tile without
            // a mesh.
            t.close();
            if (b.mesh() != null) {
                // The GPU upload happens here on the render thread. The mesher threads only fill
                // buffers.
                VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vbo.bind();
                vbo.upload(b.mesh());
                VertexBuffer.unbind();
                t.vbo = vbo;
                if (t.shownAtMs == 0L) t.shownAtMs = now;
                t.heals = 0;
            } else if (hasData(t.id) && HEAL_EMPTY_REGIONS && t.heals < HEAL_MAX_TRIES) {
                t.heals++;
                // Retry delays of 3, 6 and 9 s, then the tile is left empty.
                t.healAtMs = now + 3_000L * t.heals;
                LordaTra.LOGGER.info("[LordaTra/LOD] Tuile {} vide malgré des données : nouvel essai {}/{} dans {} s.",
                        describe(t.id), t.heals, HEAL_MAX_TRIES, 3 * t.heals);
            }
            // The allocator is freed only after the upload has read the mesh.
            if (b.allocator() != null) b.allocator().close();
            t.built = true;
            t.cell = b.cell();
            t.normals = b.normals();
            t.minY = b.minY();
            t.maxY = b.maxY();
            // If data changed during the build, or the wanted cell moved, the tile stays dirty for
            // another build.
            if (t.stamp == b.stamp() && t.cell == t.wantCell) {
                t.dirty = false;
                DIRTY.remove(t.id);
            }
        }
    }

    /** Réparer régions vides : relance les tuiles vides dont le délai d'essai est échu. */
    private static void healEmpty(long now) {
        if (!HEAL_EMPTY_REGIONS) return;
        for (Tile t : TILES.values()) {
            if (t.healAtMs != 0L && now >= t.healAtMs) {
                t.healAtMs = 0L;
                if (t.vbo == null && !t.building) markDirty(t, now);
            }
        }
    }

    private static void discard(Built b) {
        if (b.mesh() != null) {
            b.mesh().close();
            LodTextureAudit.MESHES_DROPPED.incrementAndGet();
        }
        if (b.allocator() != null) b.allocator().close();
    }

    private static void clearAll() {
        // Builds still in flight will carry an older generation and be discarded.
        generation++;
        for (Tile t : TILES.values()) t.close();
        TILES.clear();
        DIRTY.clear();
        for (Retired r : RETIRED) r.tile().close();
        RETIRED.clear();
        Built b;
        while ((b = UPLOADS.poll()) != null) discard(b);
        HOLES.clear();
        layoutStale = true;
        // Impossible player coordinates force a relayout on the next frame.
        layoutPcx = Integer.MIN_VALUE;
        layoutPcz = Integer.MIN_VALUE;
    }

    // ═══ Construction d'un maillage de tuile (threads LordaTra-Voxel-Mesher) ════════════════

    /** Colonne d'une cellule : spans filtrés triés, regroupés en volumes contigus. */
    private static final class Column {
        static final Column UNKNOWN = new Column(0);
        final int[] y0, y1, rgb;
        int n;
        boolean known;
        // Volumes : [lo, hi] inclusifs, premier span de chaque volume ; lo du premier = FLOOR.
        int[] lo = new int[2], hi = new int[2], first = new int[2], last = new int[2];
        int volumes;

        Column(int cap) {
            y0 = new int[cap]; y1 = new int[cap]; rgb = new int[cap];
        }

        void add(int a, int b, int color) {
            y0[n] = a; y1[n] = b; rgb[n] = color; n++;
        }

        void sortAndGroup() {
            for (int i = 1; i < n; i++) { // insertion : quelques spans par colonne
                int a = y0[i], b = y1[i], c = rgb[i], j = i - 1;
                while (j >= 0 && y0[j] > a) { y0[j + 1] = y0[j]; y1[j + 1] = y1[j]; rgb[j + 1] = rgb[j]; j--; }
                y0[j + 1] = a; y1[j + 1] = b; rgb[j + 1] = c;
            }
            // Recouvrements : un span commence au plus juste au-dessus du précédent.
            int m = 0;
            for (int i = 0; i < n; i++) {
                int a = y0[i], b = y1[i];
                // Overlaps are trimmed from below. Example: [60,64] then [62,70] leaves [65,70]. A
                // span fully covered is dropped.
                if (m > 0 && a <= y1[m - 1]) a = y1[m - 1] + 1;
                if (a > b) continue;
                y0[m] = a; y1[m] = b; rgb[m] = rgb[i]; m++;
            }
            n = m;
            volumes = 0;
            for (int i = 0; i < n; i++) {
                // Touching spans join: [60,64] and [65,70] form one volume.
                if (volumes > 0 && y0[i] <= hi[volumes - 1] + 1) {
                    hi[volumes - 1] = y1[i];
                    last[volumes - 1] = i;
                    continue;
                }
                // Volume arrays double when full.
                if (volumes == lo.length) {
                    lo = java.util.Arrays.copyOf(lo, volumes * 2); hi = java.util.Arrays.copyOf(hi, volumes * 2);
                    first = java.util.Arrays.copyOf(first, volumes * 2); last = java.util.Arrays.copyOf(last, volumes * 2);
                }
                // The lowest volume reaches FLOOR. Its sides run down (capped by MAX_SIDE_DEPTH)
                // and it gets no bottom face.
                lo[volumes] = volumes == 0 ? FLOOR : y0[i];
                hi[volumes] = y1[i];
                first[volumes] = i;
                last[volumes] = i;
                volumes++;
            }
        }

        /**
         * Top colour is the colour of the volume's highest span.
         */
        int topColor(int v) { return rgb[last[v]]; }
    }

    /**
     * Runs on a mesher thread and touches no GL state. The mesh is uploaded later by drainUploads.
     */
    private static Built buildTile(Job j) {
        final TileId id = j.id();
        final int span = id.span(), size = span * 16, c = Math.max(1, j.cell());
        // g = ceil(size / c). Example: a region of 128 blocks with c = 3 gives 43 cells, the last
        // only 2 blocks wide.
        final int g = (size + c - 1) / c;
        // One extra ring of cells on each side holds the neighbours used for side faces.
        final int side = g + 2;

        // Entrées des chunks de la tuile et de sa bordure d'un chunk.
        final int cs = span + 2;
        final VoxelLodCache.Entry[] entries = new VoxelLodCache.Entry[cs * cs];
        final byte[] fetched = new byte[cs * cs]; // 0 non lu, 1 lu, 2 inconnu (ni voxel ni peinture)
        final Column[] cols = new Column[side * side];
        // Runs from -1 to g, so the outer ring samples neighbouring tiles. At gx = -1 the centre
        // lies (c+1)/2 blocks outside the tile.
        for (int gz = -1; gz <= g; gz++) {
            for (int gx = -1; gx <= g; gx++) {
                // Centre de la cellule, borné à la tuile pour la dernière cellule (plus étroite).
                int lx = gx < 0 ? -(c + 1) / 2 : gx >= g ? size + c / 2 : Math.min(gx * c + c / 2, size - 1);
                int lz = gz < 0 ? -(c + 1) / 2 : gz >= g ? size + c / 2 : Math.min(gz * c + c / 2, size - 1);
                cols[(gz + 1) * side + (gx + 1)] = sample(j, entries, fetched, cs, id, lx, lz);
            }
        }

        final VertexFormat format = j.normals() ? DefaultVertexFormat.POSITION_COLOR_NORMAL : DefaultVertexFormat.POSITION_COLOR;
        // Initial buffer between 16 KiB and 1 MiB.
        ByteBufferBuilder alloc = new ByteBufferBuilder(Math.min(1 << 20, Math.max(1 << 14, g * g * 8 * format.getVertexSize())));
        Emitter em = new Emitter(new BufferBuilder(alloc, VertexFormat.Mode.QUADS, format), j.normals());
        // Colour merging applies only from 4-block cells.
        final boolean colorMerge = j.colorMerge() && c >= 4;
        final int[] piece = new int[16];

        // Dessus des colonnes simples (un seul volume), fusionnés par rangée.
        for (int gz = 0; gz < g; gz++) {
            int gx = 0;
            while (gx < g) {
                Column col = cols[(gz + 1) * side + (gx + 1)];
                // Only single-volume columns are merged here. Multi-volume tops are emitted in the
                // next pass.
                if (!col.known || col.volumes != 1) { gx++; continue; }
                int key = colorMerge ? quantize(col.topColor(0)) : col.topColor(0);
                int run = 1;
                while (gx + run < g) {
                    Column o = cols[(gz + 1) * side + (gx + run + 1)];
                    // A run needs the same top height and the same colour key.
                    if (!o.known || o.volumes != 1 || o.hi[0] != col.hi[0]) break;
                    int otherKey = colorMerge ? quantize(o.topColor(0)) : o.topColor(0);
                    if (otherKey != key) break;
                    run++;
                }
                float y = col.hi[0] + 1 - SINK;
                // x1 is capped at the tile edge for the narrower last cell.
                float x0 = gx * c, x1 = Math.min(size, (gx + run) * c), z0 = gz * c, z1 = Math.min(size, (gz + 1) * c);
                em.quad(x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0, col.topColor(0), SHADE_TOP, 0, 1, 0);
                gx += run;
            }
        }

        for (int gz = 0; gz < g; gz++) {
            for (int gx = 0; gx < g; gx++) {
                Column col = cols[(gz + 1) * side + (gx + 1)];
                if (!col.known || col.volumes == 0) continue;
                float x0 = gx * c, x1 = Math.min(size, (gx + 1) * c), z0 = gz * c, z1 = Math.min(size, (gz + 1) * c);
                for (int v = 0; v < col.volumes; v++) {
                    if (col.volumes > 1) {
                        float y = col.hi[v] + 1 - SINK;
                        em.quad(x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0, col.topColor(v), SHADE_TOP, 0, 1, 0);
                    }
                    // Volume 0 rests on FLOOR and never gets a bottom face.
                    if (v > 0) { // dessous d'un volume flottant
                        float y = col.lo[v] - SINK;
                        em.quad(x0, y, z0, x1, y, z0, x1, y, z1, x0, y, z1, col.rgb[col.first[v]], SHADE_BOTTOM, 0, -1, 0);
                    }
                }
                for (int dir = 0; dir < 4; dir++) {
                    int nx = gx + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                    int nz = gz + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                    Column nb = cols[(nz + 1) * side + (nx + 1)];
                    boolean border = nx < 0 || nz < 0 || nx >= g || nz >= g;
                    for (int v = 0; v < col.volumes; v++) {
                        int pieces = exposed(col, v, nb, border, j.skirts(), piece);
                        for (int p = 0; p < pieces; p++) {
                            sideFace(em, col, v, dir, piece[p * 2], piece[p * 2 + 1], x0, x1, z0, z1);
                        }
                    }
                }
            }
        }
        MeshData mesh = em.bb.build();
        // Nothing was emitted: the allocator is freed here, and the tile gets an empty result.
        if (mesh == null) {
            alloc.close();
            return new Built(id, j.gen(), j.stamp(), c, j.normals(), null, null, 0, 0);
        }
        return new Built(id, j.gen(), j.stamp(), c, j.normals(), mesh, alloc, em.minY, em.maxY);
    }

    /** Colonne au bloc local (lx, lz) de la tuile (la bordure déborde sur les tuiles voisines). */
    private static Column sample(Job j, VoxelLodCache.Entry[] entries, byte[] fetched, int cs, TileId id, int lx, int lz) {
        int dcx = Math.floorDiv(lx, 16), dcz = Math.floorDiv(lz, 16);
        // Beyond the tile plus its one-chunk border, nothing is sampled.
        if (dcx < -1 || dcz < -1 || dcx > id.span() || dcz > id.span()) return Column.UNKNOWN;
        int ei = (dcz + 1) * cs + (dcx + 1);
        int cx = id.minCx() + dcx, cz = id.minCz() + dcz;
        if (fetched[ei] == 0) {
            VoxelLodCache.Entry e = VoxelLodCache.get(cx, cz);
            entries[ei] = e;
            // Code 3: no voxel entry, and either void fill is off or paint exists there. It yields
            // an unknown column.
            fetched[ei] = (byte) (e != null ? 1 : (j.voidFill() && LodChunkCache.get(cx, cz) == null) ? 2 : 3);
        }
        VoxelLodCache.Entry e = entries[ei];
        if (e == null) {
            if (fetched[ei] != 2) return Column.UNKNOWN;
            // Plan d'eau de fond : rien n'est connu ici, ni voxel ni peinture.
            Column w = new Column(1);
            w.known = true;
            w.add(SEA_TOP, SEA_TOP, j.waterTint());
            w.sortAndGroup();
            return w;
        }
        int res = e.res();
        if (res <= 0 || e.cellStart() == null || e.cellCount() == null) return Column.UNKNOWN;
        // Block to grid cell. Example: res 4, local x 10 gives 10·4/16 = 2.
        int gx = Math.min(res - 1, (Math.floorMod(lx, 16) * res) / 16);
        int gz = Math.min(res - 1, (Math.floorMod(lz, 16) * res) / 16);
        int cell = gz * res + gx;
        // Indices that do not fit the entry's arrays give an unknown column instead of an
        // exception.
        if (cell >= e.cellStart().length || cell >= e.cellCount().length) return Column.UNKNOWN;
        int start = e.cellStart()[cell], count = e.cellCount()[cell];
        int[] sy0 = e.spanY0(), sy1 = e.spanY1(), sid = e.spanBlockId();
        if (count < 0 || start < 0 || start + count > sy0.length || start + count > sy1.length
                || start + count > sid.length) return Column.UNKNOWN;
        byte kind = LodBiomeKinds.kindOf(cx, cz);
        Column col = new Column(count + 1);
        col.known = true;
        // Canopy merging applies only from 4-block cells.
        boolean mergeFoliage = j.mergeFoliage() && j.cell() >= 4;
        int fLo = Integer.MAX_VALUE, fHi = Integer.MIN_VALUE, fColor = 0;
        for (int s = start; s < start + count; s++) {
            BlockInfo info = blockInfo(sid[s]);
            if (info.air() || info.plant()) continue;
            if (info.rgb() < 0) {
                LodTextureAudit.CELLS_DROPPED.incrementAndGet();
                continue;
            }
            int color = tinted(info, j, kind);
            if (mergeFoliage && (info.foliage() || info.log())) {
                // Canopée d'un seul tenant : un volume du bas du tronc au sommet des feuilles.
                fLo = Math.min(fLo, sy0[s]);
                // The highest foliage span sets the canopy colour.
                if (sy1[s] >= fHi) { fHi = sy1[s]; if (info.foliage()) fColor = color; }
                if (fColor == 0 && info.foliage()) fColor = color;
                continue;
            }
            col.add(sy0[s], sy1[s], color);
        }
        // A canopy of logs only takes the oak-leaves tint.
        if (fHi >= fLo) col.add(fLo, fHi, fColor != 0 ? fColor : tinted(blockInfo(BuiltInRegistries.BLOCK.getId(Blocks.OAK_LEAVES)), j, kind));
        col.sortAndGroup();
        return col;
    }

    /**
     * Parties visibles du flanc du volume {@code v} face à la colonne voisine : ce que ses volumes
     * ne cachent pas. Voisine inconnue : une jupe. Écrit des paires [bas, haut[ et renvoie leur nombre.
     */
    private static int exposed(Column col, int v, Column nb, boolean border, boolean skirts, int[] out) {
        // Half-open interval: the volume covers [lo, hi + 1).
        int a = col.lo[v], b = col.hi[v] + 1;
        if (!nb.known || nb.volumes == 0) {
            int depth = skirts ? SKIRT : THIN_SKIRT;
            // Example: a top at 70 with skirts gives [55, 71). Without skirts it gives [70, 71).
            int lo = Math.max(a, b - depth);
            if (lo >= b) return 0;
            out[0] = lo; out[1] = b;
            return 1;
        }
        // Soustraction d'intervalles : [a, b[ privé des volumes de la voisine.
        int count = 0;
        int cur = a;
        for (int w = 0; w < nb.volumes && cur < b; w++) {
            int na = nb.lo[w], nTop = nb.hi[w] + 1;
            // At tile borders the neighbour counts 4 blocks lower, so seams between tiers still
            // show a side.
            if (border && skirts) nTop -= BORDER_SKIRT; // raccord entre paliers : on descend un peu plus bas
            if (nTop <= cur) continue;
            if (na > cur) {
                int e = Math.min(na, b);
                // At most 8 pieces fit in the 16-slot buffer. Extra pieces are dropped.
                if (e > cur && count < out.length / 2) { out[count * 2] = cur; out[count * 2 + 1] = e; count++; }
            }
            cur = Math.max(cur, nTop);
        }
        if (cur < b && count < out.length / 2) { out[count * 2] = cur; out[count * 2 + 1] = b; count++; }
        // Un flanc « sans fond » est borné en profondeur.
        for (int p = 0; p < count; p++) {
            // A piece reaching below b - 64 is cut there. Example: b = 71 starts it at 7.
            if (out[p * 2] < b - MAX_SIDE_DEPTH) out[p * 2] = Math.min(out[p * 2 + 1], b - MAX_SIDE_DEPTH);
        }
        return count;
    }

    /** Flanc [ya, yb[ d'un volume dans une direction, colorié par les spans qu'il traverse. */
    private static void sideFace(Emitter em, Column col, int v, int dir, int ya, int yb,
                                 float x0, float x1, float z0, float z1) {
        if (yb <= ya) return;
        float shade = dir < 2 ? SHADE_NS : SHADE_EW;
        float nx = dir == 2 ? -1 : dir == 3 ? 1 : 0, nz = dir == 0 ? -1 : dir == 1 ? 1 : 0;
        for (int s = col.first[v]; s <= col.last[v]; s++) {
            // The first span starts at the volume's lo, so its colour covers the whole depth down
            // to FLOOR.
            int sa = s == col.first[v] ? col.lo[v] : col.y0[s];
            int sb = col.y1[s] + 1;
            int a = Math.max(ya, sa), b = Math.min(yb, sb);
            if (b <= a) continue;
            float fa = a - SINK, fb = b - SINK;
            int rgb = col.rgb[s];
            switch (dir) {
                case 0 -> em.quad(x0, fa, z0, x0, fb, z0, x1, fb, z0, x1, fa, z0, rgb, shade, nx, 0, nz);
                case 1 -> em.quad(x1, fa, z1, x1, fb, z1, x0, fb, z1, x0, fa, z1, rgb, shade, nx, 0, nz);
                case 2 -> em.quad(x0, fa, z1, x0, fb, z1, x0, fb, z0, x0, fa, z0, rgb, shade, nx, 0, nz);
                default -> em.quad(x1, fa, z0, x1, fb, z0, x1, fb, z1, x1, fa, z1, rgb, shade, nx, 0, nz);
            }
        }
    }

    /** Écrit les quads d'une tuile et en suit les bornes Y. */
    private static final class Emitter {
        final BufferBuilder bb;
        final boolean normals;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

        Emitter(BufferBuilder bb, boolean normals) {
            this.bb = bb;
            this.normals = normals;
        }

        void quad(float ax, float ay, float az, float bx, float by, float bz,
                  float cx, float cy, float cz, float dx, float dy, float dz,
                  int rgb, float shade, float nx, float ny, float nz) {
            // Avec normales, c'est le shader qui ombre ; sinon l'ombrage est cuit dans la couleur.
            float k = normals ? 1.0F : shade;
            // Baked shading. Example: a channel of 255 on an east or west face becomes 153.
            int r = (int) ((rgb >> 16 & 0xFF) * k), g = (int) ((rgb >> 8 & 0xFF) * k), b = (int) ((rgb & 0xFF) * k);
            vertex(ax, ay, az, r, g, b, nx, ny, nz);
            vertex(bx, by, bz, r, g, b, nx, ny, nz);
            vertex(cx, cy, cz, r, g, b, nx, ny, nz);
            vertex(dx, dy, dz, r, g, b, nx, ny, nz);
            // Y bounds feed the frustum box used when drawing.
            minY = Math.min(minY, (int) Math.floor(Math.min(Math.min(ay, by), Math.min(cy, dy))));
            maxY = Math.max(maxY, (int) Math.ceil(Math.max(Math.max(ay, by), Math.max(cy, dy))));
        }

        private void vertex(float x, float y, float z, int r, int g, int b, float nx, float ny, float nz) {
            bb.addVertex(x, y, z).setColor(r, g, b, 255);
            if (normals) bb.setNormal(nx, ny, nz);
        }
    }

    private static int quantize(int rgb) {
        // Drops the low 3 bits of each channel, leaving 32 levels, so close colours merge.
        return rgb & 0xF8F8F8;
    }

    // ═══ Verdicts par bloc (couleur, teinte, végétation) ═══════════════════════════════════

    private static final int TINT_NONE = 0, TINT_GRASS = 1, TINT_FOLIAGE = 2, TINT_WATER = 3;

    /**
     * Ce que le LOD sait d'un bloc : couleur de base (moyenne de la texture, sans teinte ; -1 = aucune),
     * type de teinte de biome, et sa nature (feuillage, bûche, végétation).
     */
    private record BlockInfo(int rgb, int tint, boolean foliage, boolean log, boolean vegetation, boolean air) {
        /** Végétation basse (fleurs, herbes, pousses) : ignorée par le LOD. */
        boolean plant() { return vegetation && !foliage && !log; }
    }

    private static final BlockInfo AIR = new BlockInfo(-1, TINT_NONE, false, false, false, true);
    private static final ConcurrentHashMap<Integer, BlockInfo> BLOCKS = new ConcurrentHashMap<>();

    private static BlockInfo blockInfo(int id) {
        // Cached per block id. requestFullRebuild() clears the cache.
        return BLOCKS.computeIfAbsent(id, VoxelLodRenderer::computeInfo);
    }

    private static BlockInfo computeInfo(int id) {
        BlockState st;
        try {
            st = BuiltInRegistries.BLOCK.byId(id).defaultBlockState();
        } catch (Throwable t) {
            // An unreadable id has no colour and is not air. sample() counts it as dropped.
            return new BlockInfo(-1, TINT_NONE, false, false, false, false);
        }
        if (st.isAir()) return AIR;
        boolean water = false;
        try { water = st.getFluidState().is(FluidTags.WATER); } catch (Throwable ignored) {}
        boolean foliage = st.is(BlockTags.LEAVES);
        boolean log = st.is(BlockTags.LOGS);
        boolean veg = foliage || log || st.is(BlockTags.FLOWERS) || st.is(BlockTags.SAPLINGS)
                || st.getBlock() instanceof BushBlock || st.is(Blocks.SHORT_GRASS) || st.is(Blocks.TALL_GRASS)
                || st.is(Blocks.FERN) || st.is(Blocks.LARGE_FERN) || st.is(Blocks.DEAD_BUSH) || st.is(Blocks.VINE)
                || st.is(Blocks.BAMBOO) || st.is(Blocks.BAMBOO_SAPLING);
        // White base times the water tint gives exactly the tint.
        if (water) return new BlockInfo(0xFFFFFF, TINT_WATER, false, false, false, false);
        int rgb = -1;
        int tint = TINT_NONE;
        try { rgb = LodBlockColor.baseColorOf(st); } catch (Throwable ignored) {}
        if (rgb >= 0) {
            // Couleur tirée de la texture : teintée si Minecraft la teint (herbe, feuilles…).
            int probe = -1;
            // Probed with no level and no position. Any colour other than -1 marks the block as
            // tinted.
            try { probe = Minecraft.getInstance().getBlockColors().getColor(st, null, null, 0); } catch (Throwable ignored) {}
            if (probe != -1) tint = foliage ? TINT_FOLIAGE : TINT_GRASS;
        } else {
            // Pas de texture exploitable : couleur « carte », déjà colorée.
            try {
                Minecraft mc = Minecraft.getInstance();
                MapColor map = st.getMapColor(mc != null ? mc.level : null, BlockPos.ZERO);
                if (map != null && map != MapColor.NONE) rgb = map.col & 0xFFFFFF;
            } catch (Throwable ignored) {}
        }
        return new BlockInfo(rgb, tint, foliage, log, veg, false);
    }

    /** Couleur finale d'un bloc : base × teinte (du biome du terrain, ou du joueur). */
    private static int tinted(BlockInfo info, Job j, byte kind) {
        int t;
        switch (info.tint()) {
            case TINT_GRASS -> t = j.biomeTint() ? LodPregenColor.grassTint(kind) : j.grassTint();
            case TINT_FOLIAGE -> t = j.biomeTint() ? LodPregenColor.foliageTint(kind) : j.foliageTint();
            case TINT_WATER -> t = j.waterTint();
            default -> { return info.rgb(); }
        }
        int c = info.rgb();
        // Channel product. Example: 0x80 base with a 0x80 tint gives 0x40.
        int r = (c >> 16 & 0xFF) * (t >> 16 & 0xFF) / 255;
        int g = (c >> 8 & 0xFF) * (t >> 8 & 0xFF) / 255;
        int b = (c & 0xFF) * (t & 0xFF) / 255;
        return r << 16 | g << 8 | b;
    }

    // ═══ Diagnostic ════════════════════════════════════════════════════════════════════════

    /** Les tags de blocs sont-ils synchronisés (le chêne est-il reconnu comme feuillage) ? */
    public static boolean debugTagsReady() {
        try {
            return Blocks.OAK_LEAVES.defaultBlockState().is(BlockTags.LEAVES);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean debugIsFoliage(int blockId) {
        return blockInfo(blockId).foliage();
    }

    public static boolean debugIsVegetation(int blockId) {
        return blockInfo(blockId).vegetation();
    }

    /** Teinte appliquée au bloc (RGB), 0xFFFFFF = aucune ; teinte du biome du joueur pour les blocs teintés. */
    public static int debugTintOf(int blockId) {
        return switch (blockInfo(blockId).tint()) {
            case TINT_GRASS -> playerGrass;
            case TINT_FOLIAGE -> playerFoliage;
            case TINT_WATER -> playerWater;
            default -> 0xFFFFFF;
        };
    }

    private static void probe(TileId id, String reason) {
        // Capped at 256 entries. An id already listed has its reason updated.
        if (HOLES.size() >= HOLES_MAX && !HOLES.containsKey(id)) return;
        HOLES.put(id, reason);
    }

    private static String describe(TileId id) {
        String kind = id.span() == SPAN_CHUNK ? "chunk" : id.span() == SPAN_REGION ? "région" : "super-région";
        return kind + " (" + id.tx() + ", " + id.tz() + ") = chunks " + id.minCx() + ".." + (id.minCx() + id.span() - 1)
                + " × " + id.minCz() + ".." + (id.minCz() + id.span() - 1);
    }

    /** Relevé des trous : tuiles qui ne dessinent rien alors qu'elles ont des données, écrit dans le log. */
    public static void dumpHoles() {
        int total = TILES.size(), withMesh = 0, dirty = 0, building = 0, noData = 0;
        List<String> holes = new ArrayList<>();
        for (Tile t : TILES.values()) {
            if (t.vbo != null) withMesh++;
            if (t.dirty) dirty++;
            if (t.building) building++;
            boolean data = hasData(t.id);
            if (!data) { noData++; continue; }
            if (t.vbo == null && holes.size() < 64) {
                holes.add(describe(t.id) + " à " + t.dist + " chunks — "
                        + (t.building ? "en construction" : t.built ? "maillage vide malgré des données"
                        : t.dirty ? "en attente de construction" : "jamais construite"));
            }
        }
        LordaTra.LOGGER.info("[LordaTra/Trous] {} tuiles : {} avec maillage, {} sales, {} en construction, {} sans donnée, horizon {} chunks.",
                total, withMesh, dirty, building, noData, autoCeilingChunks());
        if (HOLE_PROBE) {
            LordaTra.LOGGER.info("[LordaTra/Trous] Sonde : {} tuile(s) visible(s) sans dessin.", HOLES.size());
            int n = 0;
            for (Map.Entry<TileId, String> en : HOLES.entrySet()) {
                if (n++ >= 64) break;
                LordaTra.LOGGER.info("[LordaTra/Trous]   {} — {}", describe(en.getKey()), en.getValue());
            }
        } else {
            LordaTra.LOGGER.info("[LordaTra/Trous] Sonde à trous coupée : allumez-la (options avancées) pour relever ce qui est À L'ÉCRAN.");
        }
        for (String h : holes) LordaTra.LOGGER.info("[LordaTra/Trous]   {}", h);
        if (holes.isEmpty()) LordaTra.LOGGER.info("[LordaTra/Trous] Aucune tuile à données sans maillage.");
    }
}
